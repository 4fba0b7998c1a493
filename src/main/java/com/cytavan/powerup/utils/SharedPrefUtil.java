/*
 * Caches SharedPreferences objects by short name, opening the file named package name plus "."
 * plus name in private mode on first request and reusing it afterwards.
 */
package com.cytavan.powerup.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SharedPrefUtil {
	private static final String TAG = "SharedPrefUtil";
	
	private static final HashMap<String, SharedPreferences> _prefsMap = new HashMap<String, SharedPreferences>();
	
	/**
	 * Throws IllegalStateException for a null or empty name or a null context. For example,
	 * "TUTORIALS_SHARED_PREFS" opens the file "<package>.TUTORIALS_SHARED_PREFS".
	 */
	public static SharedPreferences getSharedPrefs(Context ctx, String name) {
		if(name == null || name.length() == 0 || ctx == null) { 
			throw new IllegalStateException("SharedPrefUtil.getSharedPrefs failed: bad params: name=" + name + ",ctx=" + ctx);
		}
		synchronized(_prefsMap) {
			SharedPreferences prefs = _prefsMap.get(name);
			if(prefs == null) {
				prefs = ctx.getSharedPreferences(ctx.getPackageName() + "." + name, Context.MODE_PRIVATE);
				_prefsMap.put(name, prefs);
			}
			return prefs;
		}
	}
	/**
	 * Only drops the cached objects; stored values stay, and the next call reopens each file.
	 */
	public static void clearSharedPrefsCache() {
		synchronized(_prefsMap) {
			_prefsMap.clear();
		}
	}
	private SharedPrefUtil() {}

}
