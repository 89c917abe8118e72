package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A small helper for drawing with MIDP Graphics.
 */
public final class GraphicsHelper {

  /**
   * Thin wrapper over fillTriangle.
   */
  public static final void drawTriangle(
    Graphics g, 
    int x1, int y1, int x2, int y2, int x3, int y3 ) {
    // Fills the triangle rather than outlining it, so the shape is always solid.
    g.fillTriangle(x1, y1, x2, y2, x3, y3);

  }
}
