/*
 * A full-screen canvas that runs the game loop and routes input to whichever screen is active.
 * startThread launches run, which repaints at frameDelay intervals and pauses the app after long
 * gaps. Each paint advances the active screen (a PatternGameScreen for id 5, an ActionScreen
 * otherwise) and switches screens on the id it returns. While frameCounter is positive, paint also
 * redraws the corner panels, and in landscape it covers everything with a help message. Static
 * settings come from a byte table that readConfig loads on first use.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
   /**
    * This runs before the static block and triggers the first config load; configData has no
    * initializer, so the loaded table is not reset afterwards.
    */
   public static final int levelCount = readConfig(29);
   public static final int slotCount;
   public static final int altCornerX;
   public static final int altCornerY;
   private static int frameDelay;
   /**
    * Counts the remaining frames in which paint redraws the corner panels; setScreen adds 2 and
    * sizeChanged adds 3.
    */
   public int frameCounter;
   private boolean needsClear;
   private int screenId;
   public Sprite cornerTopLeft;
   public Sprite cornerTopRight;
   public Sprite cornerBottomLeft;
   public Sprite cornerBottomRight;
   public static boolean altLayout;
   public static int cornerOffsetX;
   public static int cornerOffsetY;
   private PatternGameScreen patternScreen;
   private ActionScreen actionScreen;
   private int viewWidth;
   private int viewHeight;
   private boolean needsInit;
   /**
    * run loops only while its own thread equals this field, so replacing or nulling the field ends
    * the loop.
    */
   private volatile Thread thread;
   private long lastTickMillis;
   private long prevTickMillis;
   public int offsetX;
   public int offsetY;
   public static boolean landscape;
   public static int cachedLang;
   public static String[] landscapeLines;
   public static int screenHeight;
   public static int screenWidth;
   public static byte[] configData;

   static {
      slotCount = readConfig(30);
      frameDelay = 25;
      // Masking reads the signed byte as 0..255, so a stored -1 becomes 255; a nonzero value makes
      // paint pick the alternative sprite layout.
      altCornerX = readConfig(34) & 255;
      altCornerY = readConfig(35) & 255;
      cornerOffsetX = 32;
      cornerOffsetY = 56;
      landscape = false;
      // Unless Device.language happens to be 255, the first landscape sizeChanged loads the
      // message.
      cachedLang = 255;
      landscapeLines = null;
   }

   public GameCanvas(int id) {
      this.thread = null;
      this.actionScreen = null;
      this.patternScreen = null;
      this.lastTickMillis = 0L;
      this.prevTickMillis = 0L;
      this.needsInit = true;
      this.viewWidth = 0;
      this.viewHeight = 0;
      this.frameCounter = 1;
      this.needsClear = true;
      this.offsetX = 0;
      this.offsetY = 0;
      this.screenId = id;
   }

   /**
    * If both screens were set, both would get the event, but setScreen keeps at most one. Releases
    * go to ignoreKey on the pattern screen.
    */
   private void handleKey(boolean press, int keyCode, int action) {
      if (this.patternScreen != null) {
         if (press) {
            this.patternScreen.onKeyPressed(keyCode, action);
         } else {
            this.patternScreen.ignoreKey(keyCode, action);
         }
      }

      if (this.actionScreen != null) {
         if (press) {
            this.actionScreen.keyPressed(keyCode, action);
         } else {
            this.actionScreen.keyReleased(keyCode, action);
         }
      }

   }

   public static final int getFrameDelay() {
      return frameDelay;
   }

   // Loads the config table on first use; indices past its end read as 0.
   public static final int readConfig(int index) {
      if (configData == null) {
         configData = Device.loadConfig();
      }
      // Stored bytes are signed, so values range from -128 to 127.
      return index < configData.length ? configData[index] : 0;
   }

   private void dispatchKey(boolean press, int keyCode) {
      int action = 0;

      // Key presses are ignored while the landscape message is shown.
      if (press && landscape) {
         return;
      }

      try {
         // If the mapping throws, action stays 0 and the key is still delivered.
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      this.handleKey(press, keyCode, action);
   }

   public final void drawPanels(Graphics g) {
      // Nothing is drawn until the first corner image has loaded. The default layout draws frames
      // 0 and 1 of each sprite at fixed positions relative to the translated origin.
      if (this.cornerTopLeft.getImage(0) != null) {
         if (altLayout) {
            // Each sprite is placed in a 2x2 grid sized by the top-left sprite; for example, a
            // 120-pixel-wide top-left with cornerOffsetX 32 puts the right column at x=88.
            this.cornerTopLeft.draw(g, 0, 0 - cornerOffsetX, 0 - cornerOffsetY);
            this.cornerTopRight.draw(g, 0, this.cornerTopLeft.width - cornerOffsetX, 0 - cornerOffsetY);
            this.cornerBottomLeft.draw(g, 0, 0 - cornerOffsetX, this.cornerTopLeft.height - cornerOffsetY);
            this.cornerBottomRight.draw(g, 0, this.cornerTopLeft.width - cornerOffsetX, this.cornerTopLeft.height - cornerOffsetY);
         } else {
            this.cornerTopLeft.draw(g, 0, -cornerOffsetX, -cornerOffsetY);
            this.cornerTopLeft.draw(g, 1, -cornerOffsetX, -cornerOffsetY);
            this.cornerTopRight.draw(g, 0, 88, -cornerOffsetY);
            this.cornerTopRight.draw(g, 1, 88, -cornerOffsetY);
            this.cornerBottomLeft.draw(g, 0, -cornerOffsetX, 104);
            this.cornerBottomLeft.draw(g, 1, -cornerOffsetX, 104);
            this.cornerBottomRight.draw(g, 0, 88, 104);
            this.cornerBottomRight.draw(g, 1, 88, 104);
         }
      }

   }

   public static final void setFrameDelay(int delay) {
      frameDelay = delay;
   }

   protected final void setScreen(int id) {
      // Id 0 means no change, which lets paint call this every frame. Both references are cleared
      // before gc so the old screen can be collected before the new one is built.
      if (id != 0) {
         this.patternScreen = null;
         this.actionScreen = null;
         System.gc();
         setFrameDelay(25);
         this.screenId = id;
         if (this.screenId == 5) {
            this.patternScreen = new PatternGameScreen();
         } else {
            this.actionScreen = new ActionScreen(this.screenId);
         }

         // Restarts the tick time so run measures the next sleep from the switch.
         this.lastTickMillis = System.currentTimeMillis();
         this.frameCounter += 2;
      }
   }

   protected final void hideNotify() {
      Device.pause();
   }

   protected final void keyPressed(int keyCode) {
      this.dispatchKey(true, keyCode);
   }

   protected final void keyReleased(int keyCode) {
      this.dispatchKey(false, keyCode);
   }

   protected final void paint(Graphics g) {
      // The first frame fills an area larger than any expected view with black.
      if (this.needsClear) {
         this.needsClear = false;
         g.setColor(0);
         g.fillRect(0, 0, 1024, 1024);
      }

      if (this.needsInit) {
         this.needsInit = false;
         this.viewWidth = 240;
         this.viewHeight = 320;
         // Called with the current size so landscape state and the message are settled before the
         // first frame.
         this.sizeChanged(this.getWidth(), this.getHeight());
         if (altCornerX <= 0 && altCornerY <= 0) {
            this.cornerTopLeft = new Sprite(0, "/k81.hex");
            this.cornerTopRight = new Sprite(32, "/k81.hex");
            this.cornerBottomLeft = new Sprite(1024, "/k81.hex");
            this.cornerBottomRight = new Sprite(1056, "/k81.hex");
         } else {
            altLayout = true;
            cornerOffsetX = altCornerX;
            cornerOffsetY = altCornerY;
            this.cornerTopLeft = new Sprite(0, "/k78.hex");
            this.cornerTopRight = new Sprite(0, "/k79.hex");
            this.cornerBottomLeft = new Sprite(0, "/k80.hex");
            this.cornerBottomRight = new Sprite(0, "/k81.hex");
         }

         this.setScreen(this.screenId);
         if (altLayout) {
            this.offsetX = altCornerX;
            this.offsetY = altCornerY;
         } else {
            // Centre the 176x208 play area in the view.
            this.offsetX = this.viewWidth - Device.getScreenWidth() >> 1;
            this.offsetY = this.viewHeight - Device.getScreenHeight() >> 1;
         }
      }

      // Screens draw in play-area coordinates; the translation is undone after they finish.
      g.translate(this.offsetX, this.offsetY);

      // A failing screen only loses that frame, and the translation below is still undone.
      try {
         int nextScreen = 0;
         if (this.actionScreen != null) {
            this.actionScreen.tickCount++;
         }

         if (this.actionScreen != null) {
            nextScreen = this.actionScreen.update();
         }

         if (this.patternScreen != null) {
            // The pattern screen's pending id overrides the action screen's result.
            nextScreen = this.patternScreen.getPendingAction();
         }

         this.setScreen(nextScreen);
         if (this.frameCounter > 0) {
            --this.frameCounter;
            // In translated coordinates this clip covers the whole view from its real origin.
            g.setClip(-this.offsetX, -this.offsetY, this.viewWidth, this.viewHeight);
            this.drawPanels(g);
         }

         g.setClip(0, 0, Device.getScreenWidth(), Device.getScreenHeight());
         if (this.actionScreen != null) {
            this.actionScreen.paint(g);
         }

         if (this.patternScreen != null) {
            this.patternScreen.paint(g);
         }
      } catch (Exception e) {
      }

      g.translate(-this.offsetX, -this.offsetY);
      // In landscape the help message covers the whole screen.
      if (landscape && landscapeLines != null) {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0x404040);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // Subtraction binds before the shift: with height 240, three lines and lineHeight 20, y =
         // (240-60)>>1 = 90.
         int y = screenHeight - ActionScreen.lineHeight * landscapeLines.length >> 1;

         for(int i = 0; i < landscapeLines.length; ++i) {
            // With a null Graphics the call only returns the text width.
            Device.drawText(g, landscapeLines[i], screenWidth - Device.drawText(null, landscapeLines[i], 0, 0) >> 1, y + i * ActionScreen.lineHeight);
         }
      }

   }

   public final void run() {
      boolean wasRunning = false;

      try {
         while(Thread.currentThread() == this.thread) {
            wasRunning = true;
            this.lastTickMillis = System.currentTimeMillis();
            // A long gap between ticks means the app was suspended.
            if (this.prevTickMillis != 0L && this.lastTickMillis - this.prevTickMillis > 2500L) {
               Device.pause();
            }

            this.prevTickMillis = this.lastTickMillis;
            if (this.thread != null) {
               this.repaint();
               this.serviceRepaints();
            }

            // The sleep keeps the tick period near frameDelay including paint time; if painting
            // took 30 ms at a delay of 25, the sleep is negative and falls to 2 ms.
            long sleep = this.lastTickMillis + frameDelay - System.currentTimeMillis();
            if (sleep <= 0L) {
               sleep = 2L;
            }

            // wait needs the monitor held, otherwise it throws IllegalMonitorStateException.
            synchronized(this) {
               this.wait(sleep);
            }
         }
      } catch (Exception ex) {
      }

      // The app exits only if the loop ran at least once, whether it ended normally or through an
      // exception.
      if (wasRunning) {
         Device.exit();
      }

   }

   protected final void sizeChanged(int width, int height) {
      // In landscape, the message text for the current language is loaded and split once per
      // language change, and the app is paused while the message exists.
      this.frameCounter += 3;
      if (height < width) {
         landscape = true;
         screenWidth = width;
         screenHeight = height;
         String message;
         if (cachedLang != Device.language) {
            message = Device.loadText((Device.language << 1) + 1, "/k49.hex");
            if (message != null) {
               landscapeLines = Device.splitLines(message, Device.getLineWidth());
            }

            cachedLang = Device.language;
         }

         if (landscapeLines != null) {
            Device.pause();
         }
      } else {
         landscape = false;
      }

   }

   /**
    * Replacing the field ends any previous loop at its next check, because that thread no longer
    * matches.
    */
   public final synchronized void startThread() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Credits are saved first, and save errors are ignored so the thread is still stopped.
    */
   public final synchronized void stopThread() {
      try {
         if (this.patternScreen != null) {
            this.patternScreen.saveCredits();
         }
      } catch (Exception e) {
      }

      this.thread = null;
   }
}
