package com.cytavan.powerup.models;

import android.app.Activity;

import com.cytavan.utilities.interfaces.KeyboardUtilActivityInterface;

/**
 * Contract for the main activity. T is the concrete Activity type that activity() returns, so
 * callers need no cast.
 */
public interface MainActivityInterface<T extends Activity> extends KeyboardUtilActivityInterface<T> {

	@Override
	public T activity();

	@Override
	public boolean isSoftKeyboardVisible();

	/** Returns the uniform request code for location services */
	public int reqCodeLocationServices();

	/** Returns the uniform request code for google play services */
	public int reqCodeGooglePlayServices();

	public void showPushOptInDialog();
}
