/*
 * Holds the current user's profile choices (avatar, platforms, primary platform and home store)
 * and persists each in a shared-preferences file named by the unique id from App.getUser_2() plus
 * .Profile. The preference-backed methods need App.context() and a non-empty unique id; without
 * them reads fall back to defaults and writes are skipped. Values loaded from preferences are
 * cached in fields, so getters read storage once and setters update both the field and the
 * preference. Changes that affect the navigation drawer call DrawerFragment.refresh().
 */
package com.cytavan.powerup;

import android.content.Context;
import android.util.Base64;

import com.cytavan.powerup.utils.SharedPrefUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class Profile implements Serializable {
    private static final String TAG = "Profile";
    private static final long serialVersionUID = 3L;
    /**
     * Entry name of the fallback drawable, resolved by name through getIdentifier like any stored
     * avatar.
     */
    private static final String AVATAR_DEFAULT_KEY = "avatar_default";	// from resources
    private static final String AVATAR_PREFS_KEY = TAG + ".avatar";
    private static final String PRIMARYPLATFORM_PREFS_KEY = TAG + ".primary_platform";
    private static final String PLATFORMS_PREFS_KEY = TAG + ".platforms";
    private static final String HOMESTORE_PREFS_KEY = TAG + ".homestore";
    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.Profile.ser";
    
    private LinkedHashSet<String> _platforms;		// LinkedHashSet => Insertion-ordered
    private Store _homeStore;
    private ArrayList<PayInstrument> _payInstruments;
    
    /**
     * The avatar is kept as a drawable entry name rather than an int id, so a stored value does
     * not depend on generated resource ids.
     */
    private String _avatarKey;
    
    public int getAvatarResId() {
    	Context ctxt = App.context();
    	String uniqueId = App.getUser_2().getUniqueId();
    	// Without a context or user id the default is returned without caching, so a later call
    	// with a user still reads the saved choice.
    	if (_avatarKey == null || _avatarKey.length() == 0) {
	    	if (ctxt == null || uniqueId == null || uniqueId.length() == 0) {
	    		return R.drawable.avatar_default;
	    	}
    		try {
    			_avatarKey = SharedPrefUtil.getSharedPrefs(ctxt, uniqueId + "." + TAG).getString(AVATAR_PREFS_KEY, AVATAR_DEFAULT_KEY);
    		}
    		catch (Exception e) {
    			_avatarKey = AVATAR_DEFAULT_KEY;
    		}
    	}
    	// getIdentifier returns 0 when no drawable has that name, and 0 falls back to the default.
    	int retVal = ctxt.getResources().getIdentifier(_avatarKey, "drawable", ctxt.getPackageName());
    	if (retVal == 0) {
    		retVal = R.drawable.avatar_default;
    	}
        return retVal;
    }

    public void setAvatarResId(int nAvatarResId) {
    	Context ctxt = App.context();
    	String uniqueId = App.getUser_2().getUniqueId();
    	if (ctxt == null || uniqueId == null || uniqueId.length() == 0) {
    		return;
    	}
        try {
        	// If getResourceEntryName succeeds but the preference write throws, the in-memory
        	// avatar still changes; the drawer refreshes either way.
        	_avatarKey = ctxt.getResources().getResourceEntryName(nAvatarResId);
    		SharedPrefUtil.getSharedPrefs(ctxt, uniqueId + "." + TAG).edit().putString(AVATAR_PREFS_KEY, _avatarKey).apply();
		}
		catch (Exception e) {
		}
        DrawerFragment.refresh();
    }
    
    public String getPrimaryPlatform() {
    	String retStr = "";
    	Context ctxt = App.context();
    	String uniqueId = App.getUser_2().getUniqueId();
    	if (ctxt != null && uniqueId != null && uniqueId.length() != 0) {
    		try {
    			retStr = SharedPrefUtil.getSharedPrefs(ctxt, uniqueId + "." + TAG).getString(PRIMARYPLATFORM_PREFS_KEY, "").trim();
    		}
    		catch (Exception e) {
    		}
    		// A blank stored value means none chosen, so the first platform in getPlatforms'
    		// iteration order stands in; with no platforms the result is an empty string, never
    		// null.
    		if (retStr.length() == 0) {
    			Set<String> platforms = getPlatforms();
    			if (platforms.size() != 0) {
    				retStr = platforms.iterator().next();
    			}
    		}
    	}
    	else {
    		Set<String> platforms = getPlatforms();
			if (platforms.size() != 0) {
				retStr = platforms.iterator().next();
			}
    	}
    	return retStr;
    }
    
    public void setPrimaryPlatform(String platform) {
    	if (platform == null) {
    		// Null is stored as empty, which getPrimaryPlatform treats as unset.
    		platform = "";
    	}
    	platform = platform.trim();
    	Context ctxt = App.context();
    	String uniqueId = App.getUser_2().getUniqueId();
    	if (ctxt == null || uniqueId == null || uniqueId.length() == 0) {
    		return;
    	}
		SharedPrefUtil.getSharedPrefs(ctxt, uniqueId + "." + TAG).edit().putString(PRIMARYPLATFORM_PREFS_KEY, platform).apply();
    	DrawerFragment.refresh();
    }
    
    public Set<String> getPlatforms() {
    	if (_platforms == null) {
	    	Context ctxt = App.context();
	    	String uniqueId = App.getUser_2().getUniqueId();
	    	if (ctxt == null || uniqueId == null || uniqueId.length() == 0) {
	    		// This empty set is not cached, so edits made to it are lost; the next call with a
	    		// user loads from preferences.
	    		return new LinkedHashSet<>();
	    	}
			try {
				// Copied because the set returned by getStringSet must not be modified; this copy
				// is the live set that addPlatform and removePlatform edit.
				_platforms = new LinkedHashSet<>(SharedPrefUtil.getSharedPrefs(ctxt, uniqueId + "." + TAG).getStringSet(PLATFORMS_PREFS_KEY, new LinkedHashSet<String>()));
			}
			catch (Exception e) {
				_platforms = new LinkedHashSet<String>();
			}
    	}
    	return _platforms;
    }
    
    public void addPlatform(String strPlatform) {
    	Set<String> platforms = getPlatforms();
    	// add returns false for a duplicate, so a repeated platform triggers no refresh and no
    	// write.
    	if (platforms.add(strPlatform)) {
    		DrawerFragment.refresh();
	    	Context ctxt = App.context();
	    	String uniqueId = App.getUser_2().getUniqueId();
	    	if (ctxt == null || uniqueId == null || uniqueId.length() == 0) {
	    		return;
	    	}
			try {
				// Writes the whole cached set; without a user the change stays in memory only.
				SharedPrefUtil.getSharedPrefs(ctxt, uniqueId + "." + TAG).edit().putStringSet(PLATFORMS_PREFS_KEY, platforms).apply();
			}
			catch (Exception e) {
			}
    	}
    	return;
    }
    
    public void removePlatform(String strPlatform) {
    	Set<String> platforms = getPlatforms();
    	if (platforms.remove(strPlatform)) {
    		DrawerFragment.refresh();
	    	Context ctxt = App.context();
	    	String uniqueId = App.getUser_2().getUniqueId();
	    	if (ctxt == null || uniqueId == null || uniqueId.length() == 0) {
	    		return;
	    	}
			try {
				SharedPrefUtil.getSharedPrefs(ctxt, uniqueId + "." + TAG).edit().putStringSet(PLATFORMS_PREFS_KEY, platforms).apply();
			}
			catch (Exception e) {
			}
    	}
    	return;
    }
    
    public String getPlatformString() {
    	String retStr = "";
    	// Joins in iteration order with comma-space between items: {X, Y} gives X, Y, and an empty
    	// set gives an empty string.
    	String[] plats = getPlatforms().toArray(new String[] {});
    	for (int ii=0; ii<plats.length; ++ii) {
    		retStr += plats[ii];
    		if (ii != plats.length-1) {
    			retStr += ", ";
    		}
    	}
    	return retStr;
    }
    
    public Store getHomeStore() {
    	Store retStore = null;
    	if (_homeStore == null) {
	    	Context ctxt = App.context();
	    	String uniqueId = App.getUser_2().getUniqueId();
	    	if (ctxt == null || uniqueId == null || uniqueId.length() == 0) {
	    		return retStore;
	    	}
	    	String serStr = null;
			try {
				// The home store is kept as Base64 (NO_WRAP) text of a Java-serialized Store.
				serStr = SharedPrefUtil.getSharedPrefs(ctxt, uniqueId + "." + TAG).getString(HOMESTORE_PREFS_KEY, null);
			}
			catch (Exception e) {
			}
    		if (serStr != null) {
    			try {
    				// DE-SERIALIZE
    				ObjectInputStream inStr = new ObjectInputStream(
                            new ByteArrayInputStream(Base64.decode(serStr, Base64.NO_WRAP)));
            		Object obj = inStr.readObject();
            		inStr.close();
    				// A missing, undecodable or non-Store value leaves _homeStore null, so the
    				// next call tries the preference again.
    				if (obj instanceof Store) {
    					_homeStore = (Store)obj;
    				}
				}
				catch (Exception e) {
				}
    		}
    	}
    	retStore = _homeStore;
    	return retStore;
    }
    
    public void setHomeStore(Store store) {
    	// Only a non-null equal store returns early; passing null always clears the field and
    	// refreshes the drawer.
    	if (store != null && store.equals(_homeStore)) {
    		// same
    		return;
    	}
    	_homeStore = store;
        DrawerFragment.refresh();
    	
    	if (_homeStore != null) {
	    	Context ctxt = App.context();
	    	String uniqueId = App.getUser_2().getUniqueId();
	    	if (ctxt == null || uniqueId == null || uniqueId.length() == 0) {
	    		return;
	    	}
	    	String serStr = null;
			try {
				// SERIALIZE
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        ObjectOutputStream oos = new ObjectOutputStream(baos);
		        oos.writeObject(_homeStore);
		        oos.close();
		        serStr = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    		}
    		catch (Exception e) {
    		}
    		// If serialization failed, the previously saved store is left in place.
    		if (serStr != null) {
				SharedPrefUtil.getSharedPrefs(ctxt, uniqueId + "." + TAG).edit().putString(HOMESTORE_PREFS_KEY, serStr).apply();
    		}
    	}
    }
    
    public ArrayList<PayInstrument> getPayInstruments() {
    	// Created lazily and held only in this object; it is never written to preferences.
    	if (_payInstruments == null) {
    		_payInstruments = new ArrayList<>();
    	}
    	return _payInstruments;
    }
}
