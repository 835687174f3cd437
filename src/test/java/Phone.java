import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs the MIDlet in MicroEmulator's 240x320 device with no window, and presses its keys as the phone sends them.
final class Phone {
    /**
     * These are the raw key codes the device sends. The soft keys and directions are negative.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameMIDlet midlet;
    static GameCanvas canvas;

    // Starts the MIDlet unless it is running, and waits for its first screen.
    static void start() {
        // One MIDlet serves every test. Once a test ends it, the next start launches a new one.
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            return;
        }
        // Headless runs the emulator without a window, on the system class loader, using the large
        // device.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "GameMIDlet"});
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        waitFor("the menu", () -> menu() != null);
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Keys go straight to the canvas on the test thread, and the tests check their effects
            // right after.
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
        }
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // The id of the screen shown: 3 menu, 4 help, 5 game.
    static int screen() {
        // Private fields are reached by name, so renaming one breaks these helpers.
        return (Integer) field(canvas, "screenId");
    }

    static ActionScreen menu() {
        return (ActionScreen) field(canvas, "actionScreen");
    }

    static PatternGameScreen game() {
        return (PatternGameScreen) field(canvas, "patternScreen");
    }

    // Leaves any game through its pause screen, back to the menu.
    static ActionScreen toMenu() {
        start();
        if (game() != null) {
            // State 3 is the pause screen. LEFT_SOFT opens it, and RIGHT_SOFT there cashes out to
            // the menu.
            if (game().state != 3) {
                press(LEFT_SOFT);
            }
            press(RIGHT_SOFT);
        }
        waitFor("the menu", () -> screen() == 3 && menu() != null);
        return menu();
    }

    // Chooses Play in the menu: the game's title screen.
    static PatternGameScreen openGame() {
        toMenu();
        press(FIRE);
        waitFor("the game", () -> game() != null);
        return game();
    }

    static PatternGameScreen play() {
        PatternGameScreen game = openGame();
        press(FIRE);
        waitFor("play", () -> game.state == 2);
        return game;
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Gives up after 15 seconds, polling every 5 milliseconds.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // Runs the game's timed phases on without their waits until done holds.
    static void hurry(PatternGameScreen game, String what, BooleanSupplier done) {
        waitFor(what, () -> {
            if (done.getAsBoolean()) {
                return true;
            }
            // Zeroing the deadline on every poll lets each timed phase end at the next frame.
            game.phaseDeadline = 0;
            return false;
        });
    }

    // A pixel of what the phone's screen shows.
    static int pixel(int x, int y) {
        J2SEMutableImage display = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // Masks off alpha so results compare with 0xRRGGBB values.
        return ((BufferedImage) display.getImage()).getRGB(x, y) & 0xffffff;
    }
}
