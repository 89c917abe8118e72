/*
 * Adds nothing to CharTable and only extends it abstractly.
 */
package unnamed;

public abstract class ExtendedCharTable extends CharTable {
}
