/*
 * Holds boolean build and debug switches loaded from two resource arrays by reflection, then
 * derives PRODUCTION from QA and DEBUG. Getters unbox the Boolean fields, so they throw
 * NullPointerException until populateFromXML has run. In DEBUG mode a flag can be read or
 * overwritten by name at runtime, but overwriting does not recompute PRODUCTION or DEV.
 */
package com.cytavan.utilities.constants;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.lang.reflect.Field;
import java.util.HashSet;

public final class Flags {
	
	private Flags() { }

	/**
	 * Every getter in this class unboxes its field the same way.
	 */
	public static boolean DEBUG() {
		return DEBUG;
	}
	
	public static boolean DEBUG_TOKEN_EXPIRED() {
		return DEBUG_TOKEN_EXPIRED;
	}

	public static boolean PRODUCTION() {
		return PRODUCTION;
	}

	public static boolean DEV() {
		return DEV;
	}
	
	public static boolean QA() {
		return QA;
	}

    public static boolean DEBUG_ALL_SVS_PINS_SUCCEED() {
        return DEBUG_ALL_SVS_PINS_SUCCEED;
    }

	public static boolean DEBUG_IGNORE_CACHE() {
		return DEBUG_IGNORE_CACHE;
	}
	
	public static boolean DEBUG_LOG_CACHE_VALUE() {
		return DEBUG_LOG_CACHE_VALUE;
	}

	public static boolean DEBUG_SLOW_NETWORK() {
		return DEBUG_SLOW_NETWORK;
	}
	
	public static boolean DEBUG_RANDOM_HTTP_ERRORS() {
		return DEBUG_RANDOM_HTTP_ERRORS;
	}
	
	public static boolean DEBUG_SIMULATE_GOOGLE_PLAY_SERVICES_ERROR() {
		return DEBUG_SIMULATE_GOOGLE_PLAY_SERVICES_ERROR;
	}
	
	public static boolean DEBUG_TEST_BACKUP_BANNERS() {
		return DEBUG_TEST_BACKUP_BANNERS;
	}
	
    public static boolean DEBUG_USE_LEGACY_GI_RSS() { return DEBUG_USE_LEGACY_GI_RSS; }
    
    public static boolean DEBUG_LOG_LEAKABLES() { return DEBUG_LOG_LEAKABLES; }

    public static boolean DEBUG_LOAD_BANNERS_SLOWLY() { return DEBUG_LOAD_BANNERS_SLOWLY;   }
	
	public static boolean DEBUG_ALWAYS_SHOW_TUTORIALS() { return DEBUG_ALWAYS_SHOW_TUTORIALS; }

	/**
	 * Sets any declared field by name; a misspelled name or non-boolean field fails and is
	 * rethrown as RuntimeException. Setting QA or DEBUG here leaves PRODUCTION at its loaded
	 * value.
	 */
	public static void forceSetFlag(final String flagName, final boolean val) {
		if (!DEBUG()) {
			throw new IllegalStateException(TAG + ".forceSetFlag may only be used in DEBUG mode!");
		}
		try {
			final Field f = Flags.class.getDeclaredField(flagName);
			f.setAccessible(true);
			f.set(null, val);
		} catch (Exception e) {
			throw new RuntimeException(TAG + ".forceSetFlag failed: " + e);
		}
	}

    /**
     * Reads a flag by name; the argument to get is ignored because the field is static.
     */
    public static boolean getFlagValueByFlagName(final String flagName){
        if (!DEBUG()) {
            throw new IllegalStateException(TAG + ".forceSetFlag may only be used in DEBUG mode!");
        }
        try {
            final Field f = Flags.class.getDeclaredField(flagName);
            return (Boolean) f.get(false);
        } catch (Exception e) {
            throw new RuntimeException(TAG + ".forceSetFlag failed: " + e);
        }
    }

    /**
     * Arrays are read in order, each entry's name mapping to a field and its value read as a
     * boolean resource.
     */
    static void populateFromXML(final int[] xmls, final Resources conf) {
		TypedArray ta = null;
		try {
			final HashSet<String> found = new HashSet<String>();
			final HashSet<String> required = new HashSet<String>();
			for (final Field f : Flags.class.getDeclaredFields()) {
				if (f.isAnnotationPresent(REQD.class)) {
					required.add(f.getName());
				}
			}
			for (final int xml : xmls) {
				// ta is reassigned per array, so the previous one is recycled and cleared before
				// the next iteration.
				ta = conf.obtainTypedArray(xml);
				for (int i = 0; i < ta.length(); ++i) {
					final int refToValue = ta.getResourceId(i, 0);
					final String key = conf.getResourceEntryName(refToValue);
					final boolean b = conf.getBoolean(refToValue);
					final Field f = Flags.class.getDeclaredField(key);
					f.setAccessible(true);
					f.set(null, b);
					found.add(key);
				}
				ta.recycle();
				// Clearing here stops the finally block from recycling an array a second time.
				ta = null;
			}
			// A name present in neither array, or an unannotated name such as PRODUCTION, makes
			// the sets differ.
			if (!found.equals(required)) {
				throw new RuntimeException("xml provided must match all constant fields!");
			}
			
			// PRODUCTION is true only when both QA and DEBUG are false; QA=false with DEBUG=true
			// gives false.
			final Field f = Flags.class.getDeclaredField("PRODUCTION");
			f.setAccessible(true);
			f.set(null, !QA && !DEBUG);
			
			// DEV is forced false unless QA is true, so its loaded value only survives in QA
			// builds.
			if (!QA) {
				final Field f2 = Flags.class.getDeclaredField("DEV");
				f2.setAccessible(true);
				f2.set(null, false);
			}
		} catch (final Exception e) {
			throw new RuntimeException(TAG + ".populateFromXML failed: " + e);
		} finally {
			if (null != ta) {
				ta.recycle();
			}
		}
	}
	private static final String TAG = "Flags";
	
	/*
	 * Flags.
	 */
	
	@REQD private static Boolean DEBUG;
	@REQD private static Boolean DEBUG_ALL_SVS_PINS_SUCCEED;
	@REQD private static Boolean DEBUG_TOKEN_EXPIRED;
    @REQD private static Boolean DEBUG_IGNORE_CACHE;
	@REQD private static Boolean DEBUG_LOG_CACHE_VALUE;
	@REQD private static Boolean DEBUG_RANDOM_HTTP_ERRORS;
	@REQD private static Boolean DEBUG_SLOW_NETWORK;
	@REQD private static Boolean DEBUG_SIMULATE_GOOGLE_PLAY_SERVICES_ERROR;
	@REQD private static Boolean DEBUG_TEST_BACKUP_BANNERS;
    @REQD private static Boolean DEBUG_USE_LEGACY_GI_RSS;
    @REQD private static Boolean DEBUG_LOG_LEAKABLES;
    @REQD private static Boolean DEBUG_LOAD_BANNERS_SLOWLY;
	@REQD private static Boolean DEBUG_ALWAYS_SHOW_TUTORIALS;

    @REQD private static Boolean DEV;
	@REQD private static Boolean QA;
	/**
	 * Not REQD because it is always derived after loading.
	 */
	private static Boolean PRODUCTION;
}
