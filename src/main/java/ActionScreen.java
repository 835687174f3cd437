/*
 * Shows either the main menu or the wrapped help text, and turns key presses into the id of the
 * screen to show next, which the caller reads through update. Id 4 builds its rows by wrapping one
 * help entry to the line width; any other id takes three menu rows from the strings resource.
 * keyPressed moves the choice between 0 and 2 or sets nextScreen, and paint centres the rows
 * vertically in the play area, framing the chosen row on the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The screens beside the game: 3 the main menu, 4 the help text.
public final class ActionScreen {
   public static final int rowHeight = Device.font.height;
   public static final int rowSpacing = 8;
   public static final int lineHeight = rowHeight + 2;
   /**
    * Read once, when the class loads; any nonzero value in config entry 31 turns it on.
    */
   public static boolean autoPlay = GameCanvas.readConfig(31) != 0;
   public int tickCount;
   private final int id;
   private final String[] rows;
   private int choice;
   private int nextScreen;

   public ActionScreen(int id) {
      this.id = id;
      if (id == 4) {
         // The entry index is language × 2, so language 1 reads entry 2 of the help resource.
         this.rows = Device.splitLines(Device.loadText(Device.language << 1, "/k49.hex"), Device.getLineWidth());
      } else {
         this.rows = new String[] { Device.loadString(0), Device.loadString(1), Device.loadString(2) };
      }
   }

   // The id of the screen to show next, 0 to stay.
   public final int update() {
      return this.nextScreen;
   }

   public final void keyPressed(int keyCode, int action) {
      if (this.id == 4) {
         // On help any key, with or without a game action, returns to the menu.
         this.nextScreen = 3;
      } else if (action == Canvas.UP && this.choice > 0) {
         --this.choice;
      } else if (action == Canvas.DOWN && this.choice < 2) {
         ++this.choice;
      } else if (action == Canvas.FIRE) {
         if (this.choice == 2) {
            Device.exit();
         } else {
            // Choice 0 leads to screen 5 and choice 1 to help; choice 2 has already exited above.
            this.nextScreen = this.choice == 0 ? 5 : 4;
         }
      }
   }

   public final void keyReleased(int keyCode, int action) {
   }

   public final void paint(Graphics g) {
      int width = Device.getScreenWidth();
      g.setColor(0);
      g.fillRect(0, 0, width, Device.getScreenHeight());
      int step = this.id == 4 ? lineHeight : rowHeight + rowSpacing;
      // Subtraction binds tighter than >>, so the whole free height is halved; with three rows,
      // rowHeight 10 and step 18 this gives y = (208 − 54) >> 1 = 77.
      int y = Device.getScreenHeight() - step * this.rows.length >> 1;
      // Help lines start at the wrapping width's left edge, menu rows are centred.
      int x = this.id == 4 ? width - Device.getLineWidth() >> 1 : 10000;

      for(int i = 0; i < this.rows.length; ++i) {
         Device.drawText(g, this.rows[i], x, y + i * step);
      }

      if (this.id == 3) {
         // A frame around the chosen row.
         int rowWidth = Device.drawText(null, this.rows[this.choice], 0, 0);
         g.setColor(0xffffff);
         // The frame sits 3 pixels outside the text on each side.
         g.drawRect((width - rowWidth >> 1) - 3, y + this.choice * step - 3, rowWidth + 5, rowHeight + 5);
      }
   }
}
