/*
 * Loads locale settings as strings from a resource array by reflection, then derives the Locale, a
 * currency DecimalFormat and the currency symbol from them. The derived fields depend on the
 * loaded strings, so they are computed only after the required-name check passes.
 */
package com.cytavan.utilities.constants;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;

public final class Localize {
	
	private Localize() { }
	public static DecimalFormat CURRENCY_FORMAT() {
		return CURRENCY_FORMAT;
	}
	public static String CURRENCY_SYMBOL() {
		return CURRENCY_SYMBOL;
	}
	public static Locale LOCALE() {
		return LOCALE;
	}
	
	static void populateFromXML(final int xml, final Resources conf) {
		TypedArray ta = null;
		try {
			final HashSet<String> found = new HashSet<String>();
			final HashSet<String> required = new HashSet<String>();
			for (final Field f : Localize.class.getDeclaredFields()) {
				if (f.isAnnotationPresent(REQD.class)) {
					required.add(f.getName());
				}
			}
			ta = conf.obtainTypedArray(xml);
			for (int i = 0; i < ta.length(); ++i) {
				final int refToValue = ta.getResourceId(i, 0);
				final String key = conf.getResourceEntryName(refToValue);
				// Both required fields are Strings, so values are stored as read.
				final String value = conf.getString(refToValue);
				final Field f = Localize.class.getDeclaredField(key);
				f.setAccessible(true);
				f.set(null, value);
				found.add(key);
			}
			if (!found.equals(required)) {
				throw new RuntimeException("xml provided must match all constant fields!");
			}
			
			// LOCALE_CONST must name a public static field of java.util.Locale; "US", for example,
			// resolves to Locale.US.
			final Field locale = Localize.class.getDeclaredField("LOCALE");
			locale.setAccessible(true);
			Object l = Locale.class.getDeclaredField(LOCALE_CONST).get(null);
			locale.set(null, l);
			
			final Field currencyFormat = Localize.class.getDeclaredField("CURRENCY_FORMAT");
			currencyFormat.setAccessible(true);
			// CURRENCY_FORMAT_RAW is a DecimalFormat pattern; an invalid pattern throws and is
			// wrapped below.
			currencyFormat.set(null, new DecimalFormat(CURRENCY_FORMAT_RAW));
			
			final Field currencySymbol = Localize.class.getDeclaredField("CURRENCY_SYMBOL");
			currencySymbol.setAccessible(true);
			// Runs after LOCALE is set because it reads that field; a locale without a country
			// makes Currency.getInstance throw.
			currencySymbol.set(null, Currency.getInstance(LOCALE).getSymbol());

		} catch (final Exception e) {
			throw new RuntimeException(TAG + ".populateFromXML failed: " + e);
		} finally {
			if (null != ta) {
				ta.recycle();
			}
		}
	}
	private static final String TAG = "Localize";
	
	@REQD private static String LOCALE_CONST;
	/**
	 * LOCALE, CURRENCY_FORMAT and CURRENCY_SYMBOL are unannotated because they are computed, not
	 * read.
	 */
	private static Locale LOCALE;
	@REQD private static String CURRENCY_FORMAT_RAW;
	private static DecimalFormat CURRENCY_FORMAT;
	private static String CURRENCY_SYMBOL;
}
