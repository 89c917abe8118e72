/*
 * Adds no members of its own and only extends SoundPlayer2 abstractly.
 */
package unnamed;

public abstract class BaseLayer extends SoundPlayer2 {
}
