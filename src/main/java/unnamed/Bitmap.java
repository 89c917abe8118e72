/*
 * Wraps one MIDP Image, built from encoded image bytes or from an ARGB int array. The byte path
 * can first be rescaled, and optionally tinted, through ChunkCodec. drawRegion paints part of the
 * image and getPixels reads it back as ARGB ints.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bitmap {
   public Image image;

   public Bitmap(byte[] data, int width, int height, int tintFrom, int tintTo, boolean smooth, int ignoredX, int ignoredY) {
      // Scaling runs before tinting, so the tint works on the rescaled bytes, and createImage then
      // decodes the whole returned array.
      data = ChunkCodec.scaleImage(data, width, height, smooth);
      ChunkCodec.tint(data, tintFrom, tintTo);
      this.image = Image.createImage(data, 0, data.length);
   }

   public Bitmap(Object pixels, int width, int height, boolean processAlpha) {
      // The array must hold width*height ARGB ints; processAlpha is not read and alpha is always
      // processed.
      this.image = Image.createRGBImage((int[])pixels, width, height, true);
   }

   public Bitmap(byte[] data, int width, int height, int ignoredX, int ignoredY) {
      data = ChunkCodec.scaleImage(data, width, height, false);
      this.image = Image.createImage(data, 0, data.length);
   }

   public Bitmap(byte[] data) throws Exception {
      Image created = Image.createImage(data, 0, data.length);
      this.image = created;
   }

   private Bitmap(Image image) {
      this.image = image;
   }

   public final void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      try {
         // Anchor 20 is TOP|LEFT, so (x, y) is the top-left corner; any exception from the draw is
         // caught and ignored.
         g.drawRegion(this.image, srcX, srcY, width, height, transform, x, y, 20);
      } catch (Exception e) {
         ;
      }
   }

   public final Object getPixels() {
      // The scan length equals the width, so row r starts at index r*width.
      int[] pixels = new int[this.image.getWidth() * this.image.getHeight()];
      this.image.getRGB(pixels, 0, this.image.getWidth(), 0, 0, this.image.getWidth(), this.image.getHeight());
      return pixels;
   }
}
