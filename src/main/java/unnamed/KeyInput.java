/*
 * Records key presses and releases as flag bytes in 23 slots, one per key. keyPressed and
 * keyReleased turn key codes into slot indexes and update keyState under keyLock. isActionPressed
 * reads either keyState or prevKeyState. Bit 1 marks a press and bit 2 a release or an
 * already-reported hit. A new press overwrites the byte with 1. initKeyArrays must run before any
 * key event, because the arrays and the lock are null until it does.
 */
package unnamed;

import com.ixtatec.game.Gamelet;

public abstract class KeyInput extends BaseLayer {
	
	private static final int FLAG_RESET = 0x08000000;
	private static final int MASK_ACTION = 0xF7FFFFFF;
	
	private static final int KEY_STAR = 10;
	private static final int KEY_HASH = 11;

	Object keyLock;

	byte[] keyState;

	public byte[] prevKeyState;

	public final void initKeyArrays() {
		keyState = new byte[23];
		prevKeyState = new byte[23];
		keyLock = new Object();
	}

	// With FLAG_RESET set, checks keyState (or the plain code first) and marks a hit as released
	public final boolean isActionPressed(int actionCode) {
		// A slot counts as pressed when bit 1 is set and bit 4 is clear. Example: 5 | FLAG_RESET
		// first calls isActionPressed(5), which only reads prevKeyState[5]. If that is false,
		// keyState[5] is tested, and a hit ORs bit 2 into keyState[5].
		int pressed;
		boolean pending = (actionCode & FLAG_RESET) != 0;
		int index = actionCode & MASK_ACTION;
		byte[] states = pending ? keyState : prevKeyState;
		if (pending && isActionPressed(index)) {
			return true;
		}
		if ((states[index] & 1) == 0 || (states[index] & 4) != 0) {
			pressed = 0;
		} else {
			pressed = 1;
		}
		if (pending && pressed != 0) {
			keyState[index] = (byte) (keyState[index] | 2);
		}
		return pressed != 0;
	}

	public final void keyPressed(int keyCode) {
		// While StatsCanvas.fps is 3 the key is handled only here and never reaches dispatchKey or
		// keyState.
		if (StatsCanvas.fps == 3) {
			if (StatsCanvas.shown) {
				if (keyCode == -5 || keyCode == 53) {
					StatsCanvas.shown = false;
					Display.engine.resume();
				}
				return;
			}
			if (StatsCanvas.memoryUsed == 2 && StatsCanvas.selected == 23 && StatsCanvas.memoryFree == 1) {
				if (keyCode == -6) {
					Gamelet.instance.launch();
					return;
				}
				if (keyCode == -7) {
					Display.engine.shutdown(false);
				}
				return;
			}
		}
		// In state 4, codes 53 and -5 are dispatched and recorded as -6 unless memoryUsed is 512.
		if (StatsCanvas.fps == 4 && StatsCanvas.memoryUsed != 512 && (keyCode == 53 || keyCode == -5)) {
			dispatchKey(-6);
			System.currentTimeMillis();
			updateKeyState(-6, 1);
			return;
		}
		dispatchKey(keyCode);
		System.currentTimeMillis();
		updateKeyState(keyCode, 1);
	}

	public final void keyReleased(int keyCode) {
		updateKeyState(keyCode, 2);
	}

	/**
	 * Digits 48..57 map to slots 0..9, '*' and '#' to 10 and 11, and the listed negative codes to
	 * 14..22. Any other code gets -1 and is ignored. A press (flag 1) resets the slot to exactly
	 * 1, dropping older bits. A release ORs in 2 only when the slot is nonzero, so a release with
	 * no press before it leaves 0.
	 */
	private void updateKeyState(int keyCode, int stateFlag) {
		int keyIndex;
		if (keyCode < 48 || keyCode > 57) {
			switch (keyCode) {
				case 35: // '#'
					keyIndex = KEY_HASH;
					break;
				case 42: // '*'
					keyIndex = KEY_STAR;
					break;
				case -1:
					keyIndex = 15;
					break;
				case -2:
					keyIndex = 16;
					break;
				case -3:
					keyIndex = 17;
					break;
				case -4:
					keyIndex = 18;
					break;
				case -5:
					keyIndex = 14;
					break;
				case -6:
					keyIndex = 21;
					break;
				case -7:
					keyIndex = 22;
					break;
				case -8:
					keyIndex = 19;
					break;
				case -11:
					keyIndex = 20;
					break;
				default:
					keyIndex = -1;
					break;
			}
		} else {
			keyIndex = keyCode - 48;
		}
		synchronized (keyLock) {
			if (keyIndex != -1) {
				if (stateFlag == 1) {
					keyState[keyIndex] = (byte) stateFlag;
				} else if (keyState[keyIndex] != 0) {
					keyState[keyIndex] = (byte) (keyState[keyIndex] | stateFlag);
				}
			}
		}
	}

	/**
	 * ORs bit 2 into every nonzero slot, so each key held or pressed so far also carries the
	 * release bit.
	 */
	public final void draw() {
		for (int i = 0; i < 23; ++i) {
			if (keyState[i] != 0) {
				keyState[i] = (byte) (keyState[i] | 2);
			}
		}

	}

	abstract void dispatchKey(int keyCode);

}
