/*
 * Builds the game canvas on the menu screen (id 3) and starts its thread on the first startApp,
 * and on later calls only shows that canvas again. pauseApp becomes a pause request through
 * Device, and destroyApp stops the canvas thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
   private GameCanvas canvas;

   protected final void startApp() {
      if (this.canvas == null) {
         // Set before the canvas is built, so Device.exit can reach this MIDlet from any screen.
         Device.midlet = this;
         this.canvas = new GameCanvas(3);
         Display.getDisplay(this).setCurrent(this.canvas);
         this.canvas.startThread();
      } else {
         // Resuming: a second thread would end the first, and with it the MIDlet.
         Display.getDisplay(this).setCurrent(this.canvas);
      }
   }

   protected final void pauseApp() {
      Device.pause();
   }

   protected final void destroyApp(boolean unconditional) {
      this.canvas.stopThread();
   }
}
