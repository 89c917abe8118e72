package unnamed;

public abstract class AnimationTrack extends TextEntry {

	// seven shorts per track: [0] current value, [1] step size, [4] end value
	public short[] frames;
	public int frameIndex;

	public final void decrementFrame() {
		int previous = frameIndex - 1;
		frameIndex = Math.max(previous, 0);
	}

	public final boolean isAtEnd() {
		if (frameIndex != -1) {
			boolean atEnd = false;
			int base = frameIndex * 7;
			int currentValue = frames[base + 0];
			int endValue = frames[base + 4];
			int stepSize = frames[base + 1];
			// Counts as finished one step before the end value.
			if (currentValue >= endValue - stepSize) {
				atEnd = true;
			}
			return atEnd;
		} else {
			return true;
		}
	}

	public final void advanceValue() {
		int base = frameIndex * 7;

        // Get current value
        short currentValue = frames[base];

        // Get end value
        short endValue = frames[base + 4];

        // Get step size
        short stepSize = frames[base + 1];

        // Only advance if we haven't reached the end minus step size
        if (currentValue < endValue - stepSize) {
            // Calculate new value (either add step or clamp to max)
            short newValue =
                    (short) Math.min(
                            currentValue + stepSize,
                            endValue - stepSize
                    );

            // Update the value in the array
            frames[base] = newValue;
        }
	}

	public final int getStep() {
		// frameIndex must not be -1 here, unlike isAtEnd.
		return frames[frameIndex * 7 + 1];
	}

	public final int getValue() {
		int base = frameIndex * 7;
		return frames[base];
	}

}
