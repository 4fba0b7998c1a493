/*
 * Small static string helpers, one to capitalize a word and one to check text against a regex,
 * where missing input counts as valid.
 */
package com.cytavan.utilities.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class UiUtil {
  private UiUtil() {
    throw new IllegalStateException("Utility class");
  }

  public static String capitalizeFirstLetter(String s) {
    //This checks for strings with only white spaces
    if (TextUtils.isEmpty(s.trim())) {
      return s;
    } else {
      // Lowercases everything after the first character, so "hELLO" becomes "Hello".
      return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }
  }

  public static boolean isValidText(final String regex, final String text) {
    // An empty regex, the literal "null" in any case, or empty text all pass. Otherwise the whole
    // text must match.
    if ((regex.length() > 0) && (!regex.equalsIgnoreCase("null")) && (text.length() > 0)) {
      return Pattern.matches(regex, text);
    }
    else {
      return true;
    }

  }

}
