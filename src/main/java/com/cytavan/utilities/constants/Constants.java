/*
 * Loads every constant class from resource arrays in one call, which must happen before any of
 * their getters are used.
 */
package com.cytavan.utilities.constants;

import android.content.res.Resources;

import com.cytavan.utilities.R;

public final class Constants {

    private Constants() {
    }

    public static void init(final Resources conf) {
        // Rejects null before any class is populated, so no class is left half-loaded.
        if (null == conf) {
            throw new IllegalArgumentException("Main.init requires non-null Resources.");
        }
        // Both arrays feed one required-field check, so each flag may sit in either array but
        // together they must cover all.
        Flags.populateFromXML(new int[]{R.array.build_flags, R.array.testing_flags}, conf);
        Strings.populateFromXML(R.array.all_consts, conf);
        Longs.populateFromXML(R.array.all_longs, conf);
        Localize.populateFromXML(R.array.all_localize, conf);
        Dimens.populateFromXML(R.array.all_dimens, conf);
    }
}
