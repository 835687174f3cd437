/*
 * Gathers the shared helpers the screens use: resource loading, line-based text lookup,
 * bitmap-font drawing and word wrapping over a fixed 176×208 play area, random numbers, and the
 * saved level, bet and credits kept in a single record-store record. The static initializer loads
 * saved progress when the class is first used, so the stored fields hold the saved values before
 * any screen reads them. drawText with a null Graphics is the measure that splitLines and the menu
 * frame rely on. pause only sets a flag that the game screen reads later.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Device {
   /**
    * Set by GameMIDlet.startApp before the canvas exists, so exit can be called from any screen.
    */
   public static MIDlet midlet;
   public static int language = 0;
   // A pause request, taken up by the game screen.
   public static volatile boolean pauseRequested = false;
   public static int storedLevel = 1;
   public static int storedBet = 5;
   public static int storedCredits = 50;
   /**
    * Static initializers run in textual order, so the font is loaded before loadProgress runs.
    */
   public static final Sprite font = new Sprite(0, "/k48.hex");
   private static final Random random = new Random();
   private static final String progressStore = "progress";

   static {
      // A failure to open or read the store leaves the defaults above.
      loadProgress();
   }

   public static final byte[] loadBytes(String name, boolean optional) {
      try {
         InputStream in = Device.class.getResourceAsStream(name);
         // getResourceAsStream gives null for a missing resource, which skips straight to the
         // optional check below.
         if (in != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            // read returns −1 at the end of the stream, which ends the loop.
            for(int n = in.read(buffer); n > 0; n = in.read(buffer)) {
               out.write(buffer, 0, n);
            }

            in.close();
            return out.toByteArray();
         }
      } catch (Exception e) {
      }

      // Both a missing resource and an exception while reading end here.
      if (optional) {
         return null;
      }
      throw new RuntimeException("missing resource " + name);
   }

   public static final byte[] loadConfig() {
      return loadBytes("/k0.hex", false);
   }

   // Entry index of a UTF-8 text resource, one entry a line.
   public static final String loadText(int index, String name) {
      byte[] data = loadBytes(name, true);
      if (data == null) {
         return null;
      }
      String text;
      try {
         text = new String(data, "UTF-8");
      } catch (Exception e) {
         text = new String(data);
      }

      int start = 0;
      for(int i = 0; i < index; ++i) {
         // indexOf gives −1 when no newline is left, making start 0; that means the text has fewer
         // lines than index.
         start = text.indexOf('\n', start) + 1;
         if (start == 0) {
            return null;
         }
      }

      // An index just past a trailing newline also gives null: with "a\nb\n" and index 2, start is
      // 4, which equals the length.
      if (start >= text.length()) {
         return null;
      }
      int end = text.indexOf('\n', start);
      // The last entry may have no newline and then runs to the end of the text.
      return text.substring(start, end < 0 ? text.length() : end);
   }

   public static final String loadString(int index) {
      return loadText(index, "/k50.hex");
   }

   // The play area that GameCanvas clips the screens to.
   public static final int getScreenWidth() {
      return 176;
   }

   public static final int getScreenHeight() {
      return 208;
   }

   public static final int getLineWidth() {
      // This leaves a 4-pixel margin on each side: 176 − 8 = 168.
      return getScreenWidth() - 8;
   }

   // Draws s in the bitmap font (one frame a character from ' '), x == 10000 centring it in the play area.
   // Returns the text's width; with g == null it only measures.
   public static final int drawText(Graphics g, String s, int x, int y) {
      int width = 0;
      for(int i = 0; i < s.length(); ++i) {
         // Characters below ' ' or beyond the font's frames give an out-of-range frame, which
         // frameWidth counts as 0.
         width += font.frameWidth(s.charAt(i) - 32);
      }

      if (g != null) {
         if (x == 10000) {
            // Centring example: text 40 wide gives x = (176 − 40) >> 1 = 68.
            x = getScreenWidth() - width >> 1;
         }

         for(int i = 0; i < s.length(); ++i) {
            font.draw(g, s.charAt(i) - 32, x, y);
            x += font.frameWidth(s.charAt(i) - 32);
         }
      }
      return width;
   }

   // Wraps the words of text into lines no wider than width.
   public static final String[] splitLines(String text, int width) {
      Vector lines = new Vector();
      String line = "";
      int start = 0;

      while(start < text.length()) {
         int end = text.indexOf(' ', start);
         if (end < 0) {
            end = text.length();
         }
         String word = text.substring(start, end);
         String joined = line.length() == 0 ? word : line + " " + word;
         // The first word on a line is always kept, even when it is wider than width, so an
         // over-wide word gets a line of its own.
         if (line.length() > 0 && drawText(null, joined, 0, 0) > width) {
            lines.addElement(line);
            line = word;
         } else {
            line = joined;
         }
         // end + 1 skips the space; after the last word start passes the length, which ends the
         // loop.
         start = end + 1;
      }

      // An empty text adds nothing and gives an empty array.
      if (line.length() > 0) {
         lines.addElement(line);
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static final int randomInt(int n) {
      return random.nextInt(n);
   }

   // Reads the saved level, bet and credits; a first start keeps level 1, bet 5 and 50 credits.
   public static final void loadProgress() {
      try {
         RecordStore store = RecordStore.openRecordStore(progressStore, true);
         // saveProgress writes only the first record, so record id 1 is the only one read.
         if (store.getNumRecords() > 0) {
            // The read order has to match saveProgress: level, then bet, then credits.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            storedLevel = in.readInt();
            storedBet = in.readInt();
            storedCredits = in.readInt();
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static final void saveProgress() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(storedLevel);
         out.writeInt(storedBet);
         out.writeInt(storedCredits);
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(progressStore, true);
         // The record is added on the first save; every later save overwrites record 1.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static final void pause() {
      pauseRequested = true;
   }

   public static final void exit() {
      midlet.notifyDestroyed();
   }
}
