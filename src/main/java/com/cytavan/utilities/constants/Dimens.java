/*
 * Reads pixel dimensions from a resource array into private static fields by matching each
 * resource entry name to a field name with reflection. Loading fails unless the names found equal
 * exactly the set of fields marked REQD.
 */
package com.cytavan.utilities.constants;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.lang.reflect.Field;
import java.util.HashSet;

public final class Dimens {
	
	private Dimens() { }
	private static final String TAG = "Dimens";
	
	/**
	 * Each entry of the array is a resource reference whose entry name must equal a declared field
	 * name, or getDeclaredField throws.
	 */
	static void populateFromXML(final int xml, final Resources conf) {
		TypedArray ta = null;
		try {
			final HashSet<String> found = new HashSet<String>();
			final HashSet<String> required = new HashSet<String>();
			for (final Field f : Dimens.class.getDeclaredFields()) {
				if (f.isAnnotationPresent(REQD.class)) {
					required.add(f.getName());
				}
			}
			ta = conf.obtainTypedArray(xml);
			for (int i = 0; i < ta.length(); ++i) {
				final int refToValue = ta.getResourceId(i, 0);
				final String key = conf.getResourceEntryName(refToValue);
				// Resolves the dimension into whole pixels for the current display metrics.
				final int dimens = conf.getDimensionPixelSize(refToValue);
				final Field f = Dimens.class.getDeclaredField(key);
				f.setAccessible(true);
				f.set(null, dimens);
				found.add(key);
			}
			// A missing required name or an extra name both make the sets unequal and abort
			// loading.
			if (!found.equals(required)) {
				throw new RuntimeException("xml provided must match all constant fields!");
			}
		} catch (final Exception e) {
			// Any failure, including the mismatch just above, is rethrown with only its text.
			throw new RuntimeException(TAG + ".populateFromXML failed: " + e);
		} finally {
			if (null != ta) {
				ta.recycle();
			}
		}
	}
	
	/*
	 * Dimens.
	 */
	@REQD private static Integer STANDARD_VERTICAL_INCREMENT;
	/**
	 * Unboxes the field, so calling this before populateFromXML throws NullPointerException.
	 */
	public static int standardVerticalIncrement() {
		return STANDARD_VERTICAL_INCREMENT;
	}
}
