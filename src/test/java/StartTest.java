/*
 * Checks the state right after launch: the canvas is current at the emulated device's full
 * 240×320, the menu screen (id 3) is showing with no game, and progress holds the defaults of a
 * first start.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheMainMenuInFullScreen() {
        Phone.start();
        assertSame(Phone.canvas, javax.microedition.lcdui.Display.getDisplay(Phone.midlet).getCurrent());
        assertEquals(240, Phone.canvas.getWidth());
        assertEquals(320, Phone.canvas.getHeight());
        // Id 3 is the menu; help would be 4.
        assertEquals(3, Phone.field(Phone.menu(), "id"));
        assertNull(Phone.game());
        // A first start, with nothing saved, gets level 1, bet 5 and 50 credits.
        assertEquals(1, Device.storedLevel);
        assertEquals(5, Device.storedBet);
        assertEquals(50, Device.storedCredits);
    }
}
