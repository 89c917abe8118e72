/*
 * Abstract base holding a slots array; the no-argument constructor leaves it null.
 */
package unnamed;

public abstract class ObjectHolder {
    
    public ObjectHolder() {}
    
    public ObjectHolder(final int n) { slots = new Object[n]; }
    
    public Object[] slots;
    
}
