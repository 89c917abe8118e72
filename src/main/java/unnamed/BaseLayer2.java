/*
 * Empty abstract subtype of TextWidget that adds no fields or methods.
 */
package unnamed;

public abstract class BaseLayer2 extends TextWidget {
}
