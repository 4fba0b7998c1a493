/*
 * Shows a string-resource toast on the current MainActivity, doing nothing when that activity is
 * missing or not in the foreground, or when building or showing throws; the shorter overloads fill
 * in defaults.
 */
package com.cytavan.powerup.utils;

import android.widget.Toast;

import com.cytavan.powerup.MainActivity;

public class ToastUtil {
	public static void showToast(int strResId) { 
		showToast(strResId, Toast.LENGTH_SHORT, Integer.MAX_VALUE, 0, 0);
	}
	public static void showToast(int strResId, int duration) {
		showToast(strResId, duration, Integer.MAX_VALUE, 0, 0);
	}
	/**
	 * xOffset and yOffset are used only when a gravity other than Integer.MAX_VALUE is given.
	 */
	public static void showToast(int strResId, 
			                     int duration, 
			                     int gravity, 
			                     int xOffset, 
			                     int yOffset) {
		MainActivity mainActivity = MainActivity.instance();
		if(mainActivity == null || mainActivity.isInForeground() == false) return;
		try{
			Toast t = Toast.makeText(mainActivity, strResId, duration);
			// Integer.MAX_VALUE keeps the default gravity
			if(gravity != Integer.MAX_VALUE) t.setGravity(gravity, xOffset, yOffset);
			t.show();
		} catch(Exception e) {
		}
	}
	private ToastUtil() {}

}
