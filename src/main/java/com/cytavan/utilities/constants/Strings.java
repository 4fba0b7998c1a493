/*
 * Holds environment-specific strings in private static fields that are written by reflection and
 * read through same-named static accessors. populateFromXML writes each field whose name matches
 * an entry in the given string-array resource. It requires the loaded names to equal exactly the
 * set of @REQD fields, then calls populateFromFlags. populateFromFlags copies the DEV, QA or PROD
 * variant of each group into its unsuffixed field according to Flags. Until both steps have run,
 * the accessors return null, the default for a static String field.
 */
package com.cytavan.utilities.constants;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.lang.reflect.Field;
import java.util.HashSet;

/**
 * Environment-dependent string constants, loaded from resources.
 */
public final class Strings {
    /** Tag for logging purposes. */
    private static final String TAG = "Strings";
    private static String APPCENTER_APP_ID;
    @REQD
    private static String APPCENTER_APP_ID_PROD;
    @REQD
    private static String APPCENTER_APP_ID_QA;
    private static String BASE_URI;
    private static String BASE_URI_APPFOG;
    @REQD
    private static String BASE_URI_APPFOG_DEV;
    @REQD
    private static String BASE_URI_APPFOG_PROD;
    @REQD
    private static String BASE_URI_APPFOG_QA;
    private static String BASE_URI_APP_GIFT_CARD;
    @REQD
    private static String BASE_URI_APP_GIFT_CARD_DEV;
    @REQD
    private static String BASE_URI_APP_GIFT_CARD_PROD;
    @REQD
    private static String BASE_URI_APP_GIFT_CARD_QA;
    private static String BASE_URI_APP_PAYMENT;
    @REQD
    private static String BASE_URI_APP_PAYMENT_DEV;
    @REQD
    private static String BASE_URI_APP_PAYMENT_PROD;
    @REQD
    private static String BASE_URI_APP_PAYMENT_QA;
    private static String BASE_URI_CONFIG;
    @REQD
    private static String BASE_URI_CONFIG_DEV;
    @REQD
    private static String BASE_URI_CONFIG_PROD;
    @REQD
    private static String BASE_URI_CONFIG_QA;
    @REQD
    private static String BASE_URI_DEV;
    private static String BASE_URI_LOYALTYCARDS;
    @REQD
    private static String BASE_URI_LOYALTYCARDS_DEV;
    @REQD
    private static String BASE_URI_LOYALTYCARDS_PROD;
    @REQD
    private static String BASE_URI_LOYALTYCARDS_QA;
    private static String BASE_URI_MOBILEBETA;
    @REQD
    private static String BASE_URI_MOBILEBETA_DEV;
    @REQD
    private static String BASE_URI_MOBILEBETA_PROD;
    @REQD
    private static String BASE_URI_MOBILEBETA_QA;
    private static String BASE_URI_PREORDERS;
    @REQD
    private static String BASE_URI_PREORDERS_DEV;
    @REQD
    private static String BASE_URI_PREORDERS_PROD;
    @REQD
    private static String BASE_URI_PREORDERS_QA;
    @REQD
    private static String BASE_URI_PROD;
    private static String BASE_URI_PRODUCT;
    @REQD
    private static String BASE_URI_PRODUCT_DEV;
    @REQD
    private static String BASE_URI_PRODUCT_PROD;
    @REQD
    private static String BASE_URI_PRODUCT_QA;
    @REQD
    private static String BASE_URI_QA;
    private static String BASE_URI_RSS;
    @REQD
    private static String BASE_URI_RSS_DEV;
    @REQD
    private static String BASE_URI_RSS_PROD;
    @REQD
    private static String BASE_URI_RSS_QA;
    private static String DEVELOPER_KEY;
    @REQD
    private static String DEVELOPER_KEY_PROD;
    @REQD
    private static String DEVELOPER_KEY_QA;
    /**
     * Required but with no environment variants, so the loaded value is returned as is and
     * populateFromFlags never touches it.
     */
    @REQD
    private static String NEWRELIC_TOKEN;
    @REQD
    private static String URBAN_AIRSHIP_MESSAGE_RECEIVED_KEY;

    /**
     * Prevents instantiation.
     */
    private Strings() {

    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String APPCENTER_APP_ID() {
        // Returns null if read before the field has been assigned, since static String fields
        // start as null.
        return Strings.APPCENTER_APP_ID;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String BASE_URI() {
        return Strings.BASE_URI;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String BASE_URI_APPFOG() {
        return Strings.BASE_URI_APPFOG;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String BASE_URI_APP_GIFT_CARD() {
        return Strings.BASE_URI_APP_GIFT_CARD;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String BASE_URI_APP_PAYMENT() {
        return Strings.BASE_URI_APP_PAYMENT;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String BASE_URI_CONFIG() {
        return Strings.BASE_URI_CONFIG;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String BASE_URI_LOYALTYCARDS() {
        return Strings.BASE_URI_LOYALTYCARDS;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String BASE_URI_MOBILEBETA() {
        return Strings.BASE_URI_MOBILEBETA;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String BASE_URI_PREORDERS() {
        return Strings.BASE_URI_PREORDERS;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String BASE_URI_PRODUCT() {
        return Strings.BASE_URI_PRODUCT;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String BASE_URI_RSS() {
        return Strings.BASE_URI_RSS;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String DEVELOPER_KEY() {
        return Strings.DEVELOPER_KEY;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String NEWRELIC_TOKEN() {
        return Strings.NEWRELIC_TOKEN;
    }

    /**
     * Accessor for private dynamic constant member
     */
    public static
    String URBAN_AIRSHIP_MESSAGE_RECEIVED_KEY() {
        return Strings.URBAN_AIRSHIP_MESSAGE_RECEIVED_KEY;
    }

    /**
     * Selects the environment-specific values for the dynamic variables based on the flags.
     */
    public static
    void populateFromFlags() throws
                                     NoSuchFieldException,
                                     IllegalAccessException,
                                     IllegalArgumentException {
        // The selection reads the suffixed fields, so they must already be loaded; called on its
        // own, this copies null into every target, and calling it again re-selects from the
        // current flags. DEVELOPER_KEY and APPCENTER_APP_ID have only PROD and QA variants, so any
        // build where Flags.PRODUCTION() is false, DEV included, gets the QA value.
        Field field = Strings.class.getDeclaredField("DEVELOPER_KEY");
        field.setAccessible(true);
        field.set(null, Flags.PRODUCTION() ? DEVELOPER_KEY_PROD : DEVELOPER_KEY_QA);

        // Field names are string literals, so renaming a field means changing the literal too, or
        // getDeclaredField throws NoSuchFieldException when this runs.
        field = Strings.class.getDeclaredField("APPCENTER_APP_ID");
        field.setAccessible(true);
        field.set(null, Flags.PRODUCTION() ? APPCENTER_APP_ID_PROD : APPCENTER_APP_ID_QA);

        // Each URI group below uses the same three-way choice. DEV is tested first, then QA, and
        // PROD is the fallback, so DEV wins when both flags are true and PROD is used when neither
        // is. For example, DEV false and QA true sets BASE_URI to BASE_URI_QA.
        field = Strings.class.getDeclaredField("BASE_URI");
        field.setAccessible(true);

        if (Flags.DEV()) {
            field.set(null, BASE_URI_DEV);
        } else if (Flags.QA()) {
            field.set(null, BASE_URI_QA);
        } else {
            field.set(null, BASE_URI_PROD);
        }

        field = Strings.class.getDeclaredField("BASE_URI_APP_PAYMENT");
        field.setAccessible(true);

        if (Flags.DEV()) {
            field.set(null, BASE_URI_APP_PAYMENT_DEV);
        } else if (Flags.QA()) {
            field.set(null, BASE_URI_APP_PAYMENT_QA);
        } else {
            field.set(null, BASE_URI_APP_PAYMENT_PROD);
        }

        field = Strings.class.getDeclaredField("BASE_URI_MOBILEBETA");
        field.setAccessible(true);

        if (Flags.DEV()) {
            field.set(null, BASE_URI_MOBILEBETA_DEV);
        } else if (Flags.QA()) {
            field.set(null, BASE_URI_MOBILEBETA_QA);
        } else {
            field.set(null, BASE_URI_MOBILEBETA_PROD);
        }

        field = Strings.class.getDeclaredField("BASE_URI_LOYALTYCARDS");
        field.setAccessible(true);

        if (Flags.DEV()) {
            field.set(null, BASE_URI_LOYALTYCARDS_DEV);
        } else if (Flags.QA()) {
            field.set(null, BASE_URI_LOYALTYCARDS_QA);
        } else {
            field.set(null, BASE_URI_LOYALTYCARDS_PROD);
        }

        field = Strings.class.getDeclaredField("BASE_URI_APP_GIFT_CARD");
        field.setAccessible(true);

        if (Flags.DEV()) {
            field.set(null, BASE_URI_APP_GIFT_CARD_DEV);
        } else if (Flags.QA()) {
            field.set(null, BASE_URI_APP_GIFT_CARD_QA);
        } else {
            field.set(null, BASE_URI_APP_GIFT_CARD_PROD);
        }

        field = Strings.class.getDeclaredField("BASE_URI_CONFIG");
        field.setAccessible(true);

        if (Flags.DEV()) {
            field.set(null, BASE_URI_CONFIG_DEV);
        } else if (Flags.QA()) {
            field.set(null, BASE_URI_CONFIG_QA);
        } else {
            field.set(null, BASE_URI_CONFIG_PROD);
        }

        field = Strings.class.getDeclaredField("BASE_URI_PRODUCT");
        field.setAccessible(true);

        if (Flags.DEV()) {
            field.set(null, BASE_URI_PRODUCT_DEV);
        } else if (Flags.QA()) {
            field.set(null, BASE_URI_PRODUCT_QA);
        } else {
            field.set(null, BASE_URI_PRODUCT_PROD);
        }

        field = Strings.class.getDeclaredField("BASE_URI_PREORDERS");
        field.setAccessible(true);

        if (Flags.DEV()) {
            field.set(null, BASE_URI_PREORDERS_DEV);
        } else if (Flags.QA()) {
            field.set(null, BASE_URI_PREORDERS_QA);
        } else {
            field.set(null, BASE_URI_PREORDERS_PROD);
        }

        field = Strings.class.getDeclaredField("BASE_URI_APPFOG");
        field.setAccessible(true);

        if (Flags.DEV()) {
            field.set(null, BASE_URI_APPFOG_DEV);
        } else if (Flags.QA()) {
            field.set(null, BASE_URI_APPFOG_QA);
        } else {
            field.set(null, BASE_URI_APPFOG_PROD);
        }

        field = Strings.class.getDeclaredField("BASE_URI_RSS");
        field.setAccessible(true);

        if (Flags.DEV()) {
            field.set(null, BASE_URI_RSS_DEV);
        } else if (Flags.QA()) {
            field.set(null, BASE_URI_RSS_QA);
        } else {
            field.set(null, BASE_URI_RSS_PROD);
        }
    }

    /**
     * Populates the dynamic variables from the given string array resource, then applies the flags.
     */
    @SuppressWarnings("ConstantConditions")
    static
    void populateFromXML(final int resId, final Resources resources) {
        // Declared outside the try so the finally block can recycle it even when reading fails
        // partway.
        TypedArray array = null;
        try {
            // Names actually loaded. Because this is a set, a name repeated in the array counts
            // once, and its later value overwrites the earlier one.
            final HashSet<String> strings = new HashSet<>();
            final HashSet<String> dynamicStrings = new HashSet<>();

            // Reflectors to get proper field arrays
            final Field[] fields = Strings.class.getDeclaredFields();

            // Build a set of what declared fields must be defined
            for (final Field field : fields) {
                // TAG and the unsuffixed fields lack @REQD, so they are left out of the required
                // set.
                if (field.isAnnotationPresent(REQD.class)) {
                    dynamicStrings.add(field.getName());
                }
            }

            // Get the resource string array
            array = resources.obtainTypedArray(resId);

            for (int ii = 0; ii < array.length(); ++ii) {
                // Each item must be a resource reference; a plain literal yields the default 0,
                // and looking up id 0 throws Resources.NotFoundException.
                final int id = array.getResourceId(ii, 0);
                // The entry name must match a field name exactly, case included; for example, an
                // item pointing at the string resource BASE_URI_QA writes the BASE_URI_QA field.
                final String resourceName = resources.getResourceEntryName(id);
                final String string = resources.getString(id);
                // An entry name with no matching field throws NoSuchFieldException here.
                final Field field = Strings.class.getDeclaredField(resourceName);
                field.setAccessible(true);
                // The target object is null because the field is static.
                field.set(null, string);
                strings.add(resourceName);
            }

            // All string constants are read; ensure all the required constants were provided
            if (strings.equals(dynamicStrings)) {
                // Runs only after every required variant is loaded, since it reads them to fill
                // the unsuffixed fields.
                populateFromFlags();
            } else {
                throw new RuntimeException("xml provided must match all constant fields!");
            }
        } catch (final Exception e) {
            // Every failure, the mismatch above and any NotFoundException included, becomes a
            // RuntimeException whose message holds the original exception's text; the original is
            // not attached as the cause.
            throw new RuntimeException(TAG + ".populateFromXML failed: " + e);
        } finally {
            if (array != null) {
                // A TypedArray must be recycled after use and not touched again; doing it in
                // finally covers the failure paths too.
                array.recycle();
            }
        }
    }
}
