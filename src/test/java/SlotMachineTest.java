/*
 * Checks the slot game through PatternGameScreen's fields. Some tests drive the running game with
 * keys, setting fields to force a state and using Phone.hurry to skip timed phases. Others build a
 * PatternGameScreen directly and call updatePhase or pickSymbol with no frame loop. As these tests
 * use them, state 0 is the title, 2 play, 3 pause, 4 and 5 the level screens and 8 game over;
 * phaseStart 2 has the reels turning and 0 is idle.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SlotMachineTest {
    @Before
    public void start() {
        Phone.start();
    }

    private static void setMiddleRow(PatternGameScreen game, int a, int b, int c) {
        // cellValues is indexed by reel, then row; row 1 is the middle row.
        game.cellValues[0][1] = (byte) a;
        game.cellValues[1][1] = (byte) b;
        game.cellValues[2][1] = (byte) c;
    }

    // Spins from play and sets the middle row the reels will stop on.
    private static void spin(PatternGameScreen game, int a, int b, int c) {
        Phone.press(Phone.FIRE);
        // The middle row is set only once phase 2 shows the spin has begun.
        Phone.waitFor("the reels to turn", () -> game.phaseStart == 2);
        setMiddleRow(game, a, b, c);
    }

    @Test
    public void fireOnTheTitleStartsPlay() {
        PatternGameScreen game = Phone.openGame();
        assertEquals(0, game.state);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> game.state == 2);
    }

    @Test
    public void upAndDownMoveTheBetBetween5And50AndNotAboveTheCredits() {
        PatternGameScreen game = Phone.play();
        game.bet = 5;
        game.credits = 500;
        // 5 is the lowest bet, so DOWN keeps it there.
        Phone.press(Phone.DOWN);
        assertEquals(5, game.bet);
        // Each UP raises the bet by 5: 5 → 10 → 15.
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(15, game.bet);
        game.bet = 50;
        Phone.press(Phone.UP);
        assertEquals(50, game.bet);
        game.credits = 20;
        game.bet = 20;
        // With 20 credits a bet of 20 cannot rise.
        Phone.press(Phone.UP);
        assertEquals(20, game.bet);
        Phone.press(Phone.DOWN);
        assertEquals(15, game.bet);
    }

    @Test
    public void aSpinTakesTheBetStopsTheReelsOneByOneAndPaysTheWin() {
        PatternGameScreen game = Phone.play();
        game.credits = 50;
        game.bet = 10;
        spin(game, 4, 4, 4);
        // The bet is taken when the spin starts: 50 − 10.
        assertEquals(40, game.credits);
        Phone.hurry(game, "the first reel to stop", () -> !game.spinning[0]);
        // The reels stop one at a time, so the third is still turning after the first stops.
        assertTrue(game.spinning[2]);
        Phone.hurry(game, "the win to be counted", () -> game.phaseStart == 0);
        // Three 4s pay 50 times the bet: 40 + 500 = 540.
        assertEquals(40 + 50 * 10, game.credits);
    }

    @Test
    public void heldReelsKeepTheirSymbolsOnTheRespin() {
        PatternGameScreen game = Phone.play();
        game.credits = 50;
        game.bet = 5;
        // The hold offer that follows a lost spin.
        game.holdOffered = true;
        game.phaseStart = 5;
        // Digit keys 1 and 3 select reels 1 and 3, stored at indexes 0 and 2.
        Phone.press('1', '3');
        assertTrue(game.selected[0] && !game.selected[1] && game.selected[2]);
        byte[] first = game.cellValues[0].clone();
        byte[] third = game.cellValues[2].clone();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the re-spin", () -> game.phaseStart == 2);
        // The re-spin costs the bet again: 50 − 5.
        assertEquals(45, game.credits);
        assertArrayEquals(first, game.cellValues[0]);
        assertArrayEquals(third, game.cellValues[2]);
    }

    @Test
    public void safePicksRaiseTheBonusAndZeroCollectsIt() {
        PatternGameScreen game = Phone.play();
        game.credits = 50;
        game.bet = 5;
        // The pick game as a lost spin opens it, the hidden cell set to 9.
        game.expectedValue = 1;
        game.hiddenIndex = 8;
        game.prize = game.bet;
        game.phaseStart = 11;
        Phone.hurry(game, "the pick grid", () -> game.phaseStart == 9);
        Phone.press('1');
        // Here the pick on key 1 raises the prize from 5 to 10, and the pick on key 5 raises it to
        // 20.
        assertEquals(10, game.prize);
        Phone.press('5');
        assertEquals(20, game.prize);
        Phone.press('0');
        Phone.hurry(game, "the prize to be counted", () -> game.phaseStart == 0);
        // Key 0 collects the prize: 50 + 20 = 70.
        assertEquals(70, game.credits);
    }

    @Test
    public void zeroAtTheTargetMovesUpALevelWithItsPictureAndBackdrop() {
        PatternGameScreen game = Phone.play();
        int level = game.levelIndex;
        // maxBet serves here as the level's target; key 0 pays it to move up, leaving 30 credits.
        game.credits = game.maxBet + 30;
        Phone.press('0');
        assertEquals(4, game.state);
        assertEquals(30, game.credits);
        Device.storedLevel = 0;
        Device.loadProgress();
        // The new level has already been written to the store.
        assertEquals(level + 1, Device.storedLevel);
        Phone.press(Phone.FIRE);
        assertEquals(5, game.state);
        Phone.press(Phone.FIRE);
        // The next target is that level's table entry times 100, masked because bytes are signed.
        int target = (PatternGameScreen.levelTable[level] & 0xff) * 100;
        Phone.waitFor("the next level's target", () -> game.state == 2 && game.maxBet == target);
        assertEquals(level + 1, game.levelIndex);
        // Backdrops cycle through slotCount sprites numbered from 1.
        javax.microedition.lcdui.Image backdrop = new Sprite(0, 1 + level % PatternGameScreen.slotCount).getImage(0);
        int[] rgb = new int[1];
        backdrop.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        // (33, 57) is pixel (1, 1) of a play area that starts at (32, 56).
        Phone.waitFor("the backdrop", () -> Phone.pixel(33, 57) == (rgb[0] & 0xffffff));
    }

    @Test
    public void thePauseScreenShowsThePrizeTableResumesAndCashesOut() {
        PatternGameScreen game = Phone.play();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, game.state);
        Phone.press(Phone.DOWN);
        // DOWN scrolls the prize table by 4 and UP scrolls it back.
        assertEquals(4, game.tableOffset);
        Phone.press(Phone.UP);
        assertEquals(0, game.tableOffset);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, game.state);
        Device.pause();
        Phone.waitFor("a pause request to pause", () -> game.state == 3);
        game.credits = 85;
        game.bet = 15;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the menu", () -> Phone.menu() != null);
        assertEquals(85, Device.storedCredits);
        assertEquals(15, Device.storedBet);
    }

    @Test
    public void losingTheLastCreditsEndsTheGameAndFireStartsAgain() {
        PatternGameScreen game = Phone.play();
        game.credits = 10;
        game.bet = 10;
        spin(game, 1, 2, 3);
        Phone.hurry(game, "game over", () -> game.state == 8);
        // Game over saves the starting values of 50 credits and bet 5.
        assertEquals(50, Device.storedCredits);
        assertEquals(5, Device.storedBet);
        Phone.press(Phone.FIRE);
        Phone.waitFor("a new game with 50 credits and bet 5", () -> game.state == 0 && game.credits == 50 && game.bet == 5);
    }

    @Test
    public void starMovesUpALevelOnlyWithAutoPlay() {
        PatternGameScreen game = Phone.play();
        game.credits = 40;
        int level = game.levelIndex;
        // Without autoPlay the star key does nothing.
        Phone.press('*');
        assertEquals(2, game.state);
        assertEquals(level, game.levelIndex);
        ActionScreen.autoPlay = true;
        try {
            Phone.press('*');
        } finally {
            // Reset in finally so no later test sees autoPlay on.
            ActionScreen.autoPlay = false;
        }
        assertEquals(4, game.state);
        assertEquals(level + 1, game.levelIndex);
        // Unlike key 0, the star key moves up a level without taking credits.
        assertEquals(40, game.credits);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the next level", () -> game.state == 2);
    }

    // The last reel stopping on the given middle row, with the rest of the spin as updatePhase runs it.
    private static PatternGameScreen endSpin(int bet, int credits, int a, int b, int c) {
        PatternGameScreen game = new PatternGameScreen();
        game.bet = bet;
        game.credits = credits;
        setMiddleRow(game, a, b, c);
        // Phase 4 with a deadline of 0 makes the single updatePhase call act at once.
        game.phaseStart = 4;
        game.phaseDeadline = 0;
        game.updatePhase();
        return game;
    }

    private static int score(int a, int b, int c) {
        PatternGameScreen game = endSpin(10, 100, a, b, c);
        // A spin counts as a win only when it ends in phase 6; any other phase scores 0.
        return game.phaseStart == 6 ? game.prize : 0;
    }

    @Test
    public void theMiddleRowIsScoredByThePrizeTable() {
        assertEquals(10 * 10, score(0, 0, 0));
        assertEquals(15 * 10, score(1, 1, 1));
        assertEquals(100 * 10, score(5, 5, 5));
        // Two matching outer symbols around a different one still pay, here 5 times the bet.
        assertEquals(5 * 10, score(0, 3, 0));
        assertEquals(2 * 10, score(4, 0, 2));
        // 1, 2, 1 matches nothing in the table.
        assertEquals(0, score(1, 2, 1));
        // A loss lowers a bet that is above the credits left.
        assertEquals(15, endSpin(20, 15, 1, 2, 3).bet);
    }

    private static PatternGameScreen pickGame(int hiddenIndex) {
        PatternGameScreen game = new PatternGameScreen();
        game.bet = 5;
        game.prize = 5;
        game.expectedValue = 1;
        game.hiddenIndex = hiddenIndex;
        game.phaseStart = 9;
        return game;
    }

    @Test
    public void bonusPicks() {
        PatternGameScreen game = pickGame(4);
        // The first safe pick doubles the prize of 5 and raises expectedValue to 2.
        game.pickSymbol(1);
        assertEquals(10, game.prize);
        // A cell already picked is not picked again.
        game.pickSymbol(1);
        assertEquals(2, game.expectedValue);
        assertEquals(10, game.prize);
        // The hidden cell loses the prize.
        game.pickSymbol(5);
        // Cell 5 is index 4, so picks are numbered from 1 and hiddenIndex from 0; hitting it moves
        // to phase 10.
        assertEquals(10, game.phaseStart);
        assertEquals(0, game.sequence[4]);
        // All eight safe cells pay 16 times the bet and collect it.
        game = pickGame(8);
        for (int cell = 1; cell <= 8; cell++) {
            game.pickSymbol(cell);
        }
        assertEquals(80, game.prize);
        // After the last safe cell the prize, 16 × 5 = 80, is collected through phase 6.
        assertEquals(6, game.phaseStart);
    }
}
