/*
 * Keeps an int of flag bits; setFlag sets or clears the mask bits, then calls onShow if the mask
 * has bit 1 and onHide if it has bit 2.
 */
package unnamed;

public abstract class FlagHolder extends GameThread {

	private int flags;

	public FlagHolder() {
		super();
		flags = 0;
	}

	public abstract void onShow();

	public abstract void onHide();

	public final boolean hasFlag(int mask) {
		int t;
		if ((t = flags & mask) != 0) {
			return true;
		}
		return false;
	}

	public final void setFlag(int mask, boolean set) {
		if (set) {
			flags |= mask;
		} else {
			flags &= ~mask;
		}
		if ((mask & 1) > 0) {
			onShow();
		}
		if ((mask & 2) > 0) {
			onHide();
		}
	}

}
