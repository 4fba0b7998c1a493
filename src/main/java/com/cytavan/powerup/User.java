/*
 * Models the loyalty customer on top of a JSON document read through the JsonWrapperModel base.
 * Profile getters look each value up once and keep it in a field, so the point setters and
 * copyFrom change what callers see without touching the JSON, and signOut clears those fields
 * along with type, session and profile. The membership type is derived lazily from the tier string
 * and the empty flag set in the constructor. Store credit lives in shared preferences keyed by
 * card number, messages are built from the rich push inbox, and the cart is pruned of invalid
 * items on every read.
 */
package com.cytavan.powerup;

import android.content.Context;

import com.cytavan.powerup.analytics.AnalyticsEventAddToCart;
import com.cytavan.powerup.utils.SharedPrefUtil;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushMessage;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import com.cytavan.utilities.utils.LogUtil.Log;

public class User extends JsonWrapperModel {
    public static final String SERIALIZED_FILENAME = "com.cytavan.powerup.User.ser";
    private static final String TAG = "User";

    private static final String STORECREDIT_PREFS_KEY = "storecredit";

    /**
     * Membership levels; parseType picks one from the tier string and whether the JSON was empty.
     */
    public enum Type {
        GUEST,
        UNACTIVATED,
        BASIC,
        PRO;

        /**
         * True only for BASIC and PRO; GUEST and UNACTIVATED give false.
         */
        public boolean isPur() {
            return (this == Type.BASIC || this == Type.PRO);
        }
    }

    public static User inflate(final String jsonStr) {
        return new User(jsonStr);
    }

    /**
     * A null string makes _isEmpty true in the constructor.
     */
    public static User emptyUser() {
        return new User((String) null);
    }

    private static final String[] FIRSTNAME_KEY = { "Customer:::FirstName" };
    private static final String[] LASTNAME_KEY = { "Customer:::LastName" };
    private static final String[] EMAILADDRESS_KEY = { "Customer:::EmailAddress" };
    private static final String[] HOMEPHONENUMBER_KEY = { "Customer:::HomePhoneNumber" };
    private static final String[] MOBILEPHONENUMBER_KEY = { "Customer:::MobilePhoneNumber" };
    private static final String[] CARDNUMBER_KEY = { "Customer:::LoyaltyMembership:::CardNumber" };
    private static final String[] STATUS_KEY = { "Customer:::LoyaltyMembership:::Status" };
    private static final String[] TIER_KEY = { "Customer:::LoyaltyMembership:::Tier" };
    private static final String[] TIEREXPIRATIONDATE_KEY = { "Customer:::LoyaltyMembership:::TierExpirationDate" };
    private static final String[] ADDRESS_KEY = { "Customer:::Address" };
    private static final String[] LIFETIMEPOINTS_KEY = { "Points:::Lifetime" };
    private static final String[] AVAILABLEPOINTS_KEY = { "Points:::Available" };

    /**
     * Groups digits with the default locale's separator, e.g. 1234567 becomes "1,234,567" in US
     * English; no decimals are printed.
     */
    public static final DecimalFormat POINTS_FORMAT = new DecimalFormat("###,###,###,###");
    private static final SimpleDateFormat EXPIRATION_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", App.LOCALE);

    /**
     * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, so an unknown credit is
     * recognised by comparing with this constant, not by its sign.
     */
    public static final Float STORE_CREDIT_UNKNOWN = Float.MIN_VALUE;

    private static final long serialVersionUID = 3L;

    /**
     * Transient, so it is null after deserialization and getMessages rebuilds it from the inbox.
     */
    private transient ArrayList<Message> _messages; // Not serializable

    private Profile _profile;
    private Session _session;
    private ArrayList<CartItem> _cart;
    private Type _type;
    /**
     * True when the JSON text was not an object; parseType reads it to choose between UNACTIVATED
     * and GUEST.
     */
    private boolean _isEmpty;

    // Used as the unique id when the user has no email address.
    private String _fallbackUniqueId;

    /**
     * These fields cache getter results; null means not yet read, and a getter whose lookup yields
     * null keeps reading the JSON on each call.
     */
    private String _firstName = null;
    private String _lastName = null;
    private String _emailAddress = null;
    private String _homePhoneNumber = null;
    private String _mobilePhoneNumber = null;
    private String _cardNumber = null;
    private Date _tierExpirationDate = null;
    private Address _address = null;
    private Boolean _isActivated = null;
    private Long _lifetimePoints = null;
    private Long _availablePoints = null;

    private String _tierStr = null;

    private User(final String jsonStr) {
        super(jsonStr);
        // Only a shape check on the ends: "{}" counts as non-empty, while null, "[]" or text with
        // surrounding whitespace count as empty.
        _isEmpty = (jsonStr == null || !jsonStr.startsWith("{") || !jsonStr.endsWith("}")) ? true : false;
        precacheGetters();
    }

    /**
     * All three names must be non-blank after trimming; the address check runs only when
     * requireValidatedAddress is true.
     */
    public boolean canExpressOrderReward(boolean requireValidatedAddress) {
        String firstName = getFirstName().trim();
        String lastName = getLastName().trim();
        String emailAddr = getEmailAddress().trim();
        Address addr = getAddress();

        if (firstName.length() == 0 ||
            lastName.length() == 0 ||
            emailAddr.length() == 0 ||
            (requireValidatedAddress && !addr.isValidForRewardOrdering())
        ) {
            return false;
        }
        return true;
    }

    /**
     * Identifies the user, either by email address or a fallback id.
     * @return the user id
     */
    public String getUniqueId() {
        String uniqueId = getEmailAddress();
        if (uniqueId == null || uniqueId.length() == 0) {
            // Email wins when non-empty; otherwise GUEST users share the literal "GUEST", and
            // others get _fallbackUniqueId, which stays null until setFallbackUniqueId is called.
            uniqueId = getType() == Type.GUEST ? "GUEST" : _fallbackUniqueId;
        }
        return uniqueId;
    }

    /**
     * Sets the id used when the user has no email address.
     * @param fallbackId
     */
    public void setFallbackUniqueId(final String fallbackId) {
        _fallbackUniqueId = fallbackId;
    }

    /**
     * Reads the store credit shared pref.
     * @return Float.MIN_VALUE if not found
     */
    public float getStoreCredit() {
        // Returned unchanged when there is no context, no card number, no stored value or the
        // preference read throws.
        float credit = STORE_CREDIT_UNKNOWN;
        Context context = App.context();
        String cardNum = getCardNumber();
        if (context != null && cardNum != null && cardNum.length() != 0) {
            try {
                // Each card has its own preferences file named after it, e.g. card 123 uses
                // "123.storecredit", holding one float under "storecredit".
                credit = SharedPrefUtil.getSharedPrefs(context, cardNum + "." + STORECREDIT_PREFS_KEY)
                    .getFloat(STORECREDIT_PREFS_KEY, STORE_CREDIT_UNKNOWN);
            }
            catch (Exception e) { }
        }
        return credit;
    }

    /**
     * Saves the store credit shared pref.
     * @param credit
     */
    public void setStoreCredit(float credit) {
        Context context = App.context();
        String cardNum = getCardNumber();
        if (context != null && cardNum != null && cardNum.length() != 0) {
            try {
                SharedPrefUtil.getSharedPrefs(context, cardNum + "." + STORECREDIT_PREFS_KEY)
                    .edit()
                    .putFloat(STORECREDIT_PREFS_KEY, Math.max(0, credit))
                    .apply();
            }
            catch (Exception e) { }
            // The UI refresh runs whenever context and card exist, even if the write above threw.
            DrawerFragment.refreshCredit();
            ActionBarManager.instance().notifyCreditUpdated();
        }
    }

    @Getter
    public String getFirstName() {
        // Caches the first non-null lookup; later calls return the field until signOut or copyFrom
        // replaces it.
        return (_firstName != null ? _firstName : (_firstName = getString(FIRSTNAME_KEY)));
    }

    @Getter
    public String getLastName() {
        return (_lastName != null ? _lastName : (_lastName = getString(LASTNAME_KEY)));
    }

    public String getFullName() {
        // Trimming drops the joining space when either name is empty, e.g. "Ann" and "" give
        // "Ann".
        return (getFirstName() + " " + getLastName()).trim();
    }

    @Getter
    public String getEmailAddress() {
        return (_emailAddress != null ? _emailAddress : (_emailAddress = getString(EMAILADDRESS_KEY)));
    }

    @Getter
    public String getHomePhoneNumber() {
        return (_homePhoneNumber != null ? _homePhoneNumber : (_homePhoneNumber = getString(HOMEPHONENUMBER_KEY)));
    }

    public String getHomePhoneNumberFormatted() {
        String phoneNumber = getHomePhoneNumber();
        if (phoneNumber != null && phoneNumber.length() != 0) {
            // Formats the first run of seven or more digits as 3-3-rest, e.g. "1234567890" becomes
            // "(123) 456-7890"; text with no such run is returned unchanged.
            phoneNumber = phoneNumber.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
        }
        else {
            phoneNumber = "";
        }
        return phoneNumber;
    }

    @Getter
    public String getMobilePhoneNumber() {
        return (_mobilePhoneNumber != null ? _mobilePhoneNumber : (_mobilePhoneNumber = getString(MOBILEPHONENUMBER_KEY)));
    }

    public String getMobilePhoneNumberFormatted() {
        String phoneNumber = getMobilePhoneNumber();
        if (phoneNumber != null && phoneNumber.length() != 0) {
            phoneNumber = phoneNumber.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
        }
        else {
            phoneNumber = "";
        }
        return phoneNumber;
    }

    public String getBestPhoneNumber() {
        String homePhoneNumber = getHomePhoneNumber();
        String mobilePhoneNumber = getMobilePhoneNumber();
        String bestPhoneNumber = "";
        // Home number is preferred; mobile is used only when home is null or empty, and "" is
        // returned when both are.
        if (homePhoneNumber != null && homePhoneNumber.length() != 0) {
            bestPhoneNumber = homePhoneNumber;
        }
        else if (mobilePhoneNumber != null && mobilePhoneNumber.length() != 0) {
            bestPhoneNumber = mobilePhoneNumber;
        }
        return bestPhoneNumber;
    }

    public String getBestPhoneNumberFormatted() {
        String homePhoneNumber = getHomePhoneNumberFormatted();
        String mobilePhoneNumber = getMobilePhoneNumberFormatted();
        String bestPhoneNumber = "";
        // Same home-before-mobile order over the formatted strings, which are never null.
        if (homePhoneNumber != null && homePhoneNumber.length() != 0) {
            bestPhoneNumber = homePhoneNumber;
        }
        else if (mobilePhoneNumber != null && mobilePhoneNumber.length() != 0) {
            bestPhoneNumber = mobilePhoneNumber;
        }
        return bestPhoneNumber;

    }

    @Getter
    public String getCardNumber() {
        return (_cardNumber != null ? _cardNumber : (_cardNumber = getString(CARDNUMBER_KEY)));
    }

    @Getter
    public Date getTierExpirationDate() {
        return (_tierExpirationDate != null ? _tierExpirationDate : (_tierExpirationDate = getDate(TIEREXPIRATIONDATE_KEY)));
    }

    public String getTierExpirationDateFormatted() {
        Date expDate = getTierExpirationDate();
        // DATE_UNKNOWN from the base class marks a missing date and formats as an empty string.
        return (!expDate.equals(DATE_UNKNOWN) ? EXPIRATION_DATE_FORMAT.format(expDate) : "");
    }

    // A basic member whose tier expiration date has passed.
    public boolean isLapsedPro() {
        if (getType() == Type.BASIC) {
            Date expDate = getTierExpirationDate();
            // An unknown date never counts as lapsed, and PRO, GUEST and UNACTIVATED users always
            // return false.
            if (!expDate.equals(DATE_UNKNOWN) && expDate.before(new Date())) {
                return true;
            }
        }
        return false;
    }

    @Getter
    public Address getAddress() {
        return (_address != null ? _address : (_address = getAddress(ADDRESS_KEY)));
    }

    @Getter
    public boolean isActivated() {
        // Status text must equal "Activated" ignoring case; the result is cached as a Boolean.
        return (_isActivated != null ? _isActivated : (_isActivated = (getString(STATUS_KEY).equalsIgnoreCase("Activated"))));
    }

    @Getter
    public long getLifetimePoints() {
        return (_lifetimePoints != null ? _lifetimePoints : (_lifetimePoints = getLong(LIFETIMEPOINTS_KEY)));
    }

    @Getter
    public long getAvailablePoints() {
        return (_availablePoints != null ? _availablePoints : (_availablePoints = getLong(AVAILABLEPOINTS_KEY)));
    }

    public String getLifetimePointsFormatted() {
        return POINTS_FORMAT.format(getLifetimePoints());
    }

    public String getAvailablePointsFormatted() {
        return POINTS_FORMAT.format(getAvailablePoints());
    }

    public void setAvailablePoints(long points) {
        // Overrides the cached value, so later getAvailablePoints calls ignore the JSON until
        // signOut or copyFrom, then redraws the point displays.
        _availablePoints = points;
        RewardsMainFragment.refreshPoints();
        AccountDetailsFragment.refreshPoints();
    }

    public void setLifetimePoints(long points) {
        _lifetimePoints = points;
        RewardsMainFragment.refreshPoints();
        AccountDetailsFragment.refreshPoints();
    }

    public ArrayList<Message> getMessages() {
        if (_messages == null) {
            _messages = new ArrayList<Message>();
            // Built once from the inbox; later inbox changes appear only after _messages is reset
            // by setMessages(null) or signOut.
            final Collection<RichPushMessage> richPushMessages = RichPushInbox.shared().getMessages();
            for (RichPushMessage message : richPushMessages) {
                _messages.add(new Message(message));
            }
        }
        return _messages;
    }

    public void setMessages(ArrayList<Message> messages) {
        _messages = messages;
    }

    public Profile getProfile() {
        if (_profile == null) {
            _profile = new Profile();
        }
        return _profile;
    }

    public Session getSession() {
        if (_session == null) {
            _session = new Session();
        }
        return _session;
    }

    public ArrayList<CartItem> getCart() {
        if (_cart == null) {
            _cart = new ArrayList<CartItem>();
        }
        // Runs on every call, so callers always get the list with invalid items already removed.
        validateCart();
        return _cart;
    }

    private void validateCart() {
        if (_cart == null) {
            return;
        }
        // Iterator.remove is used because removing from the list inside a for-each loop would
        // throw ConcurrentModificationException.
        Iterator<CartItem> it = _cart.iterator();
        while (it.hasNext()) {
            CartItem ci = it.next();
            if (!ci.isValid()) {
                Log.e(TAG, "INVALID CART ITEM FOUND, DELETING");
                it.remove();
            }
        }
    }

    public int getCartTotalQuantity() {
        int count = 0;
        for (CartItem ci : getCart()) {
            count += ci.getQuantity();
        }
        return count;
    }

    public boolean addItemToCart(final CartItem addItem) {
        // The analytics event is sent before the cart changes and uses App.getUser_2(), not this
        // instance.
        new AnalyticsEventAddToCart(
            App.getUser_2().getCardNumber(),
            App.getUser_2().getEmailAddress(),
            addItem.getProductId())
        .send();

        for (CartItem ci : getCart()) {
            // Items are matched by SKU; a match only increments its quantity, and the returned
            // flag comes from incrementQuantity.
            if (ci.getSku().equals(addItem.getSku())) {
                return ci.incrementQuantity();
            }
        }
        // New items go to the front, so the newest distinct item is listed first.
        getCart().add(0, addItem);
        return true;
    }

    public void clearCart() {
        getCart().clear();
    }

    public Type getType() {
        if (_type == null) {
            parseType();
        }
        return _type;
    }

    public String getMainToken() {
        return getSession().getToken();
    }

    public void setMainToken(final String token) {
        getSession().setToken(token);
    }

    public void signOut() {
        // Session, profile and cached values are dropped; the cart, _fallbackUniqueId and the JSON
        // held by the base class are not touched here.
        _messages = null;
        _profile = null;
        _session = null;
        _type = null;
        _isEmpty = true;

        _firstName = null;
        _lastName = null;
        _emailAddress = null;
        _homePhoneNumber = null;
        _mobilePhoneNumber = null;
        _cardNumber = null;
        _tierExpirationDate = null;
        _address = null;
        _isActivated = null;
        _lifetimePoints = null;
        _availablePoints = null;

        _tierStr = null;

        // Persists the cleared state straight away through App.
        App.serializeUserToStorage(false);
    }

    /**
     * Copies only the cached values and empty flag, not fromUser's JSON, session, cart or
     * messages; any value fromUser had not read yet arrives as null and is then read from this
     * instance's own JSON.
     */
    public void copyFrom(final User fromUser) {
        _isEmpty = fromUser._isEmpty;

        _firstName = fromUser._firstName;
        _lastName = fromUser._lastName;
        _emailAddress = fromUser._emailAddress;
        _homePhoneNumber = fromUser._homePhoneNumber;
        _mobilePhoneNumber = fromUser._mobilePhoneNumber;
        _cardNumber = fromUser._cardNumber;
        _tierExpirationDate = fromUser._tierExpirationDate;
        _address = fromUser._address;
        _isActivated = fromUser._isActivated;
        _lifetimePoints = fromUser._lifetimePoints;
        _availablePoints = fromUser._availablePoints;
        _tierStr = fromUser._tierStr;

        // Type and profile are reset so the next getType reparses using the copied tier string and
        // empty flag.
        _type = null;
        _profile = null;

        App.serializeUserToStorage(false);
    }

    public void testLog() {
    }

    @Getter
    private String getTierString() {
        return (_tierStr != null ? _tierStr : (_tierStr = getString(TIER_KEY)));
    }

    private void parseType() {
        String tierStr = getTierString();
        // Tier matching ignores case, so "pro" and "PRO" both give PRO; any other tier gives
        // UNACTIVATED for a non-empty user and GUEST otherwise.
        if (tierStr.equalsIgnoreCase("Basic")) {
            _type = Type.BASIC;
        }
        else if (tierStr.equalsIgnoreCase("Pro")) {
            _type = Type.PRO;
        }
        else if (!_isEmpty) {
            _type = Type.UNACTIVATED;
        }
        else {
            _type = Type.GUEST;
        }
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof User) {
            User lhs = (User) o;
            // Equal when unique ids (null-tolerant), first names and last names match; hashCode
            // uses the same three values so equal users hash alike.
            equal = (
                (getUniqueId() == null ? lhs.getUniqueId() == null : getUniqueId().equals(lhs.getUniqueId())) &&
                getFirstName().equals(lhs.getFirstName()) &&
                getLastName().equals(lhs.getLastName())
            );
        }
        return equal;
    }

    @Override
    public int hashCode() {
        String uniqueId = getUniqueId();
        String firstName = getFirstName();
        String lastName = getLastName();

        // The usual 17/31 mix over the same fields equals compares, with null contributing 0.
        int hash = 17;
        hash = 31 * hash + (uniqueId == null ? 0 : uniqueId.hashCode());
        hash = 31 * hash + (firstName == null ? 0 : firstName.hashCode());
        hash = 31 * hash + (lastName == null ? 0 : lastName.hashCode());
        return hash;
    }

}
