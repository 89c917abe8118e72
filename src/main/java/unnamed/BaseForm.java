/*
 * Empty abstract subtype of MenuScreen that adds no fields or methods.
 */
package unnamed;

public abstract class BaseForm extends MenuScreen {
}
