/*
 * Loads long-valued constants from a resource array by reflection, parsing each string value into
 * the field named by its entry. The set of names read must equal the fields marked REQD, and one
 * unannotated field keeps a built-in default.
 */
package com.cytavan.utilities.constants;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.lang.reflect.Field;
import java.util.HashSet;

public final class Longs {
	
	private Longs() { }
	
	/**
	 * Unboxes the field, so it throws NullPointerException before populateFromXML has run.
	 */
	public static long MAX_BLOCKING_WAIT_TIME_MS() {
		return MAX_BLOCKING_WAIT_TIME_MS;
	}

	public static long SERIALIZATION_MODEL_VERSION_NUMBER() {
		return SERIALIZATION_MODEL_VERSION_NUMBER;
	}
	
	static void populateFromXML(final int xml, final Resources conf) {
		TypedArray ta = null;
		try {
			final HashSet<String> found = new HashSet<String>();
			final HashSet<String> required = new HashSet<String>();
			for (final Field f : Longs.class.getDeclaredFields()) {
				if (f.isAnnotationPresent(REQD.class)) {
					required.add(f.getName());
				}
			}
			ta = conf.obtainTypedArray(xml);
			for (int i = 0; i < ta.length(); ++i) {
				final int refToValue = ta.getResourceId(i, 0);
				final String key = conf.getResourceEntryName(refToValue);
				// Values are stored as strings and parsed, so "5000" becomes 5000L and non-numeric
				// text throws NumberFormatException, rethrown below.
				final String value = conf.getString(refToValue);
				final Field f = Longs.class.getDeclaredField(key);
				f.setAccessible(true);
				f.set(null, Long.parseLong(value));
				found.add(key);
			}
			if (!found.equals(required)) {
				throw new RuntimeException("xml provided must match all constant fields!");
			}
		} catch (final Exception e) {
			throw new RuntimeException(TAG + ".populateFromXML failed: " + e);
		} finally {
			if (null != ta) {
				ta.recycle();
			}
		}
	}
	
	private static final String TAG = "Longs";
	
	@REQD private static Long MAX_BLOCKING_WAIT_TIME_MS;
	/**
	 * Not REQD, so it keeps 3 unless set; an entry naming it would still be assigned but would add
	 * an unrequired name and fail the check.
	 */
	private static Long SERIALIZATION_MODEL_VERSION_NUMBER = 3L;
}
