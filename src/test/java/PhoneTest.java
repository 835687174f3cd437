/*
 * Drives the running MIDlet through Phone, checking the menu and help flow, the text helpers,
 * saved progress, the landscape message, destroy and pause handling, the panels around the play
 * area, and sprite mirroring. Each test first calls Phone.start, which starts the MIDlet again if
 * an earlier test ended it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PhoneTest {
    @Before
    public void start() {
        Phone.start();
    }

    @Test
    public void theMenuChoosesHelpAndPlay() {
        ActionScreen menu = Phone.toMenu();
        // Three downs stop at the last row, 2, and one up then moves to 1.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP);
        assertEquals(1, Phone.field(menu, "choice"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("help", () -> Phone.screen() == 4 && Phone.menu() != null);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> Phone.screen() == 3 && Phone.menu() != null);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game", () -> Phone.game() != null);
    }

    @Test
    public void exitInTheMenuEndsTheMidlet() {
        Phone.toMenu();
        // Two downs reach the third row, whose FIRE calls Device.exit.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void helpShowsTheHelpTextWrappedToThePlayAreaAndAnyKeyGoesBack() {
        Phone.toMenu();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor("help", () -> Phone.screen() == 4 && Phone.menu() != null);
        String[] rows = (String[]) Phone.field(Phone.menu(), "rows");
        assertTrue(rows.length > 1);
        for (String row : rows) {
            // Each wrapped row has to fit within the line width.
            assertTrue(row, Device.drawText(null, row, 0, 0) <= Device.getLineWidth());
        }
        // Joining the rows with single spaces restores the entry, as long as the entry has one
        // space between words.
        assertEquals(Device.loadText(0, "/k49.hex"), String.join(" ", rows));
        // A digit key has no game action, yet it still leaves help.
        Phone.press('7');
        Phone.waitFor("the menu", () -> Phone.screen() == 3);
    }

    @Test
    public void textIsMeasuredCentredAndWrapped() {
        int glyph = Device.font.width;
        // This expects every glyph to be as wide as the font's first frame.
        assertEquals(5 * glyph, Device.drawText(null, "Hello", 0, 0));
        // With a width of five glyphs, "ab cd" fits exactly and adding " ef" would not.
        assertArrayEquals(new String[] {"ab cd", "ef"}, Device.splitLines("ab cd ef", 5 * glyph));
        // A word wider than the limit stays whole on its own line.
        assertArrayEquals(new String[] {"abcdefg", "h"}, Device.splitLines("abcdefg h", 5 * glyph));
        assertEquals("", Device.loadString(3));
        // Entry 2 is past the help resource's text, so loadText returns null.
        assertNull(Device.loadText(2, "/k49.hex"));
        Image image = Image.createImage(Device.getScreenWidth(), 20);
        int width = Device.drawText(image.getGraphics(), "ab", 10000, 0);
        int[] row = new int[Device.getScreenWidth()];
        image.getRGB(row, 0, row.length, 0, 0, row.length, 1);
        // This is the same centring as drawText's for x = 10000.
        int left = Device.getScreenWidth() - width >> 1;
        // The pixel just left of the text is background and the text's first column is not; the
        // right edge is checked the same way.
        assertEquals(row[0], row[left - 1]);
        assertNotEquals(row[0], row[left]);
        assertNotEquals(row[0], row[left + width - 1]);
        assertEquals(row[0], row[left + width]);
    }

    @Test
    public void savedProgressIsReadBackFromTheRecordStore() {
        PatternGameScreen game = Phone.play();
        game.credits = 120;
        game.bet = 15;
        // LEFT_SOFT pauses the game and RIGHT_SOFT then leaves to the menu, which saves the
        // progress.
        Phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> Phone.screen() == 3);
        int level = Device.storedLevel;
        // Zeroing the fields shows that the values come back from the store, not from memory.
        Device.storedLevel = 0;
        Device.storedBet = 0;
        Device.storedCredits = 0;
        Device.loadProgress();
        assertEquals(level, Device.storedLevel);
        assertEquals(15, Device.storedBet);
        assertEquals(120, Device.storedCredits);
        PatternGameScreen next = Phone.openGame();
        assertEquals(120, next.credits);
        assertEquals(15, next.bet);
    }

    @Test
    public void landscapeShowsTheTurnMessageIgnoresKeysAndPauses() {
        PatternGameScreen game = Phone.play();
        // A wider-than-tall size turns the canvas to landscape.
        Phone.canvas.sizeChanged(320, 240);
        try {
            assertEquals(Device.loadText(1, "/k49.hex"), String.join(" ", GameCanvas.landscapeLines));
            Phone.waitFor("the pause", () -> game.state == 3);
            Phone.waitFor("the message", () -> Phone.pixel(1, 1) == 0x404040);
            Phone.press(Phone.DOWN);
            // While the canvas is turned, DOWN leaves the prize table unscrolled.
            assertEquals(0, game.tableOffset);
        } finally {
            // Portrait is restored in finally, so later tests see a 240×320 canvas even if an
            // assertion fails.
            Phone.canvas.sizeChanged(240, 320);
        }
        Phone.press(Phone.DOWN);
        // Back in portrait the game is still paused, so DOWN scrolls the table by 4.
        assertEquals(4, game.tableOffset);
        Phone.waitFor("the panels", () -> Phone.pixel(1, 1) != 0x404040);
    }

    @Test
    public void destroyAppSavesTheGameAndEndsTheMidlet() {
        PatternGameScreen game = Phone.play();
        game.credits = 65;
        game.bet = 10;
        // destroyApp is called directly, not by the emulator.
        Phone.midlet.destroyApp(true);
        assertEquals(65, Device.storedCredits);
        assertEquals(10, Device.storedBet);
        Phone.waitFor("the frame loop to end the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }

    @Test
    public void hidingTheCanvasOrALongGapBetweenFramesPausesTheGame() throws InterruptedException {
        PatternGameScreen game = Phone.play();
        Phone.canvas.hideNotify();
        Phone.waitFor("the pause", () -> game.state == 3);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, game.state);
        // The frame loop waits on the canvas between frames.
        synchronized (Phone.canvas) {
            Thread.sleep(2700);
        }
        Phone.waitFor("the pause", () -> game.state == 3);
    }

    @Test
    public void thePlayAreaIsCentredInsideTheMirroredCornerPanels() {
        Phone.toMenu();
        int[] corner = new int[1];
        // The panel colour is the top-left pixel of frame 1 of the panel sprite.
        new Sprite(0, "/k81.hex").getImage(1).getRGB(corner, 0, 1, 0, 0, 1, 1);
        int panel = corner[0] & 0xffffff;
        Phone.waitFor("the panels", () -> Phone.pixel(0, 0) == panel && Phone.pixel(239, 0) == panel
                && Phone.pixel(0, 319) == panel && Phone.pixel(239, 319) == panel);
        // The play area is 176×208 centred in 240×320, so it starts at ((240 − 176) / 2, (320 −
        // 208) / 2) = (32, 56); the pixels just outside it are panel and those just inside are
        // black.
        assertEquals(panel, Phone.pixel(31, 55));
        assertEquals(panel, Phone.pixel(208, 264));
        assertEquals(0, Phone.pixel(32, 56));
        assertEquals(0, Phone.pixel(207, 263));
    }

    private static int[] pixels(int flags) {
        int[] rgb = new int[4];
        // The 2×2 frame is read row by row: top-left, top-right, bottom-left, bottom-right.
        new Sprite(flags, "/mirror.hex").getImage(0).getRGB(rgb, 0, 2, 0, 0, 2, 2);
        for (int i = 0; i < 4; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    @Test
    public void spritesMirrorTheirFramesAndAMissingOneIsEmpty() {
        assertArrayEquals(new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xffffff}, pixels(0));
        // Flag 32 swaps the columns, 1024 swaps the rows, and 1056, both flags together, does
        // both.
        assertArrayEquals(new int[] {0x00ff00, 0xff0000, 0xffffff, 0x0000ff}, pixels(32));
        assertArrayEquals(new int[] {0x0000ff, 0xffffff, 0xff0000, 0x00ff00}, pixels(1024));
        assertArrayEquals(new int[] {0xffffff, 0x0000ff, 0x00ff00, 0xff0000}, pixels(1056));
        Sprite missing = new Sprite(0, "/k78.hex");
        assertNull(missing.getImage(0));
        assertEquals(0, missing.width);
        // With no frame, draw never touches the Graphics, so a null one is accepted.
        missing.draw(null, 0, 0, 0);
        try {
            Device.loadBytes("/k78.hex", false);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("/k78.hex"));
        }
    }
}
