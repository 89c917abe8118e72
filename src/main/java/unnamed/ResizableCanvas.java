/*
 * Overrides sizeChanged as a final no-op, so no subclass can react to resizes.
 */
package unnamed;

public abstract class ResizableCanvas extends GameBase {

    @Override
    public final void sizeChanged(int w, int h) {
    }
}
