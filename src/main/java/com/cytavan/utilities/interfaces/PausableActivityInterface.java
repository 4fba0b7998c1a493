package com.cytavan.utilities.interfaces;

import android.app.Activity;

/**
 * For use with the KeyboardUtil class - do not implement this interface in your code.
 *
 * @param <T> the Activity class the interface is implemented for
 */
public interface PausableActivityInterface<T extends Activity> {

	/**
	 * Largest long value, so as a pause time it compares later than any real timestamp.
	 */
	public final long NEVER_PAUSED = Long.MAX_VALUE;

	public T activity();

	public abstract long getPauseTimeMs();

	public abstract boolean isPaused();

}
