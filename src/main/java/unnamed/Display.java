/*
 * Adds static screen-scaling helpers, a pixel buffer, pause, focus and visibility flags with plain
 * accessors, and the static engine that Camera reads.
 */
package unnamed;

public abstract class Display extends Layer {
    
    public static int scaleX(final int flag) {
        // Values inside (-1000, 1000) pass through. Others are truncated to whole thousands first,
        // so 5000 gives (1600 + 160) / 320 = 5, and -5000 gives -1440 / 320 = -4.
        return (-1000 < flag && flag < 1000) ? flag : (flag / 1000 * 320 + (160)) / 320;
    }
    
    public static int scaleY(final int flag) {
        return (-1000 < flag && flag < 1000) ? flag : (flag / 1000 * 240 + (120)) / 240;
    }
    
    public static int scaleMin(final int val) {
        // values inside (-1000, 1000) are returned as is, larger ones are
        // scaled by the smaller screen dimension
        return (-1000 < val && val < 1000) ? val : (val / 1000 * Math.min(240, 320) + (120)) / 240;
    }
    
    public int[] pixelBuffer;
    private boolean hasFocus, paused, visible;
    
    public final void setPaused(final boolean b) {
        paused = b;
    }
    
    public final boolean getPaused() {
        return paused;
    }
    
    public final void setHasFocus(final boolean b) {
        hasFocus = b;
    }
    
    public final boolean getHasFocus() {
        return hasFocus;
    }
    
    public final void setVisible(final boolean b) {
        visible = b;
    }
    
    public final boolean getVisible() {
        return visible;
    }
    
    public static String toText(final int i) { return new StringBuffer(String.valueOf(i)).toString(); }
    
    public static GameCanvasScreen engine;
    
}
