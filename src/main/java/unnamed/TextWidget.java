package unnamed;

/**
 * Holds two character arrays.
 */
public abstract class TextWidget extends FlagChecker {

    /**
     * Public arrays, read and written directly by subclasses and callers.
     */
    public char[] valueChars;
    public char[] nameChars;
}
