/*
 * Builds and shows alert dialogs on the current MainActivity. It returns null instead of showing
 * anything when that activity is missing or not in the foreground, or when building throws. One
 * method takes a title and message as a String or a resource id with OK and optional Cancel
 * buttons; the other asks the user about push notifications and stores the answer.
 */
package com.cytavan.powerup.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.cytavan.powerup.MainActivity;
import com.cytavan.powerup.R;
import com.urbanairship.push.PushManager;

public class AlertDialogUtil {
	/**
	 * Sentinel compared by identity: passing this exact object as the negative listener leaves out
	 * the Cancel button, while any other no-op listener still adds one.
	 */
	public static final DialogInterface.OnClickListener NO_BUTTON = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// do nothing
		}
	};
	/**
	 * A null positive listener lets OK simply close the dialog; passing NO_BUTTON means no Cancel
	 * button.
	 */
	public static AlertDialog showAlertDialog(Object title, Object msg) {
		return showAlertDialog(title, msg, null/*OK with default behavior*/, NO_BUTTON);
	}
	public static AlertDialog showAlertDialog(Object title, 
										      Object msg, 
										      DialogInterface.OnClickListener posOnClick, 
										      DialogInterface.OnClickListener negOnClick) {
		MainActivity mainActivity = MainActivity.instance();
		if(mainActivity == null || mainActivity.isInForeground() == false) return null;
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			// Title and message may each be a String or an Integer resource id; any other type,
			// including null, leaves that part unset.
			if(title instanceof String) builder.setTitle((String)title);
			if(title instanceof Integer) builder.setTitle((Integer)title);
			if(msg instanceof String) builder.setMessage((String)msg);
			if(msg instanceof Integer) builder.setMessage((Integer)msg);
		    builder.setPositiveButton(android.R.string.ok, posOnClick);
		    if(negOnClick != NO_BUTTON) {
		    	builder.setNegativeButton(android.R.string.cancel, negOnClick);
		    }
		    return builder.show();
		} catch(Exception e) {
		}
		return null;
	}
	/**
	 * Yes enables push and stores true under the key; No disables push and stores false. commit
	 * writes synchronously. Closing the dialog without pressing either button leaves the
	 * preference unchanged.
	 */
	public static AlertDialog showPushOptInDialog(final SharedPreferences prefs, final String key) {
		MainActivity mainActivity = MainActivity.instance();
		if(mainActivity == null || mainActivity.isInForeground() == false) return null;
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setTitle(R.string.push_opt_in_title);
			builder.setMessage(R.string.push_opt_in_msg);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						PushManager.enablePush();
						prefs.edit().putBoolean(key, true).commit();
					} catch(Exception e) { 
					}
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						PushManager.disablePush();
						prefs.edit().putBoolean(key, false).commit();
					} catch(Exception e) { 
					}
				}
			});
		    return builder.show();
		} catch(Exception e) {
		}
		return null;
	}
	private AlertDialogUtil() {}
}
