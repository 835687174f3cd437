/*
 * Loads an image resource made of length-prefixed PNG frames, mirrors each frame as the flags ask,
 * and draws or measures frames by index. The constructor makes a first pass that only counts
 * frames, so it can size the array, then a second pass that decodes them. A missing resource gives
 * zero frames, width and height 0, and getImage returns null for every index, so draw does nothing
 * and frameWidth gives 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames from a resource that holds, one after another, a 2-byte big-endian length and that many bytes of PNG.
public final class Sprite {
   public int width;
   public int height;
   private Image[] frames;

   public Sprite(int flags, String name) {
      byte[] data = Device.loadBytes(name, true);
      int count = 0;
      // Each step skips the 2-byte prefix plus the frame's length; frames of 100 and 50 bytes
      // start at positions 0 and 102.
      for(int pos = 0; data != null && pos + 2 <= data.length; pos += 2 + frameLength(data, pos)) {
         ++count;
      }

      // Flag 32 mirrors left to right, 1024 top to bottom: the MIDP transforms 2 and 1, both together 3.
      int transform = ((flags & 32) != 0 ? 2 : 0) | ((flags & 1024) != 0 ? 1 : 0);
      this.frames = new Image[count];
      int pos = 0;

      for(int i = 0; i < count; ++i) {
         int length = frameLength(data, pos);
         Image image = Image.createImage(data, pos + 2, length);
         if (transform != 0) {
            // A transformed copy of the whole frame replaces the decoded one.
            image = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
         }

         this.frames[i] = image;
         pos += 2 + length;
      }

      // Width and height come only from the first frame.
      if (count > 0) {
         this.width = this.frames[0].getWidth();
         this.height = this.frames[0].getHeight();
      }
   }

   public Sprite(int flags, int number) {
      this(flags, "/k" + number + ".hex");
   }

   public static final Sprite load(String name, int flags) {
      return new Sprite(flags, name);
   }

   public static final Sprite load(String name) {
      return new Sprite(0, name);
   }

   public static final Sprite load(int number, int flags) {
      return new Sprite(flags, number);
   }

   private static int frameLength(byte[] data, int pos) {
      // Masking with 255 undoes Java's signed bytes; 0x01, 0x2C gives 256 + 44 = 300.
      return (data[pos] & 255) << 8 | data[pos + 1] & 255;
   }

   public final Image getImage(int frame) {
      // Out-of-range indexes, negative ones included, give null instead of throwing.
      return frame >= 0 && frame < this.frames.length ? this.frames[frame] : null;
   }

   public final int frameWidth(int frame) {
      Image image = this.getImage(frame);
      return image == null ? 0 : image.getWidth();
   }

   public final void draw(Graphics g, int frame, int x, int y) {
      Image image = this.getImage(frame);
      if (image != null) {
         g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }
}
