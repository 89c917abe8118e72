/*
 * Empty abstract layer over FullScreenCanvas, extended by ResizableCanvas; adds no members.
 */
package unnamed;

public abstract class GameBase extends FullScreenCanvas {
}
