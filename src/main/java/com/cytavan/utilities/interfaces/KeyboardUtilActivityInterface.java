package com.cytavan.utilities.interfaces;

import android.app.Activity;

/**
 * For use with the KeyboardUtil class - do not implement this interface in your code.
 *
 * @param <T> the Activity class the interface is implemented for
 */
public interface KeyboardUtilActivityInterface<T extends Activity> extends
        PausableActivityInterface<T> {

	/**
	 * Visibility of the soft keyboard; the pause-tracking methods are inherited from
	 * PausableActivityInterface.
	 */
	public abstract boolean isSoftKeyboardVisible();

}
