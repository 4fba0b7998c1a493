/*
 * Models a signed-in account built from a JSON sign-in string, and keeps one process-wide current
 * user that survives restarts as a serialized file in private storage. Each getter reads its value
 * once through the inherited typed lookups and caches it in a nullable field, so null in a cache
 * field means not read yet. The current user is loaded on first access using the context stored by
 * setAppContext, and falls back to an empty guest user when nothing can be read.
 * serializeUserToStorage writes the current user back, inline or on the main executor. Two lock
 * objects guard the shared statics: one for the context reference, and one for the cached user and
 * the file.
 */
package com.cytavan.powerup.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cytavan.powerup.MainApplication;
import com.cytavan.utilities.constants.Flags;
import com.cytavan.utilities.constants.Localize;
import com.cytavan.utilities.constants.Longs;
import com.cytavan.utilities.utils.AssertUtil;
import com.cytavan.utilities.utils.LogUtil;
import com.cytavan.utilities.utils.SharedPrefUtil;
import com.cytavan.utilities.utils.ThreadUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class User extends JsonWrapperModel {

  /**
   * Tied to a shared constant, so a stored file written under another value fails to load with
   * InvalidClassException, and getUserFromStorage then deletes it.
   */
  private static final long serialVersionUID = Longs.SERIALIZATION_MODEL_VERSION_NUMBER();

  private static final String TAG = "User";

  /**
   * Each key is a one-element array handed to the inherited getString, getLong, getInteger,
   * getDate and getBoolean lookups.
   */
  private static final String[] FIRSTNAME_KEY = {"FirstName"};
  private static final String[] LASTNAME_KEY = {"LastName"};
  private static final String[] EMAILADDRESS_KEY = {"ShippingAddress:::EmailAddress"};
  private static final String[] HOMEPHONENUMBER_KEY = {"Customer:::HomePhoneNumber"};
  private static final String[] MOBILEPHONENUMBER_KEY = {"Customer:::MobilePhoneNumber"};
  private static final String[] CARDNUMBER_KEY = {"PURInfo:::CardNumber"};
  private static final String[] STATUS_KEY = {"PURInfo:::Status"};
  private static final String[] TIER_KEY = {"PURInfo:::Tier"};
  private static final String[] PREVIOUS_TIER_KEY = {"PURInfo:::PreviousTier"};
  private static final String[] TIEREXPIRATIONDATE_KEY = {"PURInfo:::TierExpirationDate"};
  private static final String[] TIERDAYSTOEXPIRE_KEY = {"PURInfo:::DaysToExpire"};
  private static final String[] LOGINEMAILADDRESS_KEY = {"Customer:::LoginEmailAddress"};
  private static final String[] LOGINEMAIL_KEY = {"LoginEmail"};
  private static final String[] LIFETIMEPOINTS_KEY = {"PURInfo:::Lifetime"};
  private static final String[] AVAILABLEPOINTS_KEY = {"PURInfo:::Available"};
  private static final String[] OPENID_KEY = {"OpenId"};
  private static final String[] HOME_STORE_NUMBER_KEY = {"HomeStoreNumber"};
  private static final String[] PHONENUMBER_KEY = {"PhoneNumber"};
  private static final String[] SHIPPING_ADDRESS_KEY = {"ShippingAddress"};
  private static final String[] PEANUT_LABS_URL_KEY = {"PowerUpXpRewardsProgram:::PeanutLabsUrl"};
  private static final String[] REWARDS_SURVEY_ENABLED_KEY = {"PowerUpXpRewardsProgram:::IsXpRewardsSurveyEnabled"};

  /**
   * Groups digits in threes using the default locale's symbols, for example 1234567 becomes
   * 1,234,567 in an English locale.
   */
  public static final DecimalFormat POINTS_FORMAT = new DecimalFormat("###,###,###,###");
  /**
   * A single shared instance; getTierExpirationDateFormatted forces it to UTC before each use.
   */
  private static final SimpleDateFormat EXPIRATION_DATE_NEW_FORMAT =
      new SimpleDateFormat("MM/dd/yy", Localize.LOCALE());

  /**
   * Float.MIN_VALUE is the smallest positive float, not a negative one, so setStoreCredit checks
   * for it by equality besides its below-zero check.
   */
  public static final Float STORE_CREDIT_UNKNOWN = Float.MIN_VALUE;

  private static final Object _appCtxRefLock = new Object();
  /**
   * Held weakly so this model never keeps a context alive; it starts empty, and getAppContext
   * returns null until setAppContext runs.
   */
  private static WeakReference<Context> _appCtxRef = new WeakReference<Context>(null);
  /**
   * Name of the file in the app's private storage that holds the serialized current user.
   */
  public static final String SERIALIZED_FILENAME = "com.cytavan.User.ser";

  /**
   * Carries a card number change as an old and new value pair.
   */
  public static class UserCardNumberChangedEvent {

    public final String oldCardNumber;
    public final String newCardNumber;

    public UserCardNumberChangedEvent(String oldCardNumber, String newCardNumber) {
      this.oldCardNumber = oldCardNumber;
      this.newCardNumber = newCardNumber;
    }
  }

  /**
   * Returns true only when Context.deleteFile reports a deletion; any exception is swallowed and
   * gives false.
   */
  private static boolean deleteSerializedUserFile(@NonNull Context appCtx) {
    boolean ret = false;
    try {
      ret = appCtx.deleteFile(SERIALIZED_FILENAME);
    } catch (Exception e) {
      // Ignored!
    }
    return ret;
  }

  @NonNull
  public static User emptyUser() {
    // A null JSON string makes _isEmpty true, so parseType yields GUEST for this user.
    return new User((String) null);
  }

  @Nullable
  private static Context getAppContext() {
    synchronized (_appCtxRefLock) {
      return _appCtxRef.get();
    }
  }

  private static final Object _currentUserLock = new Object();
  private static User _currentUser = null;

  @NonNull
  public static User getCurrentUser() {
    // Lazily creates the shared instance on the first call; later calls return the cached one.
    return initCurrentUser(getAppContext());
  }

  /**
   * Any read failure deletes the file and returns null: a missing file, an incompatible class
   * version, or any other exception. A readable object that is not a User also yields null but
   * leaves the file in place. The lock is reentrant, so calling this from initCurrentUser, which
   * already holds it, is fine.
   */
  @Nullable
  private static User getUserFromStorage(@NonNull Context appCtx) {
    AssertUtil.assertNonNull(appCtx, "User.getUserFromStorage got null Context.");
    synchronized (_currentUserLock) {
      FileInputStream fis = null;
      ObjectInputStream ois = null;
      try {
        fis = appCtx.openFileInput(SERIALIZED_FILENAME);
        ois = new ObjectInputStream(fis);
        Object obj = ois.readObject();
        // Closed early and nulled so the finally block does not close it a second time.
        fis.close();
        fis = null;
        if ((obj != null) && (obj instanceof User)) {
          return (User) obj;
        }
      } catch (FileNotFoundException __) {
        deleteSerializedUserFile(appCtx);
      } catch (InvalidClassException __) {
        // A file from an incompatible class version is dropped.
        deleteSerializedUserFile(appCtx);
      } catch (Exception ex) {
        LogUtil.Log.e(TAG, "GetUserFromStorage failed: " + ex);
        deleteSerializedUserFile(appCtx);
      } finally {
        try {
          if (fis != null) {
            fis.close();
            fis = null;
          }
        } catch (Exception e) {
          // Ignored!
        }
        try {
          if (ois != null) {
            ois.close();
            ois = null;
          }
        } catch (Exception e) {
          // Ignored!
        }
      }
      return null;
    }
  }

  // Creates a user from its JSON string.
  @NonNull
  public static User inflate(@Nullable String desktopSignInJSON) {
    // The result is not made the current user; copyFrom on the current user does that and persists
    // it.
    return new User(desktopSignInJSON);
  }

  /**
   * The first call wins. Once a user is cached, the context argument is ignored. With no stored
   * file the result is emptyUser(), a GUEST.
   */
  @NonNull
  public static User initCurrentUser(@Nullable Context appContext) {
    synchronized (_currentUserLock) {
      if (_currentUser == null) {
        _currentUser = getUserFromStorage(appContext);
        if (_currentUser == null) {
          _currentUser = emptyUser();
        }
      }
      return _currentUser;
    }
  }

  /**
   * Always writes the current user, never a passed-in instance. When sync is true it runs on the
   * caller's thread. When false it is posted to ThreadUtil.mainExecutor() and may run after this
   * returns.
   */
  public static void serializeUserToStorage(boolean sync) {
    Runnable r = new Runnable() {

      @Override
      public void run() {
        Context appCtx = getAppContext();
        // With no application context registered, nothing is written and no error is reported.
        if (appCtx == null) {
          return;
        }
        // Fetched before taking the lock; getCurrentUser takes the same lock itself.
        User user = getCurrentUser();
        synchronized (_currentUserLock) {
          FileOutputStream fos = null;
          ObjectOutputStream oos = null;
          try {
            fos = appCtx.openFileOutput(SERIALIZED_FILENAME, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(user);
            if (fos != null) {
              try {
                fos.close();
              } catch (Exception e) {
                // Ignored!
              }
              fos = null;
            }
          } catch (IOException e) {
            LogUtil.Log.e(TAG, "SerializeUserToStorage failed: " + e);
            // Removes the file so a later load does not meet a partly written stream.
            deleteSerializedUserFile(appCtx);
          } finally {
            try {
              if (fos != null) {
                fos.close();
                fos = null;
              }
            } catch (Exception e) {
              // Ignored!
            }
            try {
              if (oos != null) {
                oos.close();
                oos = null;
              }
            } catch (Exception e) {
              // Ignored!
            }
          }
        }
      }
    };
    if (sync) {
      r.run();
    } else {
      ThreadUtil.mainExecutor().execute(r);
    }
  }

  /**
   * Stores the application context rather than the given one, so an activity passed in is not
   * retained. A null argument leaves the previous reference unchanged.
   */
  public static void setAppContext(@Nullable Context appCtx) {
    synchronized (_appCtxRefLock) {
      if (appCtx != null) {
        appCtx = appCtx.getApplicationContext();
        if (appCtx != null) {
          _appCtxRef = new WeakReference<Context>(appCtx);
        }
      }
    }
  }

  /**
   * isPur is true for BASIC, PRO and ELITE_PRO, and false for GUEST and UNACTIVATED.
   */
  public enum Type {
    GUEST, UNACTIVATED, BASIC, PRO, ELITE_PRO;

    public boolean isPur() {
      return (this == BASIC) || (this == PRO) || (this == ELITE_PRO);
    }
  }

  /**
   * Caches are reset after the base constructor and before precacheGetters, so whatever
   * precacheGetters fills in is kept. _isEmpty needs only the outer braces: "{}" counts as
   * non-empty, while null, "" or "[1]" count as empty.
   */
  private User(@Nullable String desktopSignInJSON) {
    super(desktopSignInJSON);

    this._openID = null;
    this._firstName = null;
    this._lastName = null;
    this._emailAddress = null;
    this._loginEmailAddress = null;
    this._loginEmail = null;
    this._phoneNumber = null;
    this._homeStoreNumber = null;
    this._homePhoneNumber = null;
    this._mobilePhoneNumber = null;
    this._cardNumber = null;
    this._tierExpirationDate = (Date) null;
    this._daysToExpire = null;
    this._isActivated = null;
    this._lifetimePoints = null;
    this._availablePoints = null;
    this._peanutLabsUrl = null;
    this._isXpRewardsSurveyEnabled = null;

    this.access_token = null;

    this._tierStr = null;
    this.previousTier = null;

    this._isEmpty = (desktopSignInJSON == null) ||
        !desktopSignInJSON.startsWith("{") || !desktopSignInJSON.endsWith("}");

    precacheGetters();
  }

  /**
   * Copies only fields declared in this class, including the cached type. It leaves _cartId,
   * _fallbackUniqueId and access_token untouched. It then queues an asynchronous write of the
   * current user, which persists this copy when this is the current user.
   */
  public void copyFrom(@NonNull User user) {
    this._isEmpty = user._isEmpty;
    this._openID = user._openID;
    this._firstName = user._firstName;
    this._lastName = user._lastName;
    this._emailAddress = user._emailAddress;
    this._phoneNumber = user._phoneNumber;
    this._homeStoreNumber = user._homeStoreNumber;
    this._homePhoneNumber = user._homePhoneNumber;
    this._mobilePhoneNumber = user._mobilePhoneNumber;
    this._cardNumber = user._cardNumber;
    this._tierExpirationDate = user._tierExpirationDate;
    this._daysToExpire = user._daysToExpire;
    this._isActivated = user._isActivated;
    this._lifetimePoints = user._lifetimePoints;
    this._availablePoints = user._availablePoints;
    this._tierStr = user._tierStr;
    this.previousTier = user.previousTier;
    this._loginEmailAddress = user._loginEmailAddress;
    this._loginEmail = user._loginEmail;
    this._peanutLabsUrl = user._peanutLabsUrl;
    this._isXpRewardsSurveyEnabled = user._isXpRewardsSurveyEnabled;
    this._type = user._type;
    serializeUserToStorage(false);
  }

  /**
   * Equality uses unique id, first name and last name, the same three values hashCode combines, so
   * equal users hash alike.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof User) {
      User user = (User) obj;
      return sameValue(getUniqueId(), user.getUniqueId()) &&
          sameValue(getFirstName(), user.getFirstName()) &&
          sameValue(getLastName(), user.getLastName());
    }
    return false;
  }

  private static boolean sameValue(@Nullable String a, @Nullable String b) {
    // Two nulls count as equal; a null and a non-null value do not.
    return (a == null) ? (b == null) : a.equals(b);
  }

  /**
   * After the first lookup the boxed cache is set, so later calls return it and never read the
   * JSON again. setAvailablePoints replaces that cached value directly.
   */
  @Getter
  public long getAvailablePoints() {
    if (_availablePoints != null) {
      return _availablePoints;
    }
    return _availablePoints = getLong(AVAILABLEPOINTS_KEY);
  }

  @NonNull
  public String getAvailablePointsFormatted() {
    return POINTS_FORMAT.format(getAvailablePoints());
  }

  /**
   * Home number wins when non-empty, then mobile; otherwise "" rather than null.
   */
  @NonNull
  public String getBestPhoneNumber() {
    String phoneNumber = getHomePhoneNumber();
    String mobilePhoneNumber = getMobilePhoneNumber();
    if ((phoneNumber != null) && (phoneNumber.length() != 0)) {
      return phoneNumber;
    }
    if ((mobilePhoneNumber != null) && (mobilePhoneNumber.length() != 0)) {
      return mobilePhoneNumber;
    }
    return "";
  }

  /**
   * Same order as getBestPhoneNumber, applied to the formatted forms, which already turn a missing
   * number into "".
   */
  @NonNull
  public String getBestPhoneNumberFormatted() {
    String phoneNumber = getHomePhoneNumberFormatted();
    String mobilePhoneNumber = getMobilePhoneNumberFormatted();
    if ((phoneNumber != null) && (phoneNumber.length() != 0)) {
      return phoneNumber;
    }
    if ((mobilePhoneNumber != null) && (mobilePhoneNumber.length() != 0)) {
      return mobilePhoneNumber;
    }
    return "";
  }

  @Nullable
  @Getter
  public String getCardNumber() {
    if (_cardNumber != null) {
      return _cardNumber;
    }
    return _cardNumber = getString(CARDNUMBER_KEY);
  }

  @Nullable
  public String getCartId() {
    return _cartId;
  }

  @Getter
  public Integer getDaysToExpire() {
    if (_daysToExpire != null) {
      return _daysToExpire;
    }
    return _daysToExpire = getInteger(TIERDAYSTOEXPIRE_KEY, null);
  }

  /**
   * Absolute distance in whole days, truncated, so a date 36 hours ahead or 36 hours ago both give
   * 1.
   */
  public int getDiffInDays(@NonNull Date date) {
    long diff;
    if (date.after(new Date())) {
      diff = date.getTime() - new Date().getTime();
    } else {
      diff = new Date().getTime() - date.getTime();
    }
    return (int) TimeUnit.MILLISECONDS.toDays(diff);
  }

  @Nullable
  @Getter
  public String getEmailAddress() {
    if (_emailAddress != null) {
      return _emailAddress;
    }
    return _emailAddress = getString(EMAILADDRESS_KEY);
  }

  /**
   * Set only by setFallbackUniqueId; getUniqueId returns it when a non-guest user has no email.
   */
  @Nullable
  public String getFallbackUniqueId() {
    return _fallbackUniqueId;
  }

  @Nullable
  @Getter
  public String getFirstName() {
    if (_firstName != null) {
      return _firstName;
    }
    return _firstName = getString(FIRSTNAME_KEY);
  }

  @NonNull
  public String getFullName() {
    // trim drops the joining space when one part is empty, for example "Ann" and "" gives "Ann".
    return (getFirstName() + " " + getLastName()).trim();
  }

  @Nullable
  @Getter
  public String getHomePhoneNumber() {
    if (_homePhoneNumber != null) {
      return _homePhoneNumber;
    }
    return _homePhoneNumber = getString(HOMEPHONENUMBER_KEY);
  }

  @NonNull
  public String getHomePhoneNumberFormatted() {
    String phoneNumber = getHomePhoneNumber();
    if ((phoneNumber == null) || (phoneNumber.length() == 0)) {
      return "";
    }

    // Needs at least seven consecutive leading digits: "5551234567" becomes "(555) 123-4567",
    // while "555-123-4567" does not match and is returned unchanged.
    return phoneNumber.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
  }

  @Nullable
  @Getter
  public String getHomeStoreNumber() {
    if (_homeStoreNumber != null) {
      return _homeStoreNumber;
    }
    return _homeStoreNumber = getString(HOME_STORE_NUMBER_KEY);
  }

  @Getter
  public boolean getIsXpRewardsSurveyEnabled() {
    if (_isXpRewardsSurveyEnabled != null) {
      return _isXpRewardsSurveyEnabled;
    }
    return _isXpRewardsSurveyEnabled = getBoolean(REWARDS_SURVEY_ENABLED_KEY);
  }

  @Nullable
  @Getter
  public String getLastName() {
    if (_lastName != null) {
      return _lastName;
    }
    return _lastName = getString(LASTNAME_KEY);
  }

  @Getter
  public long getLifetimePoints() {
    if (_lifetimePoints != null) {
      return _lifetimePoints;
    }
    return _lifetimePoints = getLong(LIFETIMEPOINTS_KEY);
  }

  @NonNull
  public String getLifetimePointsFormatted() {
    return POINTS_FORMAT.format(getLifetimePoints());
  }

  @Nullable
  @Getter
  public String getLoginEmail() {
    if (_loginEmail != null) {
      return _loginEmail;
    }
    return _loginEmail = getString(LOGINEMAIL_KEY);
  }

  @Nullable
  @Getter
  public String getLoginEmailAddress() {
    if (_loginEmailAddress != null) {
      return _loginEmailAddress;
    }
    return _loginEmailAddress = getString(LOGINEMAILADDRESS_KEY);
  }

  @NonNull
  public String getMainToken() {
    // Comes only from setMainToken, never from the JSON, and is not copied by copyFrom.
    if (access_token != null) {
      return access_token;
    }
    return "";
  }

  @Nullable
  @Getter
  public String getMobilePhoneNumber() {
    if (_mobilePhoneNumber != null) {
      return _mobilePhoneNumber;
    }
    return _mobilePhoneNumber = getString(MOBILEPHONENUMBER_KEY);
  }

  @NonNull
  public String getMobilePhoneNumberFormatted() {
    String phoneNumber = getMobilePhoneNumber();
    if ((phoneNumber == null) || (phoneNumber.length() == 0)) {
      return "";
    }
    return phoneNumber.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
  }

  @Nullable
  @Getter
  public String getOpenID() {
    if (_openID != null) {
      return _openID;
    }
    return _openID = getString(OPENID_KEY);
  }

  @Nullable
  @Getter
  public String getPeanutLabsUrl() {
    if (_peanutLabsUrl != null) {
      return _peanutLabsUrl;
    }
    return _peanutLabsUrl = getString(PEANUT_LABS_URL_KEY);
  }

  @Nullable
  @Getter
  public String getPhoneNumber() {
    if (_phoneNumber != null) {
      return _phoneNumber;
    }
    return _phoneNumber = getString(PHONENUMBER_KEY);
  }

  @NonNull
  public String getPhoneNumberFormatted() {
    String phoneNumber = getPhoneNumber();
    if ((phoneNumber == null) || (phoneNumber.length() == 0)) {
      return "";
    }

    return phoneNumber.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
  }

  @NonNull
  public Type getPreviousUserType() {
    return parseType(getPreviousTier());
  }

  /**
   * Returns STORE_CREDIT_UNKNOWN when the argument is null, when there is no card number, or when
   * the lookup throws. The argument is only null-checked; the stored value keyed by card number is
   * read through MainApplication.getContext().
   */
  public float getStoreCredit(@Nullable Context appCtx) {
    String cardNumber = getCardNumber();
    if ((appCtx == null) || (cardNumber == null) || (cardNumber.length() == 0)) {
      return User.STORE_CREDIT_UNKNOWN.floatValue();
    }
    try {
      return SharedPrefUtil.getStoreCredit(
          MainApplication.getContext(),
          cardNumber,
          User.STORE_CREDIT_UNKNOWN);
    } catch (Exception e) {
      return User.STORE_CREDIT_UNKNOWN.floatValue();
    }
  }

  @Getter
  public Date getTierExpirationDate() {
    if (_tierExpirationDate != null) {
      return _tierExpirationDate;
    }
    return _tierExpirationDate = getDate(TIEREXPIRATIONDATE_KEY);
  }

  public String getTierExpirationDateFormatted() {
    Date date = getTierExpirationDate();
    // DATE_UNKNOWN is inherited, and that date formats as "". Forcing UTC makes the shown day the
    // UTC calendar day, for example a UTC-midnight date keeps its own day even west of UTC.
    if (!date.equals(DATE_UNKNOWN)) {
      User.EXPIRATION_DATE_NEW_FORMAT.setTimeZone(
          TimeZone.getTimeZone("UTC"));
      return EXPIRATION_DATE_NEW_FORMAT.format(date);
    }
    return "";
  }

  /**
   * parseType never returns null, and a null stored by setType is recomputed on the next call, so
   * the result here is non-null.
   */
  @Nullable
  public Type getType() {
    if (_type == null) {
      _type = parseType(getTierString());
    }
    return _type;
  }

  /**
   * Uses the email when present. With no email, a GUEST gets the literal "GUEST" and any other
   * type gets the fallback id, which may be null.
   */
  public String getUniqueId() {
    String email = getEmailAddress();
    if ((email == null) || (email.length() == 0)) {
      Type type = getType();
      if (type == Type.GUEST) {
        return "GUEST";
      }
      return _fallbackUniqueId;
    }
    return email;
  }

  @Override
  public int hashCode() {
    // Standard 17 and 31 combination of the same three values equals compares, with 0 standing in
    // for a null part.
    int result = 17;
    String uniqueId = getUniqueId();
    result = 31 * result + ((uniqueId == null) ? 0 : uniqueId.hashCode());
    String firstName = getFirstName();
    result = 31 * result + ((firstName == null) ? 0 : firstName.hashCode());
    String lastName = getLastName();
    result = 31 * result + ((lastName == null) ? 0 : lastName.hashCode());
    return result;
  }

  @Getter
  private String getTierString() {
    if (_tierStr != null) {
      return _tierStr;
    }
    return _tierStr = getString(TIER_KEY);
  }

  @Getter
  private String getPreviousTier() {
    if (previousTier != null) {
      return previousTier;
    }
    return previousTier = getString(PREVIOUS_TIER_KEY);
  }

  @Getter
  public boolean isActivated() {
    if (_isActivated != null) {
      return _isActivated;
    }
    // Compared case-insensitively, so "activated" and "ACTIVATED" both count.
    return _isActivated = getString(STATUS_KEY).equalsIgnoreCase("Activated");
  }

  /**
   * Consults the current user rather than this instance. It is true when either the previous tier
   * or the current tier is ELITE_PRO.
   */
  public boolean isUserEliteRenewal() {
    User user = User.getCurrentUser();
    Type userType = user.getPreviousUserType();
    return userType == Type.ELITE_PRO || user.getType() == Type.ELITE_PRO;
  }

  public boolean isUserProRenewal() {
    User user = User.getCurrentUser();
    Type userType = user.getPreviousUserType();
    return userType == Type.PRO || user.getType() == Type.PRO;
  }

  /**
   * Derived from the tier string by getType, or set directly through setType.
   */
  @Nullable
  private Type _type;

  /**
   * Changes only the in-memory cache; it reaches storage once serializeUserToStorage runs.
   */
  public void setAvailablePoints(long pts) {
    _availablePoints = pts;
  }

  public void setCartId(@Nullable String cartId) {
    _cartId = cartId;
  }

  public void setFallbackUniqueId(@Nullable String fallbackUniqueId) {
    _fallbackUniqueId = fallbackUniqueId;
  }

  public void setLifetimePoints(long pts) {
    _lifetimePoints = pts;
  }

  public void setMainToken(@Nullable String token) {
    access_token = token;
  }

  public void setOpenID(@Nullable String openId) {
    // Null is stored as "" because the getter treats null as not cached; "" keeps it from reading
    // the JSON value back.
    _openID = (openId == null) ? "" : openId;
  }

  public void setStoreCredit(Context appCtx, float storeCredit) {
    // Skips the unknown marker and any negative amount, as well as a missing context or card
    // number.
    if ((storeCredit == User.STORE_CREDIT_UNKNOWN.floatValue()) ||
        (storeCredit < 0.0)) {
      return;
    }
    String cardNumber = getCardNumber();
    if ((appCtx == null) || (cardNumber == null) || (cardNumber.length() == 0)) {
      return;
    }
    try {
      SharedPrefUtil.setStoreCredit(appCtx, cardNumber, Math.max(0, storeCredit));
    } catch (Exception __) {
      // Ignored!
    }
  }

  public void setType(@Nullable Type type) {
    _type = type;
  }

  public void testLog() {
    // Runs only when the debug flag is on, and logs every line at error level.
    if (!Flags.DEBUG()) {
      return;
    }
    String tag = "User";
    LogUtil.Log.e(tag, "======== BEGIN LOGGING USER ========");
    LogUtil.Log.e(tag, "getFirstName() = '" + getFirstName() + "'");
    LogUtil.Log.e(tag, "getLastName() = '" + getLastName() + "'");
    LogUtil.Log.e(tag, "getEmailAddress() = '" + getEmailAddress() + "'");
    LogUtil.Log.e(tag, "getHomePhoneNumber() = '" + getHomePhoneNumber() + "'");
    LogUtil.Log.e(tag, "getMobilePhoneNumber() = '" + getMobilePhoneNumber() + "'");
    LogUtil.Log.e(tag, "getCardNumber() = '" + getCardNumber() + "'");
    LogUtil.Log.e(tag, "getTierExpirationDate() = '" + getTierExpirationDate() + "'");
    LogUtil.Log.e(tag, "getLifetimePoints() = '" + getLifetimePoints() + "'");
    LogUtil.Log.e(tag, "getLifetimePointsFormatted() = '" + getLifetimePointsFormatted() + "'");
    LogUtil.Log.e(tag, "getAvailablePoints() = '" + getAvailablePoints() + "'");
    LogUtil.Log.e(tag, "getAvailablePointsFormatted() = '" + getAvailablePointsFormatted() + "'");
    LogUtil.Log.e(tag, "isActivated() = '" + isActivated() + "'");
    LogUtil.Log.e(tag, "getType() = '" + getType() + "'");
    LogUtil.Log.e(tag, "======== END LOGGING USER ========");
  }

  /**
   * This field and _fallbackUniqueId exist only in memory through their setters; neither is read
   * from the JSON.
   */
  @Nullable
  private String _cartId;
  @Nullable
  private String _fallbackUniqueId;
  @Nullable
  private String _openID;
  @Nullable
  private String _firstName;
  @Nullable
  private String _lastName;
  @Nullable
  private String _emailAddress;
  @Nullable
  private String _loginEmailAddress;
  @Nullable
  private String _loginEmail;
  @Nullable
  private String _phoneNumber;
  @Nullable
  private String _homeStoreNumber;
  @Nullable
  private String _homePhoneNumber;
  @Nullable
  private String _mobilePhoneNumber;
  @Nullable
  private String _cardNumber;
  @Nullable
  private Date _tierExpirationDate;
  @Nullable
  private Integer _daysToExpire;
  @Nullable
  private Boolean _isActivated;
  @Nullable
  private Long _lifetimePoints;
  @Nullable
  private Long _availablePoints;
  @Nullable
  private String _peanutLabsUrl;
  @Nullable
  private Boolean _isXpRewardsSurveyEnabled;
  @Nullable
  private String access_token;
  @Nullable
  private String _tierStr;
  @Nullable
  private String previousTier;
  /**
   * Fixed by the constructor from the shape of the JSON string and copied by copyFrom; parseType
   * uses it to choose between UNACTIVATED and GUEST.
   */
  private boolean _isEmpty;

  /**
   * Matching is case-insensitive, and "Elite" maps to ELITE_PRO. Any other tier, such as "Gold",
   * gives UNACTIVATED for a user built from JSON and GUEST for an empty user.
   */
  private Type parseType(@NonNull String tier) {
    if (tier.equalsIgnoreCase("Basic")) {
      return Type.BASIC;
    }
    if (tier.equalsIgnoreCase("Pro")) {
      return Type.PRO;
    }
    if (tier.equalsIgnoreCase("Elite")) {
      return Type.ELITE_PRO;
    }
    if (!_isEmpty) {
      return Type.UNACTIVATED;
    }
    return Type.GUEST;
  }
}
