package com.cytavan.utilities.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cytavan.powerup.secure.SecureFPCredentials;
import com.cytavan.utilities.constants.Localize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Provides a simple wrapper for shared preferences.
 */
@SuppressWarnings({"TypeMayBeWeakened"})
public class SharedPrefUtil {
    private static final String TAG = "SharedPrefUtil";

    // region Files
    /**
     * Holds the trade detail tutorial flags.
     */
    public static final String FILE_TRADEDETAILFRAGMENT = "TradeDetailFragment";

    // These strings are on-disk file names. Renaming one leaves data stored under the old name
    // unread.
    public static final String FILE_DRAWERFRAGMENT = "DrawerFragment";

    public static final String FILE_BANNERMANAGER = "BannerManager";

    public static final String FILE_CONFIGMANAGER = "Validation";

    public static final String FILE_VALIDATION = "ConfigManager";

    private static final String FILE_APP = "App";

    public static final String FILE_MAINACTIVITY = "MainActivity";

    public static final String FILE_PROFILE = "Profile";

    public static final String FILE_SHOPFRAGMENT = "ShopFragment";

    private static final String FILE_MESSAGE_CATEGORY_OPTINS = "FILE_MESSAGE_CATEGORY_OPTINS";

    public static final String FILE_AUTOFILL = "Autofill";

    /**
     * File to hold the values used for omniture tracking.
     */
    private static final String FILE_OMNITURE_TRACKING = "File_Omniture_Tracking";
    private static final String FILE_DEFAULT_PUSH = "FILE_DEFAULT_PUSH";

    /**
     * File to hold trade store credits for various profiles.
     */
    private static final String FILE_STORECREDIT = "storecredit";

    /**
     * File to hold the hidden state.
     */
    private static final String FILE_HIDDEN_STATE = "HiddenState";


    /**
     * File to hold the trade credit values (PIN, SVS number, card number).
     */
    private static final String FILE_TRADECREDITPROFILE = "TRADECREDITPROFILE";

    /**
     * File to hold the First Run value.
     */
    private static final String FILE_FIRSTRUN = "firstrun_file";

    /**
     * File to hold the enroll event dispatched flag.
     */
    private static final String FILE_ENROLLEVENTDISPATCHED = "enrolleventdispatched";

    private static final String FILE_INSTALLATIONID = "installationid";

    // Holds the home, unique and trade tutorial flags. clearTutorialsPrefs empties it.
    public static final String FILE_TUTORIALS_SHARED_PREFS = "TUTORIALS_SHARED_PREFS";

    /**
     * This holds whether the app was updated.
     */
    private static final String FILE_APP_UPDATE = "app_update";

    /**
     * File Name to hold the BOPS store selected flag
     */
    private static final String FILE_BOPS_TITLE = "is_bops_store_title";

    /**
     * File Name to check if the App Need to Show FingerPrint dialog
     */
    private static final String FILE_ENABLE_FINGERPRINT_DIALOG = "enable_fingerprint_dialog";

    /**
     * File Name to store the boolean value to enable Device finger print scan
     */
    private static final String FILE_ENABLE_FINGERPRINT = "enable_fingerprint";

    /**
     * File Name to store the boolean of enabling or disabling fingerprint update
     */
    private static final String FILE_ENABLE_FINGERPRINT_UPDATE = "enable_fingerprint_update";

    /**
     * File Name to store credentials
     */
    private static final String FILE_LOGIN_CREDENTIALS = "login_credentials";

    /**
     * File Name to store user Purchase order Id
     */
    private static final String FILE_USER_PO = "user_po";

    /**
     * File Name to store user Time to Background
     */
    private static final String FILE_USER_TIME_MOVED_TO_BACKGROUND  = "user_time_moved_to_background";

    /**
     * File Name to Store previous User Email Id.
     */
    private static final String FILE_PREVIOUS_USER_EMAIL_ID = "email_id";

    /**
     * File Name to Store previous Event.
     */
    private static final String FILE_PREVIOUS_EVENT = "previous_event_key";

    /**
     * File Name to store Event Buffer data
     */
    private static final String FILE_EVENT_BUFFER_STORAGE = "ANALYTICS_EVENT_BUFFER";
    // endregion

    // region Keys
    private static final String UNIQUE_ID = "unique_id";

    // Shares FILE_OMNITURE_TRACKING with UNIQUE_ID.
    private static final String UNIQUE_SEARCH = "Unique_search";

    // region TradeDetailFragment
    /**
     * The key to check the Show Tutorials condition.
     */
    private static final String TRADEDETAILFRAGMENT_PREF_SHOW_GAMES_TUT_CONDITION = "SHOW_TUTORIAL_CONDITION";

    // Unset reads as true, so the games tutorial shows until it is turned off.
    private static final String TRADEDETAILFRAGMENT_PREF_SHOW_GAMES_TUT = "SHOW_GAMES_TUT";
    // endregion

    // region DrawerFragment
    private static final String DRAWERFRAGMENT_PREF_TOP_SECTION_TAG = "TOP_SECTION:";
    // endregion

    // region BannerManager
    private static final String BANNERMANAGER_PREF_HOME_BANNER = "sHomeBanners";
    // endregion

    // region ConfigManager
    private static final String CONFIGMANAGER_PREF_CONFIG = "sConfig";
    private static final String EMAIL_REGEX =  "email_regex";
    // endregion

    // region App
    private static final String APP_APP_VERSION = "APP_VERSION";
    // endregion

    // region MainActivity

    private static final String MAINACTIVITY_PREF_PUSH_OPT_IN_SHOWN = "PUSH_OPT_IN_SHOWN";
    // Stored in FILE_DEFAULT_PUSH, not in the MainActivity file.
    private static final String PUSH_NOTIFICATION_ON = "PUSH_NOTIFICATION_ON";
    /**
     * The key to check the Show Tutorials condition.
     */
    private static final String MAINACTIVITY_PREF_SHOW_TUTORIALS = "SHOW_TUTORIALS";
    // endregion

    /**
     * The key defining if the app was updated for the current app version.
     */
    private static final String IS_APP_UPDATED = "is_app_updated";

    // region Tutorials
    /**
     * Keys used as unique identifiers to tutorials.
     */
    private static final String TUTORIAL_PREF_HOME_TUTORIAL_SHOWN = "TUT_SHOWN:TutorialHomeDialogFragment";
    // TUTORIAL_PREF_HOME_TUTORIAL_SHOWN is this prefix plus a fixed id, so it shares a key space
    // with the unique tutorial flags.
    private static final String TUTORIAL_PREF_UNIQUE_TUTORIAL_PREFIX = "TUT_SHOWN:";

    /**
     * The key to check the Show Tutorials condition.
     */
    private static final String TUTORIAL_PREF_SHOW_TUTORIAL = "SHOW_TUTORIAL";
    // endregion

    // region Profile
    private static final String PROFILE_PREF_AVATAR_KEY = "Profile.avatar";
    // Per-profile keys are written as profile id + "." + key, for example "p1.Profile.platforms",
    // all inside FILE_PROFILE.
    private static final String PROFILE_PREF_PRIMARYPLATFORM = "Profile.primary_platform";
    private static final String PROFILE_PREF_PLATFORMS = "Profile.platforms";
    private static final String PROFILE_PREF_HOMESTORE = "Profile.homestore";
    // Also serves as the "missing" marker. getProfileAvatar treats this stored value as absent and
    // then looks in the legacy layout.
    private static final String DEFAULT_PROFILE_AVATAR_DEFAULT_KEY = "avatar_default";
    private static final String IS_REAUTHORIZED_FOR_FINGERPRINT_UPDATE = "is_reauthorized_for_fingerprint_update";
    // These keys carry no profile prefix, so FILE_PROFILE holds one value for the device, shared
    // across profiles.
    private static final String RENEWAL_EXPIRATION_DATE = "renewal_expiration_date";
    private static final String IS_RENEWAL_ITEM_PURCHASED = "is_renewal_item_purchased";
    private static final String IS_SIGNED_OUT = "is_signed_out";
    // endregion

    // region ShopFragment
    private static final String SHOPFRAGMENT_SAVED_SEARCHES = "CATEGORIES";
    // endregion

    // region Currency
    private static final String STORECREDIT_VALUE = "storecredit_value";
    // endregion

    /**
     * The key for the trade shared pref.
     */
    private static final String TRADE_CREDIT_PIN = "TRADE_CREDIT_PIN";
    // Trade keys are prefixed with the openId, for example "u1.TRADE_CREDIT_PIN".
    private static final String TRADE_CREDIT_SVS_NUMBER = "TRADE_CREDIT_SVS_NUMBER";

    /**
     * The key for the trade shared pref.
     */
    private static final String LOYALTY_CARD_NUMBER = "LOYALTY_CARD_NUMBER";

    /**
     * The key for the hidden state shared pref.
     */
    private static final String IS_HIDDEN = "is_hidden";

    /**
     * The key for storing the first run value
     */
    private static final String FIRSTRUN_ID = "firstrun";

    private static final String ENROLLEVENTDISPATCHED_ID = "enroll_event_dispatched";

    private static final String INSTALLATIONID_ID = "installation_id";

    /**
     * The key for the selected store
     */
    private static final String SELECTED_STORE = "selected_Store";

    /**
     * The key for the selected store item
     */
    private static final String SELECTED_STORE_ITEM = "selected_Store_item";

    /**
     * The key to check whether a BOPS store is selected
     */
    private static final String IS_SELECTED_BOPS_STORE = "is_selected_bops_store";

    // IS_FINGERPRINT_ENABLED, IS_MANUAL_LOGIN_ENABLED and IS_LOGIN_WITH_ANOTHER_CREDENTIAL share
    // FILE_ENABLE_FINGERPRINT. IS_DIALOG_SHOWN lives in its own file.
    private static final String IS_FINGERPRINT_ENABLED = "is_fingerprint_enabled";
    private static final String IS_DIALOG_SHOWN = "is_dialog_shown";
    private static final String IS_MANUAL_LOGIN_ENABLED = "is_manual_login_enabled";

    private static final String AUTOFILL_EMAILS = "emails";

    /**
     * This Key will tell us that manually user has logged in or not
     */
    private static final String IS_LOGIN_WITH_ANOTHER_CREDENTIAL = "is_login_with_another_credential";

    // These two serve as file names, not keys, and the clear methods empty them whole.
    private static final String PDP_SELECTED_STORE_ITEM = "pdp_selected_store_item";
    private static final String PDP_SELECTED_STORE = "pdp_selected_store";
    private static final String PURCHASE_ORDER_ID = "purchase_order_id";

    private static final String USER_TIME_BACKGROUND = "user_time_background";

    // Same string as FILE_PREVIOUS_USER_EMAIL_ID. It is used as a key both there and in
    // FILE_LOGIN_CREDENTIALS.
    private static final String PREVIOUS_USER_EMAIL_ID = "email_id";

    /**
     * This keys are used for Secure Fingerprint credentials
     */
    private static final String FPCREDENTIAL_ONE = "fpCredential";
    // The FPCREDENTIAL keys name the stored halves, and the ALIAS keys go to SecureFPCredentials.
    // Half one pairs with ALIAS_CREDENTIAL_ONE and half two with ALIAS_CREDENTIAL_TWO, for both
    // write and read.
    private static final String FPCREDENTIAL_TWO = "fpCredential_next";
    private static final String ALIAS_CREDENTIAL_ONE = "fpCredential_one";
    private static final String ALIAS_CREDENTIAL_TWO = "fpCredential_two";

    /**
     * Keys for Previous Event and Value
     */
    private static final String PREVIOUS_EVENT_KEY = "previous_event_key";
    // Only PREVIOUS_EVENT_VALUE is read and written inside FILE_PREVIOUS_EVENT.
    private static final String PREVIOUS_EVENT_VALUE = "previous_event_value";

    /**
     * Keys for Event Buffer storage
     */
    private static final String EVENT_BUFFER_STORAGE_ID = "ANALYTICS_EVENT_BUFFER_STORAGE_ID";

    /**
     * Keys for Updated User Status Having Expired.
     */
    private static final String USER_EMAIL_ID_HAVING_EXPIRED_STATUS = "user_email_id_having_expired_status";

    /**
     * Keys for IS_AVAILABLE
     */
    private static final String IS_AVAILABLE_NEW_KEY = "newkey";
    // Both IS_AVAILABLE constants serve as file names in the clear methods, not as keys.
    private static final String IS_AVAILABLE_PREOWNED_KEY = "preownedkey";

    // endregion

    private static final HashMap<String, SharedPreferences> _prefsMap = new HashMap<>();

    private static String baseURL;
    private static String headerCluster;

    private SharedPrefUtil() {
        // Throwing from the private constructor keeps the class from being instantiated, even
        // through reflection.
        throw new StackOverflowError();
    }

    @SuppressWarnings("NullableProblems")
    private static SharedPreferences getSharedPrefs(final Context context, final String file) {
        // The cache is keyed by file name alone, so the first Context passed for a file decides
        // which SharedPreferences every later caller gets, until clearSharedPrefsCache runs. The
        // lock stops two threads from both missing and then storing separate instances for the
        // same file.
        synchronized (_prefsMap) {
            SharedPreferences prefs = _prefsMap.get(file);
            if (prefs == null) {
                // The on-disk name is the package name, a dot, then the file, so FILE_PROFILE
                // becomes "<package>.Profile".
                prefs = context.getSharedPreferences(context.getPackageName() + "." + file, Context.MODE_PRIVATE);
                _prefsMap.put(file, prefs);
            }
            return prefs;
        }
    }

    /**
     * Clears all the tutorial shared preferences for the specified context.
     */
    public static void clearAllTutorialPrefs(final Context ctx) {
        if (isContextNull(ctx)) return;
        // Clears the tutorials, trade detail and drawer files. MAINACTIVITY_PREF_SHOW_TUTORIALS
        // lives in FILE_MAINACTIVITY and survives, so the global tutorial switch keeps its value.
        clearTutorialsPrefs(ctx);
        getSharedPrefs(ctx, FILE_TRADEDETAILFRAGMENT)
                .edit()
                .clear()
                .apply();
        getSharedPrefs(ctx, FILE_DRAWERFRAGMENT)
                .edit()
                .clear()
                .apply();
    }

    /**
     * Add email address to autofill in LoginActivity.
     *
     * @param ctx   the Android's Context for {@link android.content.SharedPreferences}.
     * @param email the email address string to add.
     */
    public static void addAutofillEmail(final Context ctx, final String email) {
        if (isContextNull(ctx)) return;
        Set<String> emails = new HashSet<>(getAutofillEmails(ctx));
        emails.add(email);
        // apply() updates the in-memory copy at once and writes the file in the background, so a
        // read right after sees the new set.
        getSharedPrefs(ctx, FILE_AUTOFILL).edit().putStringSet(AUTOFILL_EMAILS, emails).apply();
    }

    /**
     * Stores the login email.
     *
     * @param ctx   the Android's Context.
     * @param email the email to store.
     */
    public static void addLoginEmailId(final Context ctx, final String email) {
        if (isContextNull(ctx)) return;
        // Written to FILE_LOGIN_CREDENTIALS. addPreviousUserEmailId uses the same key string in a
        // different file, so the two values are independent.
        getSharedPrefs(ctx, FILE_LOGIN_CREDENTIALS).edit().putString(PREVIOUS_USER_EMAIL_ID, email).apply();
    }

    /**
     * Stores the previous user's email.
     *
     * @param ctx   the Android's Context.
     * @param email the email to store.
     */
    public static void addPreviousUserEmailId(final Context ctx, final String email) {
        if (isContextNull(ctx)) return;
        // Written to FILE_PREVIOUS_USER_EMAIL_ID, independent of the login email stored under the
        // same key in FILE_LOGIN_CREDENTIALS.
        getSharedPrefs(ctx, FILE_PREVIOUS_USER_EMAIL_ID).edit().putString(PREVIOUS_USER_EMAIL_ID, email).apply();
    }

    /**
     * Clears the stored new availability preferences.
     *
     * @param ctx the Android's Context.
     */
    public static void clearNewAvailability(final Context ctx) {
        if (isContextNull(ctx)) return;
        // IS_AVAILABLE_NEW_KEY names a file here, not a key, so clear() empties that whole file.
        getSharedPrefs(ctx, IS_AVAILABLE_NEW_KEY).edit().clear().apply();
    }

    /**
     * Clears the stored preowned availability preferences.
     *
     * @param ctx the Android's Context.
     */
    public static void clearPreOwnedAvailability(final Context ctx) {
        if (isContextNull(ctx)) return;
        // IS_AVAILABLE_PREOWNED_KEY names a file here, not a key, so clear() empties that whole
        // file.
        getSharedPrefs(ctx, IS_AVAILABLE_PREOWNED_KEY).edit().clear().apply();
    }

    public static void clearPreviousEvent(final Context ctx) {
        if (isContextNull(ctx)) return;
        // Empties the whole previous-event file, so getPreviousEvent then returns "".
        getSharedPrefs(ctx, FILE_PREVIOUS_EVENT).edit().clear().apply();
    }

    /**
     * Clear stored Selected Items for BOPS.
     *
     * @param ctx the Android's Context.
     */
    public static void clearSelectedItem(final Context ctx) {
        if (isContextNull(ctx)) return;
        // PDP_SELECTED_STORE_ITEM serves as a file name here, so clear() empties that whole file.
        getSharedPrefs(ctx, PDP_SELECTED_STORE_ITEM)
                .edit()
                .clear()
                .apply();
    }

    /**
     * Clear stored Selected BOPS Store.
     *
     * @param ctx the Android's Context.
     */
    public static void clearSelectedStore(final Context ctx) {
        if (isContextNull(ctx)) return;
        // The BOPS flag lives in FILE_BOPS_TITLE and is reset here, separately from the store
        // file.
        setIsBopsSelectedStore(ctx, false);
        // PDP_SELECTED_STORE serves as a file name here, so clear() empties that whole file.
        getSharedPrefs(ctx, PDP_SELECTED_STORE)
                .edit()
                .clear()
                .apply();
    }

    /**
     * Clear the sharedPreferences cache, force them to be re-cached from the file.
     */
    public static void clearSharedPrefsCache() {
        synchronized (_prefsMap) {
            // Later calls fetch fresh instances from the Context. Edits already applied through
            // the old instances are not undone.
            _prefsMap.clear();
        }
    }

    /**
     * Clears all the trade credit card shared preferences for the specified context.
     */
    public static void clearTradeCreditPrefs(final Context ctx) {
        if (isContextNull(ctx)) return;
        // Wipes the PIN, SVS number and card number of every profile, since all of them share this
        // file.
        getSharedPrefs(ctx, FILE_TRADECREDITPROFILE).edit().clear().apply();
    }

    /**
     * Clears all the tutorial shared preferences for the specified context.
     */
    public static void clearTutorialsPrefs(final Context ctx) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_TUTORIALS_SHARED_PREFS).edit().clear().apply();
    }

    public static void clearUserTimeBackground(final Context ctx) {
        if (isContextNull(ctx)) return;
        // After clearing, getUserTimeBackground returns Long.MIN_VALUE.
        getSharedPrefs(ctx, FILE_USER_TIME_MOVED_TO_BACKGROUND).edit().clear().apply();
    }

    /**
     * Returns the stored analytics event buffer.
     *
     * @param ctx the Android's Context for {@link android.content.SharedPreferences}.
     * @return the buffer, or null if none is stored
     */
    public static String getAnalyticsBuffer(final Context ctx) {
        if (isContextNull(ctx)) return null;
        // Null when nothing is stored or the context is null. storeAnalyticsBuffer replaces the
        // whole string at once.
        return getSharedPrefs(ctx, FILE_EVENT_BUFFER_STORAGE).getString(EVENT_BUFFER_STORAGE_ID, null);
    }

    /**
     * This method checks if the app is updated recently or not
     *
     * @param ctx the Android's Context for {@link SharedPreferences}
     * @return the boolean indicating app updated or not
     */
    public static boolean getAppUpdated(final Context ctx) {
        if (isContextNull(ctx)) return false;
        return getSharedPrefs(ctx, FILE_APP_UPDATE).getBoolean(IS_APP_UPDATED, false);
    }

    /**
     * Returns the stored app version.
     *
     * @param ctx app context {@link SharedPreferences}
     * @return the version, or -1 if none is stored
     */
    public static int getAppVersion(final Context ctx) {
        if (isContextNull(ctx)) return -1;
        // -1 covers both "none stored" and a null context.
        return getSharedPrefs(ctx, FILE_APP).getInt(APP_APP_VERSION, -1);
    }

    /**Return a set of email addresses used to autofill in LoginActivity.
     *
     * @param ctx the Android's Context for {@link android.content.SharedPreferences}.
     */
    public static Set<String> getAutofillEmails(final Context ctx) {
        if (isContextNull(ctx)) return new HashSet<>();
        // With nothing stored, each call returns a new empty set.
        return getSharedPrefs(ctx, FILE_AUTOFILL).getStringSet(AUTOFILL_EMAILS, new HashSet<String>());
    }

    /**
     * Gets the base URL held in memory, or an empty string if none is set.
     */
    public static String getBaseURL(final Context ctx){

        // Returns "" until setBaseURL has run in this process.
        return baseURL != null ? baseURL : "";
    }

    /**
     * Gets the loyalty card number for the given profile.
     *
     * @param ctx the Android's Context.
     *
     * @return the string value if exists/set; null otherwise
     */
    public static String getCardNumber(final Context ctx, final String openId) {
        if (isContextNull(ctx)) return null;
        // An empty openId is rejected too, despite the message. The null-context check runs first,
        // so a bad openId with a null context returns null instead of throwing.
        if (openId == null || openId.length() == 0) {
            throw new IllegalArgumentException("openID cannot be null.");
        }
        // The key is openId + ".LOYALTY_CARD_NUMBER", for example "u1.LOYALTY_CARD_NUMBER". Every
        // profile's card number sits in this one file.
        return getSharedPrefs(ctx, FILE_TRADECREDITPROFILE).getString(openId + "." + LOYALTY_CARD_NUMBER, null);
    }

    /**
     * Retrieves the config data from shared prefs as XML.
     *
     * @return the config as XML
     */
    public static String getConfig(final Context ctx) {
        if (isContextNull(ctx)) return null;
        return getSharedPrefs(ctx, FILE_CONFIGMANAGER).getString(CONFIGMANAGER_PREF_CONFIG, null);
    }

    /**
     * Retrieves the matching string for Email.
     *
     * @return the String Value for email matching condition
     */
    public static String getEmailRegex(final Context ctx) {
        if (isContextNull(ctx)) return "";
        return getSharedPrefs(ctx, FILE_VALIDATION).getString(EMAIL_REGEX, "");
    }

    /**
     * Checks whether the enable fingerprint dialog was already shown.
     *
     * @param ctx app context.
     */
    public static boolean getEnableFingerprintDialogShown(final Context ctx) {
        // A null context reads as false, as in the other boolean getters built on !isContextNull.
        // getFirstRun and getShowTutorials read true instead.
        return !(isContextNull(ctx)) && getSharedPrefs(ctx, FILE_ENABLE_FINGERPRINT_DIALOG)
                .getBoolean(IS_DIALOG_SHOWN, false);
    }

    public static boolean getEnrollEventDispatched(final Context ctx) {
        if (isContextNull(ctx)) return false;
        return getSharedPrefs(ctx, FILE_ENROLLEVENTDISPATCHED).getBoolean(ENROLLEVENTDISPATCHED_ID, false);
    }

    /**
     * Retrieves and decrypts the stored fingerprint credential.
     *
     * @return String credential
     */
    public static String getFPCredential(final Context ctx) {
        if (isContextNull(ctx)) return "";

        final String encryptedTextOne = getSharedPrefs(ctx, FILE_LOGIN_CREDENTIALS).getString(FPCREDENTIAL_ONE, "");
        final String encryptedTextTwo = getSharedPrefs(ctx, FILE_LOGIN_CREDENTIALS).getString(FPCREDENTIAL_TWO, "");

        // Both halves must be present. If either is empty the result is "", never half a
        // credential.
        if(!TextUtils.isEmpty(encryptedTextOne) && !TextUtils.isEmpty(encryptedTextTwo)) {
            SecureFPCredentials secureFPCredentials = SecureFPCredentials.getInstance(ctx);
            // init() runs before any decrypt call. setFPCredential keeps the same order before
            // encrypting.
            secureFPCredentials.init();

            String one = secureFPCredentials.decryptString(encryptedTextOne, ALIAS_CREDENTIAL_ONE);
            String two = secureFPCredentials.decryptString(encryptedTextTwo, ALIAS_CREDENTIAL_TWO);

            // Joining one then two restores the split made in setFPCredential. Swapping the
            // aliases or the order would scramble the result.
            String text = one + two;
            return text;
        }
        return "";
    }

    /**
     * The key to check Fingerprint is enable and likely to be enrolled
     *
     * @param ctx the Android's Context.
     * @return A boolean value for this condition.
     */
    public static boolean getFingerprintEnabled(final Context ctx) {
        return !(isContextNull(ctx)) && getSharedPrefs(ctx, FILE_ENABLE_FINGERPRINT)
                .getBoolean(IS_FINGERPRINT_ENABLED, false);
    }

    /**
     * Gets the first run.
     *
     * @param ctx app context
     *
     * @return true if this is the first run, or if the context is null
     */
    public static boolean getFirstRun(final Context ctx) {
        // Unset defaults to true, so a fresh install reads as first run. A null context also reads
        // as first run.
        return isContextNull(ctx) || getSharedPrefs(ctx, FILE_FIRSTRUN).getBoolean(FIRSTRUN_ID, true);
    }

    /** Return the header cluster held in memory.
     */
    public static String getHeaderCluster() {
        // Null until setHeaderCluster runs in this process, unlike getBaseURL, which returns "".
        return headerCluster;
    }

    /**
     * Gets the is hidden state.
     *
     * @param ctx the Android's Context.
     *
     * @return the stored value; true if not set
     */
    public static boolean getHiddenState(final Context ctx) {
        return getSharedPrefs(ctx, FILE_HIDDEN_STATE).getBoolean(IS_HIDDEN, true);
    }

    /**
     * Gets the banners JSON as a string from shared prefs.
     *
     * @return the string
     */
    public static String getHomeBanners(final Context ctx) {
        if (isContextNull(ctx)) return null;
        return getSharedPrefs(ctx, FILE_BANNERMANAGER).getString(BANNERMANAGER_PREF_HOME_BANNER, null);
    }

    /**
     * Check if the home tutorial was already shown.
     *
     * @param ctx the Android's Context for {@link SharedPreferences}
     *
     * @return true if alrdy shown; false otherwise
     */
    public static boolean getHomeTutorialShown(final Context ctx) {
        // Starts as true so that, with tutorials switched off, the home tutorial counts as already
        // shown.
        boolean retVal = true;
        // A null context reads as not shown, even though getShowTutorials would read true for it.
        if (isContextNull(ctx)) return false;
        if (getShowTutorials(ctx)) {
            retVal = getSharedPrefs(ctx, FILE_TUTORIALS_SHARED_PREFS).getBoolean(TUTORIAL_PREF_HOME_TUTORIAL_SHOWN, false);
        }
        return retVal;
    }

    /**
     * Retrieve stored installation ID value
     *
     * @param ctx app context {@link SharedPreferences}
     *
     * @return the Installation ID value
     */
    public static String getInstallationId(final Context ctx) {
        if (isContextNull(ctx)) return null;
        return getSharedPrefs(ctx, FILE_INSTALLATIONID).getString(INSTALLATIONID_ID, null);
    }

    /**
     * Checks whether a BOPS store is selected.
     *
     * @param ctx app context {@link SharedPreferences}
     */
    public static boolean getIsBopsSelected(final Context ctx) {
        if(isContextNull(ctx)) return false;
        return getSharedPrefs(ctx, FILE_BOPS_TITLE).getBoolean(IS_SELECTED_BOPS_STORE, false);
    }

    /**
     * Checks whether a renewal item has been purchased.
     *
     * @return true if purchased
     */
    public static boolean getIsRenewalItemPurchased(final Context ctx) {
        return !(isContextNull(ctx)) && getSharedPrefs(ctx, FILE_PROFILE).getBoolean(IS_RENEWAL_ITEM_PURCHASED, false);
    }

    /**
     * Checks whether the user logged in with another credential.
     *
     * @param ctx app context {@link SharedPreferences}
     */
    public static boolean getLoggedInWithAnotherCredential(final Context ctx) {
        return !(isContextNull(ctx)) && getSharedPrefs(ctx, FILE_ENABLE_FINGERPRINT)
                .getBoolean(IS_LOGIN_WITH_ANOTHER_CREDENTIAL, false);
    }

    /**
     * Returns the stored login email.
     *
     * @param ctx app context.
     */
    public static String getLoginEmailId(final Context ctx) {
        if (isContextNull(ctx)) return "";
        return getSharedPrefs(ctx, FILE_LOGIN_CREDENTIALS).getString(PREVIOUS_USER_EMAIL_ID, "");
    }

    /**
     * This Method on the basis of fingerprint manually enabled or not .
     *
     * @param ctx app context {@link SharedPreferences}
     */
    public static boolean getManualLoginEnabled(final Context ctx) {
        return !(isContextNull(ctx)) && getSharedPrefs(ctx, FILE_ENABLE_FINGERPRINT)
                .getBoolean(IS_MANUAL_LOGIN_ENABLED, false);
    }

    public static boolean getMessageCategoryOptedIn(final Context ctx, final String messageCategory) {

        // A null, empty or whitespace-only category, or a null context, reads as not opted in.
        boolean retVal = false;

        if (messageCategory != null) {
            // Lower-cased with Localize.LOCALE() and trimmed, so " Deals " and "deals" share one
            // key. setMessageCategoryOptedIn must normalize the same way.
            final String category = messageCategory.toLowerCase(Localize.LOCALE()).trim();
            if (!category.isEmpty() && !(isContextNull(ctx))) {
                //stored message categories default to Opted In == true
                retVal = getSharedPrefs(ctx, FILE_MESSAGE_CATEGORY_OPTINS).getBoolean(category, true);
            }
        }

        return retVal;
    }

    public static String getPreviousEvent(final Context ctx) {
        if(isContextNull(ctx)) return "";
        return getSharedPrefs(ctx, FILE_PREVIOUS_EVENT).getString(PREVIOUS_EVENT_VALUE, "");
    }

    public static String getPreviousUserEmailId(final Context ctx) {
        if(isContextNull(ctx)) return "";
        return getSharedPrefs(ctx, FILE_PREVIOUS_USER_EMAIL_ID).getString(PREVIOUS_USER_EMAIL_ID, "");
    }

    public static String getProfileAvatar(final Context ctx, final String profilePath) {
        if (isContextNull(ctx)) return DEFAULT_PROFILE_AVATAR_DEFAULT_KEY;
        final String retVal = getSharedPrefs(ctx, FILE_PROFILE).getString(profilePath + "." + PROFILE_PREF_AVATAR_KEY, DEFAULT_PROFILE_AVATAR_DEFAULT_KEY);
        // Legacy layout: one file per profile, named profilePath + ".Profile", holding the bare
        // key. For "p1" that is file "<package>.p1.Profile" with key "Profile.avatar". The current
        // layout is a single FILE_PROFILE file with key "p1.Profile.avatar".
        if (retVal.equals(DEFAULT_PROFILE_AVATAR_DEFAULT_KEY)) {

            //If the value is not there, look in the OLD key.
            //To allow the upgrade to work.
            final String oldVal = getSharedPrefs(ctx, profilePath + "." + FILE_PROFILE).getString(PROFILE_PREF_AVATAR_KEY, DEFAULT_PROFILE_AVATAR_DEFAULT_KEY);
            if (!oldVal.equals(DEFAULT_PROFILE_AVATAR_DEFAULT_KEY)) {
                LogUtil.Log.v(TAG, "Upgrading preference avatar");
                // The value is copied forward but not removed from the legacy file. Later reads
                // stop at the new key.
                setProfileAvatar(ctx, profilePath, oldVal);
                return oldVal;
            }
        }
        return retVal;
    }

    public static String getProfileHomeStore(final Context ctx, final String profilePath) {
        if (isContextNull(ctx)) return null;
        String retVal = getSharedPrefs(ctx, FILE_PROFILE).getString(profilePath + "." + PROFILE_PREF_HOMESTORE, null);
        // A null from the current layout triggers the legacy lookup. The result stays null if
        // neither layout has a value.
        if (retVal == null) {

            //If the value is not there, look in the OLD key.
            //To allow the upgrade to work.
            retVal = getSharedPrefs(ctx, profilePath + "." + FILE_PROFILE).getString(PROFILE_PREF_HOMESTORE, null);
            if (retVal != null) {
                LogUtil.Log.v(TAG, "Upgrading preference HomeStore");
                // Copied forward so the next call is answered from FILE_PROFILE.
                setProfileHomeStore(ctx, profilePath, retVal);
            }
        }
        return retVal;
    }

    public static Set<String> getProfilePlatforms(final Context ctx, final String profilePath) {
        final Set<String> retVal;
        if (isContextNull(ctx)) retVal = new LinkedHashSet<>();
        else {
            //requires that we always store a set!!!
            retVal = getSharedPrefs(ctx, FILE_PROFILE).getStringSet(profilePath + "." + PROFILE_PREF_PLATFORMS, null);
            // Only a null set counts as missing. Once any set is stored under the new key, even an
            // empty one, the legacy file is no longer read.
            if (retVal == null) {

                //If the value is not there, look in the OLD key.
                //To allow the upgrade to work.
                final Set<String> oldSet = getSharedPrefs(ctx, profilePath + "." + FILE_PROFILE).getStringSet(PROFILE_PREF_PLATFORMS, new LinkedHashSet<String>());
                // An empty legacy set is returned but not copied. The legacy file is read again on
                // every call until some set is stored for this profile.
                if (!oldSet.isEmpty()) {
                    LogUtil.Log.v(TAG, "Upgrading preference platforms");
                    setProfilePlatforms(ctx, profilePath, oldSet);
                }
                return oldSet;
            }
        }
        return retVal;
    }

    public static String getProfilePrimaryPlatform(final Context ctx, final String profilePath) {
        String retVal = "";
        if (isContextNull(ctx)) return retVal;
        // Returns "" only for a null context. A profile with no primary platform in either layout
        // yields null.
        retVal = getSharedPrefs(ctx, FILE_PROFILE).getString(profilePath + "." + PROFILE_PREF_PRIMARYPLATFORM, null);
        if (retVal == null) {

            //If the value is not there, look in the OLD key.
            //To allow the upgrade to work.
            retVal = getSharedPrefs(ctx, profilePath + "." + FILE_PROFILE).getString(PROFILE_PREF_PRIMARYPLATFORM, null);
            if (retVal != null) {
                LogUtil.Log.v(TAG, "Upgrading preference primary platform");
                setProfilePrimaryPlatform(ctx, profilePath, retVal);
            }
        }
        return retVal;
    }

    public static String getPurchaseOrderId(final Context ctx) {
        if (isContextNull(ctx)) return "";
        return getSharedPrefs(ctx, FILE_USER_PO).getString(PURCHASE_ORDER_ID, "");
    }

    public static boolean getPushOnDefault(final Context ctx) {
        return !isContextNull(ctx) && getSharedPrefs(ctx, FILE_DEFAULT_PUSH).getBoolean(PUSH_NOTIFICATION_ON, false);
    }

    public static boolean getPushOptInShown(final Context ctx) {
        return !isContextNull(ctx) && getSharedPrefs(ctx, FILE_MAINACTIVITY).getBoolean(MAINACTIVITY_PREF_PUSH_OPT_IN_SHOWN, false);
    }

    /**
     * Returns the stored renewal expiration date.
     *
     * @param ctx app context {@link SharedPreferences}
     */
    public static String getRenewalExpirationDate(final Context ctx) {
        if (isContextNull(ctx)) return "";
        return getSharedPrefs(ctx, FILE_PROFILE).getString(RENEWAL_EXPIRATION_DATE, "");
    }

    /**
     * Gets the saved searches from shared prefs.
     *
     * @param ctx the Android's Context.
     *
     * @return the saved searches string, or null if none is stored.
     */
    public static String getSavedSearches(final Context ctx) {
        return getSharedPrefs(ctx, FILE_SHOPFRAGMENT).getString(SHOPFRAGMENT_SAVED_SEARCHES, null);
    }

    /**
     * Get the Selected item for BOPS .
     *
     * @param ctx the Android's Context.
     */
    public static String getSelectedItem(final Context ctx) {
        if (isContextNull(ctx)) return "";
        return getSharedPrefs(ctx, PDP_SELECTED_STORE_ITEM).getString(SELECTED_STORE_ITEM, "");
    }

    /**
     * Get the Selected Store for BOPS .
     *
     * @param ctx the Android's Context.
     */
    public static String getSelectedStore(final Context ctx) {
        if (isContextNull(ctx)) return "";
        return getSharedPrefs(ctx, PDP_SELECTED_STORE).getString(SELECTED_STORE, "");
    }

    public static boolean getShouldReauthorizeForFingerprintUpdate(final Context ctx) {
        return !isContextNull(ctx) && getSharedPrefs(ctx, FILE_ENABLE_FINGERPRINT_UPDATE)
                .getBoolean(IS_REAUTHORIZED_FOR_FINGERPRINT_UPDATE, false);
    }

    /**
     * Gets whether or not we should show the trade detail games tutorial.
     *
     * @param ctx the Android's Context.
     *
     * @return true/false if it should be shown.
     */
    public static boolean getShowTradeGamesTutorial(final Context ctx) {
        boolean retVal = false;
        // A null context means show. With tutorials switched off the result is false. Otherwise an
        // unset flag means show.
        if(isContextNull(ctx)) return true;

        if (getShowTutorials(ctx)) {
            retVal = getSharedPrefs(ctx, FILE_TRADEDETAILFRAGMENT).getBoolean(TRADEDETAILFRAGMENT_PREF_SHOW_GAMES_TUT, true);
        }
        return retVal;
    }

    /**
     * Gets whether or not we should show the trade tutorial.
     *
     * @return true/false if it should be shown.
     */
    public static boolean getShowTradeGamesTutorialCondition(final Context ctx) {
        boolean retVal = false;
        // Same rules as getShowTradeGamesTutorial, applied to the condition flag.
        if(isContextNull(ctx)) return true;

        if (getShowTutorials(ctx)) {
            retVal = getSharedPrefs(ctx, FILE_TRADEDETAILFRAGMENT).getBoolean(TRADEDETAILFRAGMENT_PREF_SHOW_GAMES_TUT_CONDITION, true);
        }
        return retVal;
    }

    /**
     * Gets whether or not we should show the trade tutorial.
     *
     * @param ctx the Android's Context.
     *
     * @return true/false if it should be shown.
     */
    public static boolean getShowTradeTutorial(final Context ctx) {
        boolean retVal = false;
        // Same rules as getShowTradeGamesTutorial, applied to the tutorials file flag.
        if(isContextNull(ctx)) return true;

        if (getShowTutorials(ctx)) {
            retVal = getSharedPrefs(ctx, FILE_TUTORIALS_SHARED_PREFS).getBoolean(TUTORIAL_PREF_SHOW_TUTORIAL, true);
        }
        return retVal;
    }

    /**
     * Gets whether or not we should show tutorials.
     *
     * @param ctx the Android's Context.
     *
     * @return true/false if it should be shown.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean getShowTutorials(final Context ctx) {
        // Unset and a null context both mean tutorials are on. The tutorial getters consult this
        // first.
        return isContextNull(ctx) || getSharedPrefs(ctx, FILE_MAINACTIVITY).getBoolean(MAINACTIVITY_PREF_SHOW_TUTORIALS, true);
    }

    /**
     * Checks whether the user is signed out.
     *
     * @param ctx app context {@link SharedPreferences}
     */
    public static boolean getSignedOutStatus(final Context ctx) {
        return !(isContextNull(ctx)) && getSharedPrefs(ctx, FILE_PROFILE).getBoolean(IS_SIGNED_OUT, false);
    }

    /**
     * Gets the store credit.
     *
     * @param ctx          the Android's Context.
     * @param profilePath  the profile id.
     * @param currencyCode the value returned when nothing is stored.
     *
     * @return the stored credit if exists/set; currencyCode otherwise
     */
    public static float getStoreCredit(final Context ctx, final String profilePath, final float currencyCode) {
        if (isContextNull(ctx)) return currencyCode;
        // currencyCode is the fallback value, returned for a null context or when nothing is
        // stored. The key is per profile, for example "p1.storecredit_value".
        return getSharedPrefs(ctx, FILE_STORECREDIT).getFloat(profilePath + "." + STORECREDIT_VALUE, currencyCode);
    }

    /**
     * Check if the specified top section was already clicked.
     *
     * @param ctx          the context.
     * @param navActionTag they target action.
     *
     * @return true if alrdy clicked; false otherwise
     */
    public static boolean getTopSectionClicked(final Context ctx, final String navActionTag) {
        boolean retVal = true;
        // A null context reads as not clicked. With tutorials switched off every section reads as
        // clicked.
        if(isContextNull(ctx)) return false;
        if (getShowTutorials(ctx)) {
            SharedPreferences prefs = getSharedPrefs(ctx, FILE_DRAWERFRAGMENT);
            // The key is the prefix plus the tag, so tag "shop" gives "TOP_SECTION:shop".
            retVal = prefs.getBoolean(DRAWERFRAGMENT_PREF_TOP_SECTION_TAG + navActionTag, false);
        }
        return retVal;
    }

    /**
     * Gets trade credit card PIN.
     *
     * @param ctx app context
     *
     * @return the stored PIN, or null if not set
     */
    public static String getTradeCreditPIN(final Context ctx, final String profilePath) {
        if (isContextNull(ctx)) return null;
        // Same rules as getCardNumber: a null or empty profilePath throws unless the context is
        // null.
        if (profilePath == null || profilePath.length() == 0) {
            throw new IllegalArgumentException("openID cannot be null.");
        }
        return getSharedPrefs(ctx, FILE_TRADECREDITPROFILE).getString(profilePath + "." + TRADE_CREDIT_PIN, null);
    }

    /**
     * Gets trade credit card SVS number.
     *
     * @param ctx app context
     *
     * @return the stored SVS number, or null if not set
     */
    public static String getTradeCreditSVSNumber(final Context ctx, final String profilePath) {
        if (isContextNull(ctx)) return null;
        // Same rules as getCardNumber: a null or empty profilePath throws unless the context is
        // null.
        if (profilePath == null || profilePath.length() == 0) {
            throw new IllegalArgumentException("openID cannot be null.");
        }
        return getSharedPrefs(ctx, FILE_TRADECREDITPROFILE).getString(profilePath + "." + TRADE_CREDIT_SVS_NUMBER, null);
    }

    /**
     * Retrieve stored Unique ID value, used for Omniture tracking.
     *
     * @param ctx app context {@link SharedPreferences}
     *
     * @return the unique ID
     */
    public static String getUniqueId(final Context ctx) {
        if (isContextNull(ctx)) return "";
        return getSharedPrefs(ctx, FILE_OMNITURE_TRACKING).getString(UNIQUE_ID, "");
    }

    /** Fetch stored unique search string that holds the previous unique searches performed by the End User
     *
     * @param ctx reference to Context
     * @return unique search string, "[]" if none is stored
     */
    public static String getUniqueSearchString(final Context ctx) {
        // A null context and an unset value both yield "[]", so callers get the same empty form
        // either way.
        if (isContextNull(ctx)) return "[]";
        return getSharedPrefs(ctx, FILE_OMNITURE_TRACKING).getString(UNIQUE_SEARCH, "[]");
    }

    /**
     * Checks if a specific dialog fragment was already shown (unique id is the key to check).
     *
     * @param ctx app context {@link SharedPreferences}
     *
     * @return true if already shown; false otherwise
     */
    public static boolean getUniqueTutorialShown(final Context ctx, String uniqueTutID) {
        // if tutorials are disabled, pass true (means alrdy be shown).
        boolean retVal = true;
        // A null context reads as not shown.
        if(isContextNull(ctx)) return false;
        if (getShowTutorials(ctx)) {
            // The key is "TUT_SHOWN:" + id. The id "TutorialHomeDialogFragment" gives the same key
            // as the home tutorial flag, so both methods share that value.
            retVal = getSharedPrefs(ctx, FILE_TUTORIALS_SHARED_PREFS).getBoolean(TUTORIAL_PREF_UNIQUE_TUTORIAL_PREFIX + uniqueTutID, false);
        }
        return retVal;
    }

    public static String getUserEmailForWhichStatusExpired(final Context ctx) {
        if(isContextNull(ctx)) return "";
        return getSharedPrefs(ctx, FILE_PROFILE).getString(USER_EMAIL_ID_HAVING_EXPIRED_STATUS, "");
    }

    public static long getUserTimeBackground(final Context ctx) {
        // Long.MIN_VALUE marks "nothing stored". Test for it before any arithmetic, because now -
        // Long.MIN_VALUE overflows to a negative number.
        if(isContextNull(ctx)) return Long.MIN_VALUE;
        return getSharedPrefs(ctx, FILE_USER_TIME_MOVED_TO_BACKGROUND).getLong(USER_TIME_BACKGROUND, Long.MIN_VALUE);
    }

    //handles all the NPE handling
    private static boolean isContextNull(final Context ctx) {
        if (ctx == null) {
            // Every public method that calls this returns a fallback instead of throwing on a null
            // context. The fallback differs from method to method.
            LogUtil.Log.d(TAG, ".getSharedPrefs failed: ,ctx=" + ctx);
            return true;
        }
        return false;
    }

    public static boolean isFPCredentialExists(final Context ctx) {
        if (isContextNull(ctx)) return false;

        final String encryptedTextOne = getSharedPrefs(ctx, FILE_LOGIN_CREDENTIALS).getString(FPCREDENTIAL_ONE, "");
        // Only the first half is checked. This can return true while getFPCredential still returns
        // "" because the second half is empty.
        return !TextUtils.isEmpty(encryptedTextOne);
    }

    /**
     * Reset the data in the config shared pref (the xml)
     */
    public static void resetConfig(final Context ctx) {
        if (isContextNull(ctx)) return;
        // Empties the whole FILE_CONFIGMANAGER file. The email regex is stored in FILE_VALIDATION
        // and is not affected.
        getSharedPrefs(ctx, FILE_CONFIGMANAGER).edit().clear().apply();
    }

    /**
     * Sets whether or not the the app is updatated.
     *
     * @param ctx     app context
     * @param updated true/false
     */
    public static void setAppUpdated(final Context ctx, final boolean updated) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_APP_UPDATE).edit().putBoolean(IS_APP_UPDATED, updated).apply();
    }

    /**
     * Stores the app version.
     *
     * @param ctx     app context {@link SharedPreferences}
     * @param version the version to store
     */
    public static void setAppVersion(final Context ctx, final int version) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_APP).edit().putInt(APP_APP_VERSION, version).apply();
    }

    /**
     * Keeps the base URL in memory.
     */
    public static void setBaseURL(final Context ctx, String pBaseURL) {
        // Held only in a static field and never written to disk, so the value is gone after the
        // process restarts. ctx is not used.
        baseURL = pBaseURL;
    }

    /**
     * Sets the loyalty card number for the given profile.
     *
     * @param ctx the Android's Context.
     * @param value     the card number.
     */
    public static void setCardNumber(final Context ctx, final String openId, final String value) {
        if (isContextNull(ctx)) return;
        if (openId == null || openId.length() == 0) {
            throw new IllegalArgumentException("openID cannot be null.");
        }
        // Empty values are rejected, so these setters cannot blank a field. clearTradeCreditPrefs
        // removes the values of every profile at once.
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("value cannot be null.");
        }
        getSharedPrefs(ctx, FILE_TRADECREDITPROFILE).edit().putString(openId + "." + LOYALTY_CARD_NUMBER, value).apply();
    }

    /**
     * Saves the config data to shared preferences as XML.
     *
     * @param ctx the Android's Context.
     * @param xml       the xml version of the config data object
     */
    public static void setConfig(final Context ctx, final String xml) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_CONFIGMANAGER).edit().putString(CONFIGMANAGER_PREF_CONFIG, xml).apply();
    }

    /**
     * Saves the matching string for Email.
     *
     * @param ctx app context {@link SharedPreferences}
     * @param str the Matching String Value
     */
    public static void setEmailRegex(final Context ctx, final String str) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_VALIDATION).edit().putString(EMAIL_REGEX, str).apply();
    }

    /**
     * Indicates whether dialog is shown. Set to true means showed.
     *
     * @param ctx app context  {@link SharedPreferences}
     */
    public static void setEnableFigerprintDialogShown(final Context ctx, final boolean value) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_ENABLE_FINGERPRINT_DIALOG).edit().putBoolean(IS_DIALOG_SHOWN, value).apply();
    }

    public static void setEnrollEventDispatched(final Context ctx, final boolean val) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_ENROLLEVENTDISPATCHED).edit().putBoolean(ENROLLEVENTDISPATCHED_ID, val).apply();
    }

    /**
     * Encrypts the credential in two halves and saves them.
     *
     * @param credential the credential to be saved
     */
    public static void setFPCredential(final Context ctx, final String credential) {
        if (isContextNull(ctx)) return;

        // Splits at length / 2, so a 9-character credential becomes 4 characters plus 5. The odd
        // character always lands in the second half.
        String start = credential.substring(0, credential.length() / 2);
        String end = credential.substring(credential.length() / 2);

        // An empty credential stores nothing, and any earlier halves stay in place.
        if (!TextUtils.isEmpty(credential)) {
            SecureFPCredentials secureFPCredentials = SecureFPCredentials.getInstance(ctx);
            secureFPCredentials.init();

            // Each half is bound to its own alias. getFPCredential must decrypt with the same
            // pairing.
            String encryptedTextOne = secureFPCredentials.encryptString(start, ALIAS_CREDENTIAL_ONE);
            String encryptedTextTwo = secureFPCredentials.encryptString(end, ALIAS_CREDENTIAL_TWO);

            getSharedPrefs(ctx, FILE_LOGIN_CREDENTIALS).edit().putString(FPCREDENTIAL_ONE, encryptedTextOne).apply();
            getSharedPrefs(ctx, FILE_LOGIN_CREDENTIALS).edit().putString(FPCREDENTIAL_TWO, encryptedTextTwo).apply();
        }
    }

    /**
     * Sets whether fingerprint login is enabled.
     *
     * @param ctx     app context {@link SharedPreferences}
     * @param enabled true for enabled
     */
    public static void setFingerprintEnabled(final Context ctx, final boolean enabled) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_ENABLE_FINGERPRINT).edit().putBoolean(IS_FINGERPRINT_ENABLED, enabled).apply();
    }

    /**
     * Sets the first run.
     *
     * @param value the value to set the first run.
     */
    public static void setFirstRun(final Context ctx, final boolean value) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_FIRSTRUN).edit().putBoolean(FIRSTRUN_ID, value).apply();
    }

    /** Indicate what header cluster is active, kept in memory.
     */
    public static void setHeaderCluster(String cluster) {
        // Kept in memory only, like baseURL.
        headerCluster = cluster;
    }

    /**
     * Sets the is hidden state.
     *
     * @param ctx the Android's Context.
     * @param value     the hidden state.
     */
    public static void setHiddenState(final Context ctx, final boolean value) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_HIDDEN_STATE).edit().putBoolean(IS_HIDDEN, value).apply();
    }

    /**
     * Sets the home banners.
     *
     * @param directories the JSON as a string.
     */
    public static void setHomeBanners(final Context ctx, final String directories) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_BANNERMANAGER).edit().putString(BANNERMANAGER_PREF_HOME_BANNER, directories).apply();
    }

    /**
     * Sets that the home tutorial was shown.
     *
     * @param ctx        the Android's Context.
     * @param isShown the value.
     */
    public static void setHomeTutorialShown(final Context ctx, final boolean isShown) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_TUTORIALS_SHARED_PREFS).edit().putBoolean(TUTORIAL_PREF_HOME_TUTORIAL_SHOWN, isShown).apply();
    }

    /**
     * Save installation ID value to SharedPreference
     *
     * @param ctx The Android Context to access the file
     * @param val the new Installation ID value
     */
    public static void setInstallationId(final Context ctx, final String val) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_INSTALLATIONID).edit().putString(INSTALLATIONID_ID, val).apply();
    }

    /**
     * Sets whether a BOPS store is selected.
     *
     * @param ctx    app context {@link SharedPreferences}
     * @param status the selected status
     */
    public static void setIsBopsSelectedStore(final Context ctx, final boolean status) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_BOPS_TITLE).edit().putBoolean(IS_SELECTED_BOPS_STORE, status).apply();
    }

    /**
     * Sets if an active Renewal Item has been purchased
     *
     * @param ctx the Context for shared prefs.
     * @param isPurchased  true if an active Renewal Item has been purchased
     */
    public static void setIsRenewalItemPurchased(final Context ctx, final boolean isPurchased) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_PROFILE).edit().putBoolean(IS_RENEWAL_ITEM_PURCHASED, isPurchased).apply();
    }

    /**
     * Sets whether the user logged in with another credential.
     *
     * @param ctx app context  {@link SharedPreferences}
     */
    public static void setLoggedInWithAnotherCredential(final Context ctx, final boolean value) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_ENABLE_FINGERPRINT).edit().putBoolean(IS_LOGIN_WITH_ANOTHER_CREDENTIAL, value).apply();
    }

    /**
     * This key will tell that manually user enable fingerprint on device.
     *
     * @param ctx app context  {@link SharedPreferences}
     */
    public static void setManualLoginEnabled(final Context ctx, final boolean value) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_ENABLE_FINGERPRINT).edit().putBoolean(IS_MANUAL_LOGIN_ENABLED, value).apply();
    }

    /**
     * Set the opt-in status for different push notification message categories.
     *
     * @param ctx             app context {@link SharedPreferences}
     * @param messageCategory push notification message category
     * @param isOptedIn       opt-in status
     */
    public static void setMessageCategoryOptedIn(final Context ctx, final String messageCategory, final boolean isOptedIn) {
        if (messageCategory != null) {
            // Same normalization as the getter. A null, empty or whitespace-only category, or a
            // null context, writes nothing.
            final String category = messageCategory.toLowerCase(Localize.LOCALE()).trim();
            if (!category.isEmpty() && !(isContextNull(ctx))) {
                getSharedPrefs(ctx, FILE_MESSAGE_CATEGORY_OPTINS).edit().putBoolean(category, isOptedIn).apply();
            }
        }
    }

    public static void setPreviousEvent(final Context ctx, final String val) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_PREVIOUS_EVENT).edit().putString(PREVIOUS_EVENT_VALUE, val).apply();
    }

    public static void setProfileAvatar(final Context ctx, final String profileId, final String avatar) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_PROFILE).edit().putString(profileId + "." + PROFILE_PREF_AVATAR_KEY, avatar).apply();
    }

    public static void setProfileHomeStore(final Context ctx, final String profileId, final String homeStoreId) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_PROFILE).edit().putString(profileId + "." + PROFILE_PREF_HOMESTORE, homeStoreId).apply();
    }

    public static void setProfilePlatforms(final Context ctx, final String profileId, final Set<String> platformIds) {
        if (isContextNull(ctx)) return;
        // Storing any set, even an empty one, stops getProfilePlatforms from reading the legacy
        // file for this profile.
        getSharedPrefs(ctx, FILE_PROFILE).edit().putStringSet(profileId + "." + PROFILE_PREF_PLATFORMS, platformIds).apply();
    }

    public static void setProfilePrimaryPlatform(final Context ctx, final String profileId, final String platformId) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_PROFILE).edit().putString(profileId + "." + PROFILE_PREF_PRIMARYPLATFORM, platformId).apply();
    }

    /**
     * Saves the used purchase order id.
     *
     * @param ctx app context  {@link SharedPreferences}
     */
    public static void setPurchaseOrderId(final Context ctx, final String POId) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_USER_PO).edit().putString(PURCHASE_ORDER_ID, POId).apply();
    }

    /**
     * sets whether or not the push notification is on by default.
     *
     * @param ctx the Android's Context.
     * @param isPushOn whether push notifications are on by default.
     */
    public static void setPushOnDefault(final Context ctx, final boolean isPushOn) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_DEFAULT_PUSH).edit().putBoolean(PUSH_NOTIFICATION_ON, isPushOn).apply();
    }

    public static void setPushOptInShown(final Context ctx, final boolean isPushOptInShown) {
        if (isContextNull(ctx)) return;
         getSharedPrefs(ctx, FILE_MAINACTIVITY).edit().putBoolean(MAINACTIVITY_PREF_PUSH_OPT_IN_SHOWN, isPushOptInShown).apply();
    }

    /**
     * This flag will indicate the Expiration date of Renewal and Modded Renewal Items
     *
     * @param ctx app context  {@link SharedPreferences}
     */
    public static void setRenewalExpirationDate(final Context ctx, final String expiryDate) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_PROFILE).edit().putString(RENEWAL_EXPIRATION_DATE, expiryDate).apply();
    }

    /**
     * Saves the saved searches to shared prefs.
     *
     * @param ctx        the Android's Context.
     * @param savedValue the saved values.
     */
    public static void setSavedSearches(final Context ctx, final String savedValue) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_SHOPFRAGMENT).edit().putString(SHOPFRAGMENT_SAVED_SEARCHES, savedValue).apply();
    }

    /**
     * Set the Selected Item for BOPS.
     *
     * @param ctx     the Android's Context.
     * @param selectedItem the value to set the selected Item for the Pdp Screen.
     */
    public static void setSelectedItem(final Context ctx, final String selectedItem) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, PDP_SELECTED_STORE_ITEM)
                .edit()
                .putString(SELECTED_STORE_ITEM, selectedItem)
                .apply();
    }

    /**
     * Set the Selected Store for BOPS.
     *
     * @param ctx           the Android's Context.
     * @param selectedStore the value to set the selected store for the Pdp Screen.
     */
    public static void setSelectedStore(final Context ctx, final String selectedStore) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, PDP_SELECTED_STORE)
                .edit()
                .putString(SELECTED_STORE, selectedStore)
                .apply();
    }

    public static void setShouldReauthorizeForFingerprintUpdate(final Context ctx, final boolean value) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_ENABLE_FINGERPRINT_UPDATE).edit().putBoolean(IS_REAUTHORIZED_FOR_FINGERPRINT_UPDATE, value).apply();
    }

    /**
     * Sets whether or not we should show the trade games tutorial.
     *
     * @param ctx      the Android's Context for {@link SharedPreferences}
     * @param isShown the value.
     */
    public static void setShowTradeGamesTutorial(final Context ctx, final boolean isShown) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_TRADEDETAILFRAGMENT).edit().putBoolean(TRADEDETAILFRAGMENT_PREF_SHOW_GAMES_TUT, isShown).apply();
    }

    /**
     * Sets whether or not we should show the trade tutorial.
     *
     * @param ctx      the Android's Context for {@link SharedPreferences}
     * @param condition the value.
     */
    public static void setShowTradeGamesTutorialCondition(final Context ctx, final boolean condition) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_TRADEDETAILFRAGMENT).edit().putBoolean(TRADEDETAILFRAGMENT_PREF_SHOW_GAMES_TUT_CONDITION, condition).apply();
    }

    /**
     * Sets whether or not we should show the trade tutorial.
     *
     * @param ctx      the Android's Context for {@link SharedPreferences}
     * @param isShown the value.
     */
    public static void setShowTradeTutorial(final Context ctx, final boolean isShown) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_TUTORIALS_SHARED_PREFS).edit().putBoolean(TUTORIAL_PREF_SHOW_TUTORIAL, isShown).apply();
    }

    /**
     * Set whether or not tutorials should be shown.
     *
     * @param ctx      the Android's Context for {@link SharedPreferences}
     * @param doShow the value to set for should we show tutorials.
     */
    public static void setShowTutorials(final Context ctx, final boolean doShow) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_MAINACTIVITY).edit().putBoolean(MAINACTIVITY_PREF_SHOW_TUTORIALS, doShow).apply();
    }

    /**
     * This flag will indicate user Signed Out or not
     *
     * @param ctx app context  {@link SharedPreferences}
     */
    public static void setSignedOutStatus(final Context ctx, final boolean value) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_PROFILE).edit().putBoolean(IS_SIGNED_OUT, value).apply();
    }

    /**
     * Sets the store credit.
     *
     * @param ctx          the Android's Context.
     * @param profilePath  the profile id.
     * @param currencyCode the store credit value.
     */
    public static void setStoreCredit(final Context ctx, final String profilePath, final float currencyCode) {
        if (isContextNull(ctx)) return;
        // Stored as a float, which keeps about seven significant digits, so 123456.78 reads back
        // as 123456.78125.
        getSharedPrefs(ctx, FILE_STORECREDIT).edit().putFloat(profilePath + "." + STORECREDIT_VALUE, currencyCode).apply();
    }

    /**
     * Sets that the specified top section was clicked.
     *
     * @param ctx          the Android's Context for {@link SharedPreferences}
     * @param navActionTag the target action.
     * @param isClicked    the value.
     */
    public  static void setTopSectionClicked(final Context ctx, final String navActionTag, final boolean isClicked) {
        if (isContextNull(ctx)) return;
        // Same key format as getTopSectionClicked: "TOP_SECTION:" + navActionTag.
        getSharedPrefs(ctx, FILE_DRAWERFRAGMENT).edit().putBoolean(DRAWERFRAGMENT_PREF_TOP_SECTION_TAG + navActionTag, isClicked).apply();
    }

    /**
     * sets trade credit card PIN.
     *
     * @param ctx app context {@link SharedPreferences}
     * @param pin the PIN to store
     */
    public static void setTradeCreditPIN(final Context ctx, final String openId, final String pin) {
        if (isContextNull(ctx)) return;
        if (openId == null || openId.length() == 0) {
            throw new IllegalArgumentException("openID cannot be null.");
        }
        // An empty PIN throws like a null one. The openId check runs first.
        if (pin == null || pin.length() == 0) {
            throw new IllegalArgumentException("value cannot be null.");
        }
        getSharedPrefs(ctx, FILE_TRADECREDITPROFILE).edit().putString(openId + "." + TRADE_CREDIT_PIN, pin).apply();
    }

    /**
     * sets trade credit card SVS number.
     *
     * @param ctx    app context {@link SharedPreferences}
     * @param svsNum the SVS number to store
     */
    public static void setTradeCreditSVSNumber(final Context ctx, final String openId, final String svsNum) {
        if (isContextNull(ctx)) return;
        if (openId == null || openId.length() == 0) {
            throw new IllegalArgumentException("openID cannot be null.");
        }
        if (svsNum == null || svsNum.length() == 0) {
            throw new IllegalArgumentException("value cannot be null.");
        }
        getSharedPrefs(ctx, FILE_TRADECREDITPROFILE).edit().putString(openId + "." + TRADE_CREDIT_SVS_NUMBER, svsNum).apply();
    }

    /**
     * Store a unique ID value in SharedPreferences, used for Omniture tracking.
     *
     * @param ctx   the Android's Context for {@link SharedPreferences}.
     * @param uniqueID the unique ID value.
     */
    public static void setUniqueId(final Context ctx, final String uniqueID) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_OMNITURE_TRACKING).edit().putString(UNIQUE_ID, uniqueID).apply();
    }

    public static void setUniqueSearchString(final Context ctx, final String uniqueSearchString) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_OMNITURE_TRACKING).edit().putString(UNIQUE_SEARCH, uniqueSearchString).apply();
    }

    /**
     * Unique dialog fragments use this to mark that they've been shown.
     *
     * @param ctx   the Android's Context for {@link SharedPreferences}.
     * @param uniqueTutID the unique ID value.
     */
    public static void setUniqueTutorialShown(final Context ctx, final String uniqueTutID, final boolean wasShown) {
        if (isContextNull(ctx)) return;
        // Same key as getUniqueTutorialShown. Passing "TutorialHomeDialogFragment" also sets the
        // home tutorial flag.
        getSharedPrefs(ctx, FILE_TUTORIALS_SHARED_PREFS).edit().putBoolean(TUTORIAL_PREF_UNIQUE_TUTORIAL_PREFIX + uniqueTutID, wasShown).apply();
    }

    public static void setUserEmailForWhichStatusExpired(final Context ctx, final String email) {
        // A null or empty email is ignored and the earlier value stays, so this method cannot
        // clear it.
        if (isContextNull(ctx) || TextUtils.isEmpty(email)) return;
        getSharedPrefs(ctx, FILE_PROFILE).edit().putString(USER_EMAIL_ID_HAVING_EXPIRED_STATUS, email).apply();
    }

    public static void setUserTimeBackground(final Context ctx, final long value) {
        if (isContextNull(ctx)) return;
        // Storing Long.MIN_VALUE cannot be told apart from having no value.
        getSharedPrefs(ctx, FILE_USER_TIME_MOVED_TO_BACKGROUND).edit().putLong(USER_TIME_BACKGROUND, value).apply();
    }

    public static void storeAnalyticsBuffer(Context ctx, String gson) {
        if (isContextNull(ctx)) return;
        getSharedPrefs(ctx, FILE_EVENT_BUFFER_STORAGE).edit().putString(EVENT_BUFFER_STORAGE_ID, gson).apply();
    }
}
