/*
 * Declares an empty abstract class between BaseLayer2 and Display.
 */
package unnamed;

public abstract class Layer extends BaseLayer2 {
    
}
