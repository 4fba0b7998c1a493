/*
 * Models one analytics event and turns it into a JSON object string by joining text fragments by
 * hand. initEvent fills the shared header fields from helper classes: type, deployment type, a
 * UUID id, device, session, previous event, sequence number and timestamp. The setters then adjust
 * those fields, mostly turning null into an empty string. toString joins the header fragment from
 * serializeEventCommonDataJson with the fragment that serializeEventDataJson returns, which is
 * empty in this class. The header, profile and user fragments are built through
 * constructJsonElement, which writes "key": value pairs and drops null or empty values, so an
 * absent field leaves no key behind. The AnalyticsEventType enum supplies the text written under
 * the event key.
 */
package com.cytavan.utilities.analytics;

import android.text.TextUtils;

import com.cytavan.utilities.constants.Flags;
import com.cytavan.utilities.constants.Localize;
import com.cytavan.utilities.constants.Longs;
import com.cytavan.utilities.utils.AnalyticsUtil;
import com.cytavan.utilities.utils.DeviceUtil;
import com.cytavan.utilities.utils.LogUtil;
import com.cytavan.utilities.utils.SharedPrefUtil;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base class for analytics event
 */
@Instrumented
@SuppressWarnings("unused")
public class AnalyticsEventBase implements Serializable {
  /**
   * Java compares this id when it deserializes. A stored instance whose id differs from the
   * running class fails with InvalidClassException, so changing the value makes earlier serialized
   * events unreadable.
   */
  private static final long serialVersionUID = Longs.SERIALIZATION_MODEL_VERSION_NUMBER();
  /**
   * Prefix for the error that is logged when a map value cannot be turned into a nested JSON
   * object.
   */
  private static final String TAG = AnalyticsEventBase.class.getSimpleName();
  public static final String OS_NAME = "Android";
  // region JSON Event Labels
  public static final String EVENT_LABEL = "event";
  /**
   * Keys used in the JSON output. constructJsonElement trims each key before writing it, so
   * whitespace around any of these labels never reaches the output when it is written through that
   * method.
   */
  public static final String DEPLOYTYPE_LABEL = "deploytype";
  public static final String UNIQUEID_LABEL = "id";
  public static final String DEVICEID_LABEL = "mid";
  public static final String SESSIONID_LABEL = "sid";
  public static final String SEQUENCE_LABEL = "seq";
  public static final String PREVIOUS_EVENT = "PreviousEvent";
  public static final String POWERUP_MEMBERSHIP = "PowerUpMemberShip";
  public static final String HOME_STORE_NUMBER_LABEL = "homeStoreNumber";
  public static final String TIMESTAMP_LABEL = "ts";
  public static final String OSVERSION_LABEL = "osver";
  public static final String OSARCH_LABEL = "osarch";
  public static final String OSCPU_LABEL = "oscpu";
  public static final String MACADDRESS_LABEL = "mac_addr";
  public static final String NETTYPE_LABEL = "nettype";
  public static final String APPNAME_LABEL = "app_name";
  public static final String APPVERSION_LABEL = "app_version";
  public static final String APPID_LABEL = "app_id";
  public static final String TIMEZONE_LABEL = "tz";
  public static final String MODEL_LABEL = "model";
  public static final String URITYPE_LABEL = "uriType";
  public static final String IMAGEURI_LABEL = "imageUri";
  /**
   * URI_LABEL and URI hold the same string, so both name the same JSON key. SKU_LABEL and
   * APP_CHECKOUT_SKU likewise share "sku".
   */
  public static final String URI_LABEL = "uri";
  public static final String URI = "uri";
  public static final String VIDEOURL_LABEL = "videoUrl";
  public static final String STATUS_LABEL = "status";
  public static final String ARTICLEURL_LABEL = "articleUrl";
  public static final String DISPLAYORDER_LABEL = "displayOrder";
  public static final String DATA_LABEL = "data";
  public static final String FAILINGURL_LABEL = "failingUrl";
  public static final String HTTPRESPONSESTATUS_LABEL = "httpResponseStatus";
  public static final String LATITUDE_LABEL = "latitude";
  public static final String LONGITUDE_LABEL = "longitude";
  public static final String ACCURACY_LABEL = "accuracy";
  public static final String ACTIVATESTARTLOCATION_LABEL = "activateStartLocation";
  public static final String DEVICENAME_LABEL = "un";
  public static final String USER_LABEL = "user";
  public static final String DIGITAL_PRODUCTID_LABEL = "digital_product_id";
  public static final String PRODUCTID_LABEL = "product_id";
  public static final String AVAILABILITY = "availability";
  public static final String PLATFORM_LABEL = "platform";
  public static final String STORENUMBER_LABEL = "storeNumber";
  public static final String LOYALTYCARD_LABEL = "loyaltyCardNumber";
  public static final String EMAIL_LABEL = "email";
  public static final String DEVICEVARIANTTITLE_LABEL = "deviceVariantTitle";
  public static final String CALLTOACTIONTEXT_LABEL = "callToActionText";
  public static final String STATUSKEY_LABEL = "statusKey";
  public static final String POINTCOST_LABEL = "pointCost";
  public static final String FROMPRODUCTPAGE_LABEL = "fromProductPage";
  public static final String PRIMARY_CONSOLE_LABEL = "primaryConsole";
  public static final String ALL_CONSOLES_LABEL = "allConsoles";
  public static final String AVATAR_LABEL = "avatar";
  public static final String TABNAME_LABEL = "tabName";
  public static final String RELEASEDATESTR_LABEL = "releaseDateString";
  public static final String TRADEQUOTEID_LABEL = "tradeQuoteId";
  public static final String SKU_LABEL = "sku";
  public static final String DEVICETOKEN_LABEL = "deviceToken";
  public static final String ERROR_CODE_LABEL = "error_code";
  public static final String REASON_LABEL = "reason";
  public static final String LOGIN_LABEL = "login";
  public static final String NUMITEMS_LABEL = "numItems";
  public static final String FIRSTNAME_LABEL = "firstName";
  public static final String LASTNAME_LABEL = "lastName";
  public static final String PHONENUMBER_LABEL = "phoneNumber";
  public static final String ACTION_LABEL = "action";
  public static final String SECTION_NAME_LABEL = "section_name";
  public static final String SEARCH_TITLE_LABEL = "search_title";
  public static final String SEARCH_TERM_LABEL = "search_term";
  public static final String SEARCH_FILTER_LABEL = "search_filter";
  public static final String REWARDID_LABEL = "reward_id";
  public static final String ACTIVEOFFERCOUPONID_LABEL = "activeoffer_coupon_id";
  public static final String COUNT_LABEL = "count";
  public static final String VALUE_LABEL = "value";
  public static final String SAVED_OFFER_COUNT_LABEL = "numSavedOffers";
  public static final String TRADE_CREDIT_LABEL = "tradeCredit";
  public static final String TERM_LABEL = "term";
  public static final String BUTTON_LABEL = "button";
  public static final String CODE_LABEL = "code";

  // region GI REGISTER
  public static final String APP_CHECKOUT_AGE_GATE_RESULT = "age";
  public static final String APP_CHECKOUT_CONDITION = "condition";
  public static final String APP_CHECKOUT_QUANTITY = "qty";
  public static final String APP_CHECKOUT_PROMO_CODE = "promocode";
  public static final String APP_CHECKOUT_SKU = "sku";
  public static final String APP_CHECKOUT_PRICE = "price";
  public static final String APP_CHECKOUT_PRODUCTS = "products";

  // region APP_CHECKOUT
  public static final String APP_CHECKOUT_TAX = "tax";
  public static final String APP_CHECKOUT_ORDER_ID = "orderid";
  public static final String APP_CHECKOUT_TENDER_TYPE = "tendertype";
  public static final String APP_CHECKOUT_BALANCE_APPLIED = "balanceapplied";
  // endregion

  // region GI REGISTER
  public static final String APP_CHECKOUT_SHIPMENT = "shipment";
  // endregion

  // region "ProfileRefactoring"
  public static final String HOPS_EMAIL_KEY = "HOPSEMAIL";
  public static final String LOGGED_IN_STATUS = "LoggedInStatus";
  public static final String IS_BOPSENABLED = "BOPSEnabled";
  /**
   * The trailing space here and in STORE_ID stays only where the string is used as is. When either
   * is passed as a key through constructJsonElement, which trims keys, the space is dropped.
   */
  public static final String IS_ONLINEENABLED = "BuyOnlineEnabled ";
  public static final String IS_PREORDERENABLED = "Pre-OrderEnabled";
  public static final String IS_HOPSENABLED = "HOPSEnabled";
  public static final String PRODUCTNAME = "ProductName";
  public static final String PRODUCTTYPE = "ProductType";
  public static final String PRODUCTSECTION = "Section:Subsection";
  public static final String HOMESTORE = "HomeStore";
  public static final String MALL_NAME = "Mall_Name";
  public static final String PRICE = "ProductPrice";
  public static final String BOPSSTORE = "PickUpStore";
  public static final String DELIVERYOPTION = "delivery_option";
  public static final String STORE_ID = "Store_ID ";
  public static final String CAPTURE_MESSAGE_TITLE = "CaptureMessageTitle";
  public static final String NOTIFICATION_TITLE = "NotificationTitle";
  public static final String STOREID = "PickUpStoreID";
  //endregion

  private AnalyticsEventType _eventType = null;

  /**
   * Kinds of event. getEventType calls toString, so the text written under EVENT_LABEL comes from
   * the switch below, not from the constant's name().
   */
  public enum AnalyticsEventType {
    START,
    LOGIN,
    AUTH_FAILURE,
    PUSH_NOTIFICATION_REGISTERED,
    PUSH_NOTIFICATION_ACTED_ON,
    PRODUCT_DETAILS,
    TRADECENTER_LANDING,
    HOME_SCREEN_LOADED,
    PRODUCT_SEARCH_CATALOG,
    ADD_TO_CART,
    CARTPAGEVIEW,
    CHECKOUTPAGEVIEW,
    STORELOCATION,
    CHECKOUT,
    STORE_LOCATOR,
    WR_BEGIN,
    HOPS_BEGIN,
    WR_PERSONAL_INFO,
    HOPS_PERSONAL_INFO,
    WR_COMPLETE,
    HOPS_COMPLETE,
    SHOP_LANDING,
    USER_ACCOUNT_LOCKED,
    FORGOT_PASSWORD,
    FORGOT_PASSWORD_SUCCESS,
    FORGOT_PASSWORD_FAILURE,
    FORGOT_USERNAME,
    FORGOT_USERNAME_SUCCESS,
    FORGOT_USERNAME_FAILURE,
    SELECT_EMAIL_FOR_RESET,
    FOREGROUND,
    BACKGROUND,
    CHECK_AVAILABILITY,
    GEOLOCATION,
    GET_DIRECTIONS,
    CALL_STORE,
    BANNER_CLICKED,
    ACTIVATE_POWERUP,
    STORE_CHECKIN_START,
    STORE_CHECKIN_COMPLETE,
    ENROLL,
    END,
    CRASH,
    HTTP_NETWORK_ERROR,
    HTTP_OFFLINE_ERROR,
    STORE_DETAILS,
    PRODUCT_VIEW_VIDEO,
    PRODUCT_VIEW_SCREENSHOTS,
    MESSAGES_LIST,
    MESSAGE_DETAILS,
    PRODUCT_SCAN_BARCODE,
    DIGITALLOCKER_LIST,
    DIGITALLOCKER_DETAILS,
    ACTIVEOFFERS_LIST,
    ACTIVEOFFERS_DETAILS,
    MENU_OPENED,
    ABOUT_TERMS,
    ABOUT_PRIVACYPOLICY,
    ABOUT_FEEDBACK,
    REWARD_LANDING,
    LIBRARY_TAP,
    REWARD_BUTTON_TAP,
    SHOP_SECTION,
    SAVED_SEARCH_ACTION,
    AVATAR_SELECTED,
    TRADE_CREDIT_REFRESH,
    TRADE_CARD_ADD_BEGIN,
    TRADE_CARD_PIN_SUPPLIED,
    TRADE_CARD_PIN_FAILURE,
    TRADE_CARD_PIN_VALIDATED,
    PUR_CARD_EXPOSED,
    TRADE_CARD_HIDDEN,
    HOME_STORE_SET,
    SETTINGS_SELECTED,
    PUSH_SETTINGS_SELECTED,
    REWARDS_SEARCH,
    REWARD_REDEEM_START,
    REWARD_REDEEM_COMPLETE,
    REWARD_ACCOUNT_DETAILS,
    REWARD_MEMBERACTIVITY_LIST,
    PREORDERS_LIST,
    PREORDER_DETAILS,
    TRADE_PRODUCT_DETAILS,
    TRADE_DEVICE_DETAILS,
    TRADE_ESTIMATE_SAVED,
    TRADE_ESTIMATE_LIST,
    TRADE_ESTIMATE_REFRESH,
    GI_LANDING,
    GI_DETAILS,
    APP_CHECKOUT_PAY_PAL_TAP,
    APP_CHECKOUT_AGE_GATE,
    APP_CHECKOUT_CANCEL,
    APP_CHECKOUT_CART,
    APP_CHECKOUT_GIFT_CARD_FAILURE,
    APP_CHECKOUT_TRADE_CREDIT_FAILURE,
    APP_CHECKOUT_PROMO_CODE_FAILURE,
    APP_CHECKOUT_GIFT_CARD_APPLIED,
    APP_CHECKOUT_TRADE_CREDIT_APPLIED,
    APP_CHECKOUT_GIFT_CARD_DATA_SUPPLIED,
    APP_CHECKOUT_TRADE_CREDIT_DATA_SUPPLIED,
    APP_CHECKOUT_SHIPPING_EXPOSED,
    APP_CHECKOUT_DELIVERY_OPTIONS_EXPOSED,
    APP_CHECKOUT_PAYMENT_METHODS_EXPOSED,
    APP_CHECKOUT_PROMOCODE_SUCCESS,
    APP_CHECKOUT_PAYMENT_METHOD,
    APP_CHECKOUT_CONFIRMAITON,
    APP_CHECKOUT_PRODUCT_REMOVE_FROM_CART,
    APP_CHECKOUT_ORDER_FAILURE,
    FORCE_PASSWORD_EXPOSED,
    FORCE_PASSWORD_SUCCESS,
    FORCE_PASSWORD_FAILURE,
    FORCE_PASSWORD_CONTINUE_AS_GUEST,
    LOGIN_CONTINUE_AS_GUEST,
    DEEPLINK,
    TOOGLEON_PICKUPATSTORE,
    TOOGLEOFF_PICKUPATSTORE,
    CHANGESTORELINK,
    BUTTONCLICKPAYLATER,
    BUTTONCLICKPAYNOW,
    PRODUCTDETAILPAGEVIEW,
    UNKNOWN;

    @Override
    public String toString() {
      // Starts at the fallback text, so a constant that the switch does not match keeps this
      // value.
      String result = "Unknown_Or_Not_Set";

      switch (this) {
        case START: {
          // The strings are emitted exactly as written. Renaming one changes the event name in
          // every serialized event of that type. Some names use a "ti." prefix and others use an
          // Area_Action pattern.
          result = "ti.start";
          break;
        }
        case LOGIN: {
          result = "Login";
          break;
        }
        case AUTH_FAILURE: {
          result = "httpAuthorizationFailure";
          break;
        }
        case PUSH_NOTIFICATION_REGISTERED: {
          result = "PushNotification_Registered";
          break;
        }
        case PUSH_NOTIFICATION_ACTED_ON: {
          result = "PushNotification_ActedOn";
          break;
        }
        case PRODUCT_DETAILS: {
          result = "Product_Details";
          break;
        }
        case TRADECENTER_LANDING: {
          result = "TC.Landing";
          break;
        }
        case HOME_SCREEN_LOADED: {
          result = "HomeScreenLoaded";
          break;
        }
        case PRODUCT_SEARCH_CATALOG: {
          result = "Product_SearchCatalog";
          break;
        }
        case ADD_TO_CART: {
          result = "Product_AddToCart";
          break;
        }
        case CHECKOUT: {
          result = "Checkout_Tap";
          break;
        }
        case STORE_LOCATOR: {
          result = "Store_Locator";
          break;
        }
        case WR_BEGIN: {
          result = "WR_Begin";
          break;
        }
        case HOPS_BEGIN: {
          result = "HOPS_Begin";
          break;
        }
        case WR_PERSONAL_INFO: {
          result = "WR_PersonalInfo";
          break;
        }
        case HOPS_PERSONAL_INFO: {
          result = "HOPS_PersonalInfo";
          break;
        }
        case WR_COMPLETE: {
          result = "WR_Complete";
          break;
        }
        case HOPS_COMPLETE: {
          result = "HOPS_Complete";
          break;
        }
        case SHOP_LANDING: {
          result = "Shop_Landing";
          break;
        }
        case FORGOT_PASSWORD: {
          result = "ForgotPassword_Tap";
          break;
        }
        case FORGOT_PASSWORD_SUCCESS: {
          result = "ForgotPassword_Success";
          break;
        }
        case FORGOT_PASSWORD_FAILURE: {
          result = "ForgotPassword_Failure";
          break;
        }
        case FORGOT_USERNAME: {
          result = "ForgotUsername_Tap";
          break;
        }
        case FORGOT_USERNAME_SUCCESS: {
          result = "ForgotUsername_Success";
          break;
        }
        case FORGOT_USERNAME_FAILURE: {
          result = "ForgotUsername_Failure";
          break;
        }
        case SELECT_EMAIL_FOR_RESET: {
          result = "SelectEmailForReset_Tap";
          break;
        }
        case FOREGROUND: {
          result = "ti.foreground";
          break;
        }
        case BACKGROUND: {
          result = "ti.background";
          break;
        }
        case CHECK_AVAILABILITY: {
          result = "Product_CheckAvailability";
          break;
        }
        case GEOLOCATION: {
          result = "ti.geo";
          break;
        }
        case GET_DIRECTIONS: {
          result = "GetDirections";
          break;
        }
        case CALL_STORE: {
          result = "CallStore";
          break;
        }
        case BANNER_CLICKED: {
          result = "BannerClicked";
          break;
        }
        case ACTIVATE_POWERUP: {
          result = "Activate_Tap";
          break;
        }
        case STORE_CHECKIN_START: {
          result = "Checkin_Start";
          break;
        }
        case STORE_CHECKIN_COMPLETE: {
          result = "Checkin_Complete";
          break;
        }
        case ENROLL: {
          result = "ti.enroll";
          break;
        }
        case END: {
          result = "ti.end";
          break;
        }
        case CRASH: {
          result = "ti.crash";
          break;
        }
        case HTTP_NETWORK_ERROR: {
          result = "httpNetworkError";
          break;
        }
        case HTTP_OFFLINE_ERROR: {
          result = "isOfflineError";
          break;
        }
        case STORE_DETAILS: {
          result = "Store_Details";
          break;
        }
        case PRODUCT_VIEW_VIDEO: {
          result = "Product_ViewVideo";
          break;
        }
        case PRODUCT_VIEW_SCREENSHOTS: {
          result = "Product_ViewScreenshots";
          break;
        }
        case MESSAGES_LIST: {
          result = "MessageCenter_List";
          break;
        }
        case MESSAGE_DETAILS: {
          result = "MessageCenter_Details";
          break;
        }
        case PRODUCT_SCAN_BARCODE: {
          result = "Product_ScanBarcode";
          break;
        }
        case DIGITALLOCKER_LIST: {
          result = "DigitalLocker_List";
          break;
        }
        case DIGITALLOCKER_DETAILS: {
          result = "DigitalLocker_Details";
          break;
        }
        case ACTIVEOFFERS_LIST: {
          result = "ActiveOffers_List";
          break;
        }
        case ACTIVEOFFERS_DETAILS: {
          result = "ActiveOffers_Details";
          break;
        }
        case MENU_OPENED: {
          result = "Menu_Opened";
          break;
        }
        case ABOUT_TERMS: {
          result = "About_Terms";
          break;
        }
        case ABOUT_PRIVACYPOLICY: {
          result = "About_PrivacyPolicy";
          break;
        }
        case ABOUT_FEEDBACK: {
          result = "About_Feedback";
          break;
        }
        case REWARD_LANDING: {
          result = "Reward_Landing";
          break;
        }
        case LIBRARY_TAP: {
          result = "Library_Tap";
          break;
        }
        case REWARD_BUTTON_TAP: {
          result = "Reward_RewardsButtonTap";
          break;
        }
        case SHOP_SECTION: {
          result = "Shop_Section";
          break;
        }
        case SAVED_SEARCH_ACTION: {
          result = "Shop_SavedSearchSelected";
          break;
        }
        case AVATAR_SELECTED: {
          result = "Profile_AvatarSelected";
          break;
        }
        case TRADE_CREDIT_REFRESH: {
          result = "Profile_TradeCreditRefreshed";
          break;
        }
        case TRADE_CARD_ADD_BEGIN: {
          result = "TradeCard_AddBegin";
          break;
        }
        case TRADE_CARD_PIN_SUPPLIED: {
          result = "TradeCard_PINSupplied";
          break;
        }
        case TRADE_CARD_PIN_FAILURE: {
          result = "TradeCard_PINFailure";
          break;
        }
        case TRADE_CARD_PIN_VALIDATED: {
          result = "TradeCard_PINValidated";
          break;
        }
        case PUR_CARD_EXPOSED: {
          result = "PurCard_Exposed";
          break;
        }
        case TRADE_CARD_HIDDEN: {
          result = "TradeCard_Hidden";
          break;
        }
        case HOME_STORE_SET: {
          result = "Profile_HomeStoreSet";
          break;
        }
        case SETTINGS_SELECTED: {
          result = "Settings_Selected";
          break;
        }
        case PUSH_SETTINGS_SELECTED: {
          result = "PushSettings_Selected";
          break;
        }
        case REWARDS_SEARCH: {
          result = "Rewards_Search";
          break;
        }
        case REWARD_REDEEM_START: {
          result = "Reward_RedeemStart";
          break;
        }
        case REWARD_REDEEM_COMPLETE: {
          result = "Reward_RedeemComplete";
          break;
        }
        case REWARD_ACCOUNT_DETAILS: {
          result = "Reward_Account_Details";
          break;
        }
        case REWARD_MEMBERACTIVITY_LIST: {
          result = "Reward_MemberActivity_List";
          break;
        }
        case PREORDERS_LIST: {
          result = "PreOrders_List";
          break;
        }
        case PREORDER_DETAILS: {
          result = "PreOrders_Details";
          break;
        }
        case TRADE_PRODUCT_DETAILS: {
          result = "TC_ProductDetails";
          break;
        }
        case TRADE_DEVICE_DETAILS: {
          result = "TC_DeviceDetails";
          break;
        }
        case TRADE_ESTIMATE_SAVED: {
          result = "TC_EstimateSaved";
          break;
        }
        case TRADE_ESTIMATE_LIST: {
          result = "TC_EstimateList";
          break;
        }
        case TRADE_ESTIMATE_REFRESH: {
          result = "TC_EstimateRefresh";
          break;
        }
        case GI_LANDING: {
          result = "GI_Landing";
          break;
        }
        case GI_DETAILS: {
          result = "GI_Detail";
          break;
        }
        case APP_CHECKOUT_PAY_PAL_TAP: {
          result = "Checkout_PayPal_Tap";
          break;
        }
        case APP_CHECKOUT_AGE_GATE: {
          result = "Checkout_AgeGate_Tap";
          break;
        }
        case APP_CHECKOUT_CANCEL: {
          result = "Checkout_CheckoutCancelTap";
          break;
        }
        case APP_CHECKOUT_CART: {
          result = "Checkout_Cart";
          break;
        }
        case APP_CHECKOUT_GIFT_CARD_FAILURE: {
          result = "Checkout_GiftCard_DataFailure";
          break;
        }
        case APP_CHECKOUT_TRADE_CREDIT_FAILURE: {
          result = "Checkout_SATradeCredit_DataFailure";
          break;
        }
        case APP_CHECKOUT_PROMO_CODE_FAILURE: {
          result = "Checkout_PromoCode_Failure";
          break;
        }
        case APP_CHECKOUT_GIFT_CARD_APPLIED: {
          result = "Checkout_GiftCard_Applied";
          break;
        }
        case APP_CHECKOUT_TRADE_CREDIT_APPLIED: {
          result = "Checkout_PURTradeCard_Applied";
          break;
        }
        case APP_CHECKOUT_GIFT_CARD_DATA_SUPPLIED: {
          result = "Checkout_GiftCard_DataSupplied";
          break;
        }
        case APP_CHECKOUT_TRADE_CREDIT_DATA_SUPPLIED: {
          result = "Checkout_SATradeCard_DataSupplied";
          break;
        }
        case APP_CHECKOUT_SHIPPING_EXPOSED: {
          result = "Checkout_Shipping_Exposed";
          break;
        }
        case APP_CHECKOUT_DELIVERY_OPTIONS_EXPOSED: {
          result = "Checkout_DeliveryOptions_Exposed";
          break;
        }
        case APP_CHECKOUT_PAYMENT_METHODS_EXPOSED: {
          result = "Checkout_Payment_Exposed";
          break;
        }
        case APP_CHECKOUT_PROMOCODE_SUCCESS: {
          result = "Checkout_PromoCode_Success";
          break;
        }
        case APP_CHECKOUT_PAYMENT_METHOD: {
          result = "Checkout_PaymentSaved_Success";
          break;
        }
        case APP_CHECKOUT_CONFIRMAITON: {
          result = "Checkout_Confirmation";
          break;
        }
        case APP_CHECKOUT_PRODUCT_REMOVE_FROM_CART: {
          result = "Checkout_Product_RemoveFromCart";
          break;
        }
        case APP_CHECKOUT_ORDER_FAILURE: {
          result = "Checkout_Order_Failure";
          break;
        }
        case FORCE_PASSWORD_EXPOSED: {
          result = "ForcePassword_Exposed";
          break;
        }
        case FORCE_PASSWORD_SUCCESS: {
          result = "ForcePassword_Success";
          break;
        }
        case FORCE_PASSWORD_FAILURE: {
          result = "ForcePassword_Failure";
          break;
        }
        case FORCE_PASSWORD_CONTINUE_AS_GUEST: {
          result = "ForcePassword_ContinueAsGuest_Tap";
          break;
        }
        case LOGIN_CONTINUE_AS_GUEST: {
          result = "Login_ContinueAsGuest_Tap";
          break;
        }
        case DEEPLINK: {
          result = "DeepLink";
          break;
        }
        // Cases are matched by value, so where a constant sits in the switch has no effect on its
        // result.
        case CARTPAGEVIEW: {
          result = "Cart_PageView";
          break;
        }
        case CHECKOUTPAGEVIEW: {
          result = "Checkout_PageView";
          break;
        }
        case STORELOCATION: {
          result = "ChangeStoreLocation_StoreChangeClick";
          break;
        }
        case TOOGLEOFF_PICKUPATSTORE: {
          result = "ProductDetails_ToggleOff_PickUpInStore";
          break;
        }
        case TOOGLEON_PICKUPATSTORE: {
          result = "ProductDetails_ToggleOn_PickUpInStore";
          break;
        }
        case CHANGESTORELINK: {
          result = "ProductDetails_LinkClick_CheckOtherStores";
          break;
        }
        case BUTTONCLICKPAYNOW: {
          result = "ProductDetails_ButtonClick_PayNow";
          break;
        }
        case BUTTONCLICKPAYLATER: {
          result = "ProductDetails_ButtonClick_PayLater";
          break;
        }
        case PRODUCTDETAILPAGEVIEW: {
          result = "ProductDetails_PageView";
          break;
        }
        // UNKNOWN has no body and falls through into default. Enum constants without a case of
        // their own, such as USER_ACCOUNT_LOCKED, also land there and get "Unknown_Or_Not_Set".
        case UNKNOWN: {
          // fall thru
        }
        default: {
          result = "Unknown_Or_Not_Set";
        }
      }
      return result;
    }
  }

  // endregion
  // region JSON Data Labels
  public static final String ITEM_REVENUE_LABEL = "item_revenue";
  public static final String PRODUCT_REVENUE = "revenue";
  public static final String CONNECTIONTYPE_MOBILE = "CELL";
  public static final String CONNECTIONTYPE_WIFI = "WIFI";
  public static final String PROFILE_LABEL = "profile";
  /**
   * With empty-string defaults, the getters return non-null values even before initEvent runs.
   * constructJsonElement omits empty strings, so a field that was never set adds no key.
   */
  private String _deploymentType = "";
  private String _eventId = "";
  private String _eventTag = "";  // Optional
  private String _mobileDeviceId = "";
  /**
   * Written as a quoted string under "seq", because serializeEventCommonDataJson passes
   * String.valueOf of this value. For example, 7 becomes "seq": "7".
   */
  private int _eventSequenceNumber = 0;
  /**
   * Set when the object is constructed and replaced by initEvent with the time of initialization.
   */
  private Date _eventTimestamp = new Date();
  private String _sessionId = "";
  private String _marketingToken = "";
  private String _version = "";
  private String _applicationId = "";
  // "Statistics"
  private String previousEvent = "";
  /**
   * These fields default to null, and their setters store null unchanged, as setPreviousEvent
   * does, instead of mapping it to an empty string.
   */
  private String powerupMembership;
  private String userHomeStore;
  private String loginStatus;
  // "User"
  private String _loyaltyCardNumber = "";
  private String _emailAddress = "";
  // "DataToken"
  private String _dataTokenKey = "";
  private String _dataTokenValue = "";
  // "Profile"
  private String _primaryConsole = "";
  /**
   * Null until it is set. getAllConsoles replaces null with an empty array, so readers never
   * receive null.
   */
  private Object[] _allConsoles = null;
  private String _avatar = "";
  private String _homeStoreNumber = "";
  /**
   * Zero doubles as "not set": serializeEventProfileDataJson writes nothing for exactly 0.0f.
   */
  private float _tradeCredit;

  /**
   * Stored exactly as given, null included, by setPickUpStoreID and setPickUpStore.
   */
  private String PickUpStoreID;
  private String PickUpStore;

  // endregion

  // region Properties

  /**
   * Construct a JSON element if the specified keys and values
   *
   * @param key   The key
   * @param value The value
   * @return The constructed JSON element string
   */
  protected static String constructJsonElement(String key, Object value) {
    // Returns an empty string for a null key or a null value, and for values that would be empty
    // in JSON, so callers can test the length to decide whether a comma is needed. The branches
    // run in order. Object arrays become JSON arrays, and Number and Boolean values are written
    // unquoted. A HashMap becomes a nested object. Anything else is written as its trimmed
    // toString text, quoted and escaped by JSONObject.quote. A non-empty key gives "key": value,
    // and an empty key gives the value alone, unquoted even for strings.
    String jsonElementString = "";

    if (value != null && key != null) {
      // Trimming makes a whitespace-only key count as empty, which selects the bare-value form in
      // each branch below.
      key = key.trim();

      if (value instanceof Object[]) {
        // Only Object[] matches here. Primitive arrays such as int[] are not Object[], so they
        // fall through to the toString branch.
        Object[] ary = (Object[]) value;

        if (ary.length == 0) {
          // Ensure we don't write empty elements
          return jsonElementString;
        }

        JSONArray jsonArray = new JSONArray();
        for (Object a : ary) {
          // Each element is added as is and rendered by JSONArray's own rules, so strings in an
          // array are quoted by JSONArray rather than by JSONObject.quote.
          jsonArray.put(a);
        }

        String jsonArrayString = JSONArrayInstrumentation.toString(jsonArray).trim();
        // A rendered length of two characters or fewer can only be "[]", so the array is dropped
        // the same way as a zero-length one.
        if (jsonArrayString.length() <= 2) {
          // Ensure we don't write empty elements
          return jsonElementString;
        }

        // Example: key "allConsoles" with the array {"a", "b"} gives "allConsoles": ["a","b"]. An
        // empty key returns just ["a","b"].
        jsonElementString = (key.length() != 0)
                ? String.format("\"%1$s\": %2$s", key, jsonArrayString)
                : jsonArrayString;
      } else {
        if (value instanceof Number) {
          // Numbers go through String.valueOf, so 12.5f is written as 12.5 and 3 as 3, both
          // without quotes.
          jsonElementString = (key.length() == 0)
                  ? String.valueOf(value)
                  : String.format("\"%1$s\": %2$s", key, String.valueOf(value));
        } else {
          // Booleans take the same path as numbers: true or false, unquoted, with or without the
          // key.
          if (value instanceof Boolean) {
            jsonElementString = (key.length() == 0)
                    ? String.valueOf(value)
                    : String.format("\"%1$s\": %2$s", key, String.valueOf(value));
          } else {
            // A HashMap returns from inside this branch. Other Map types are not HashMap, so they
            // fall through to the toString path below.
            if (value instanceof HashMap) {
              try {
                //noinspection unchecked
                HashMap<String, Object> hashMap = (HashMap<String, Object>) value;
                // The map's keys must be strings. A non-String key makes the key loop in
                // constructJsonObjectString throw ClassCastException, which the catch below
                // handles.
                return constructJsonObjectString(key, hashMap);
              } catch (Exception e) {
                // After logging, control leaves the if, and the map is written as its quoted
                // toString text, like any other object.
                LogUtil.Log.e(TAG, "ERROR:" + e.getMessage());
              }
            }

            // Covers strings and every other object type. Text that is only whitespace trims to
            // empty and is skipped, so no key is written for it.
            String valueString = value.toString().trim();

            if (valueString.length() != 0) {
              // Example: key "avatar" with the value "  x " gives "avatar": "x". With an empty
              // key, the trimmed text x comes back without quotes.
              jsonElementString = (key.length() != 0)
                      ? String.format("\"%1$s\": %2$s", key, JSONObject.quote(valueString))
                      : valueString;
            }
          }
        }
      }
    }

    return jsonElementString;
  }

  /**
   * Construct JSON elements of the specified keys and values
   *
   * @param elements An ordered list of [key1, value1, key2, value2, key3, value3, key4, value4]
   * @return The constructed JSON elements string
   */
  protected static String constructJsonElements(Object[] elements) {
    // Walks the array two slots at a time, taking even slots as keys and odd slots as values. It
    // joins the non-empty elements with commas and adds no braces, leaving that to the caller.
    String elementsString = "";

    // With an odd length the pairs cannot line up, so the whole call returns an empty string and
    // drops even the valid pairs.
    if (elements != null && (elements.length % 2) == 0) {
      boolean addComma = false;

      for (int i = 0; i < elements.length; i += 2) {
        // Each key slot is cast to String, so a non-String key throws ClassCastException. A null
        // key only produces an empty element, which is skipped.
        String key = (String) elements[i];
        // The value can be any type that constructJsonElement handles, including a nested Object[]
        // or HashMap.
        Object value = elements[i + 1];

        String elementString = constructJsonElement(key, value);

        if (elementString != null && elementString.length() != 0) {
          // Add JSON object delimiter, except for empty objects
          elementsString += (addComma ? "," : "") + elementString;
          // Set only after the first written element, so skipped elements never leave a leading or
          // doubled comma. Example: {"a","x", "b","", "c",3} gives "a": "x","c": 3.
          addComma = true;
        }
      }
    }

    return elementsString;
  }

  /**
   * Builds "parent": { ... } from the map's entries through constructJsonElement, so nested maps
   * recurse. Entries appear in HashMap iteration order, which is not insertion order. The braces
   * are written even when every entry was dropped, which gives "parent": {  }.
   */
  private static String constructJsonObjectString(String parentElementKey, HashMap<String, Object> hashMap) {
    String elementsString = "";

    for (String key : hashMap.keySet()) {
      String elementString = constructJsonElement(key, hashMap.get(key));

      if (elementString != null && elementString.length() != 0) {
        // Add JSON object delimiter, except for empty objects
        elementsString += (elementsString.length() > 0
                ? ","
                : "") + elementString;
      }
    }

    return String.format("\"%1$s\": { %2$s }", parentElementKey, elementsString);
  }

  /**
   * Never returns null. Null or zero-length storage yields a fresh empty array, which
   * constructJsonElement then leaves out of the profile.
   */
  public Object[] getAllConsoles() {
    Object[] result = _allConsoles;

    if (result == null || result.length == 0) {
      result = new Object[]{};
    }

    return result;
  }

  public void setAllConsoles(Object[] allConsoles) {
    // Keeps the caller's array reference without copying it, so later changes to that array show
    // up in the next serialization.
    _allConsoles = allConsoles;
  }

  public String getApplicationId() {
    return _applicationId;
  }

  public void setApplicationId(String applicationId) {
    // Like every String setter for an underscore field, this one maps null to an empty string so
    // its getter never returns null. Unlike setAvatar, it does not trim.
    _applicationId = applicationId != null ? applicationId : "";
  }

  public String getAvatar() {
    return _avatar;
  }

  public void setAvatar(String avatar) {
    // Null becomes an empty string before trim() is called, since trim() on null would throw.
    // Surrounding whitespace is removed when the value is stored.
    avatar = avatar != null ? avatar : "";
    _avatar = avatar.trim();
  }

  public String getDataTokenKey() {
    return _dataTokenKey;
  }

  public void setDataTokenKey(String dataTokenKey) {
    _dataTokenKey = dataTokenKey != null ? dataTokenKey : "";
  }

  public String getDataTokenValue() {
    return _dataTokenValue;
  }

  public void setDataTokenValue(String dataTokenValue) {
    _dataTokenValue = dataTokenValue != null ? dataTokenValue : "";
  }

  public String getDeploymentType() {
    return _deploymentType;
  }

  public void setDeploymentType(String deploymentType) {
    _deploymentType = deploymentType != null ? deploymentType : "";
  }

  public String getEmailAddress() {
    return _emailAddress;
  }

  public void setEmailAddress(String emailAddress) {
    _emailAddress = emailAddress != null ? emailAddress : "";
  }

  public String getEventId() {
    return _eventId;
  }

  public void setEventId(String eventId) {
    _eventId = eventId != null ? eventId : "";
  }

  public int getEventSequenceNumber() {
    return _eventSequenceNumber;
  }

  public void setEventSequenceNumber(int eventSequenceNumber) {
    _eventSequenceNumber = eventSequenceNumber;
  }

  public String getEventTag() {
    return _eventTag;
  }

  public void setEventTag(String eventTag) {
    _eventTag = eventTag != null ? eventTag : "";
  }

  public Date getEventTimestamp() {
    // Returns the stored Date itself, so a caller that mutates it changes this event's timestamp.
    return _eventTimestamp;
  }

  public void setEventTimestamp(Date eventTimestamp) {
    // Accepts null without a check. getEventTimestampFormatted formats this field, so it needs a
    // non-null date by the time serialization runs.
    _eventTimestamp = eventTimestamp;
  }

  public String getEventTimestampFormatted() {
    // The pattern gives date, a literal T, time with milliseconds, and the zone as a signed
    // four-digit offset such as +0000 or -0500. A new formatter is created on each call, so no
    // SimpleDateFormat instance is shared between threads.
    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Localize.LOCALE());
    return simpleDate.format(_eventTimestamp);
  }

  public String getEventType() {
    // Empty when no type is set, and constructJsonElement then leaves the event key out of the
    // header. Once initEvent has run, and until a real type is set, the value is
    // "Unknown_Or_Not_Set".
    String result = "";

    if (_eventType != null) {
      // Uses the enum's overridden toString, so START becomes "ti.start" rather than "START".
      result = _eventType.toString();
    }

    return result;
  }

  /**
   * Accepts null, which makes getEventType return an empty string.
   */
  public void setEventType(AnalyticsEventType eventType) {
    this._eventType = eventType;
  }

  public String getHomeStoreNumber() {
    return _homeStoreNumber;
  }

  public void setHomeStoreNumber(String value) {
    value = value != null ? value : "";
    _homeStoreNumber = value.trim();
  }

  public String getLoyaltyCardNumber() {
    return _loyaltyCardNumber;
  }

  public void setLoyaltyCardNumber(String loyaltyCardNumber) {
    _loyaltyCardNumber = loyaltyCardNumber != null ? loyaltyCardNumber : "";
  }

  public String getMarketingToken() {
    return _marketingToken;
  }

  public void setMarketingToken(String marketingToken) {
    _marketingToken = marketingToken != null ? marketingToken : "";
  }

  public String getMobileDeviceId() {
    return _mobileDeviceId;
  }

  public void setMobileDeviceId(String mobileDeviceId) {
    _mobileDeviceId = mobileDeviceId != null ? mobileDeviceId : "";
  }

  public String getPrimaryConsole() {
    return _primaryConsole;
  }

  public void setPrimaryConsole(String value) {
    value = value != null ? value : "";
    _primaryConsole = value.trim();
  }

  public String getSessionId() {
    return _sessionId;
  }

  public void setSessionId(String sessionId) {
    _sessionId = sessionId != null ? sessionId : "";
  }

  public String getVersion() {
    return _version;
  }

  public void setVersion(String version) {
    _version = version != null ? version : "";
  }

  public String getPowerupMembership() {
    return powerupMembership;
  }

  public void setPowerupMembership(String powerupMembership) {
    this.powerupMembership = powerupMembership;
  }

  public String getPreviousEvent() {
    return previousEvent;
  }

  public void setPreviousEvent(String previousEvent) {
    // Written under PreviousEvent in the header when non-empty. initEvent fills it from shared
    // preferences.
    this.previousEvent = previousEvent;
  }

  public String getLoginStatus() {
    return loginStatus;
  }

  public void setLoginStatus(String loginStatus) {
    this.loginStatus = loginStatus;
  }
  //endregion

  /**
   * Initialize this event by setting the Type, Timestamp, Sequence, etc
   */
  protected void initEvent() {
    // Resets the type to UNKNOWN. A caller must therefore call setEventType after initEvent, not
    // before, or the chosen type is overwritten.
    setEventType(AnalyticsEventType.UNKNOWN);
    // Flags.PRODUCTION() chooses between the two fixed deployment strings.
    setDeploymentType(Flags.PRODUCTION() ? "production" : "development");
    // A random UUID gives each initialized event its own id. Calling initEvent again replaces it.
    setEventId(UUID.randomUUID().toString());
    setMobileDeviceId(DeviceUtil.getDeviceId());
    setSessionId(AnalyticsUtil.getSessionId());
    // Reads the stored previous event name through SharedPrefUtil, using the activity that
    // GSAnalytics returns. The result is stored without a check, null included.
    setPreviousEvent(SharedPrefUtil.getPreviousEvent(GSAnalytics.getActivity()));
    // Copies the current sequence number from AnalyticsUtil. Nothing in this method advances it.
    setEventSequenceNumber(AnalyticsUtil.getCurrentAnalyticsEventSequenceNumber());
    // Taken last, so the timestamp marks the end of initialization rather than the time of
    // construction.
    setEventTimestamp(new Date());

  }

  /**
   * Called during serialization to serialize the event data JSON.
   * Subclasses override this to provide their event data.
   *
   * @return The serialized event data JSON string for this event instance
   */
  protected String serializeEventDataJson() {
    // Base events carry no extra data. An empty fragment makes toString emit only the header.
    return "";
  }

  /**
   * Serialize event commmon data to json
   *
   * @return json string
   */
  protected String serializeEventCommonDataJson() {
    // Each header pair goes through constructJsonElements, so empty values such as an unset
    // session id drop out, and the result has no braces. The sequence number is turned into a
    // string first, so it is quoted. The trailing comma in the array initializer is legal Java and
    // adds no element.
    String eventCommonDataJson = constructJsonElements(new Object[]{
            EVENT_LABEL, this.getEventType(),
            DEPLOYTYPE_LABEL, this.getDeploymentType(),
            UNIQUEID_LABEL, getEventId(),
            DEVICEID_LABEL, getMobileDeviceId(),
            SESSIONID_LABEL, getSessionId(),
            SEQUENCE_LABEL, String.valueOf(getEventSequenceNumber()),
            TIMESTAMP_LABEL, this.getEventTimestampFormatted(),
            PREVIOUS_EVENT, getPreviousEvent(),
    });

    return eventCommonDataJson;
  }

  /**
   * Serialize event profile data to json
   *
   * @return json string
   */
  protected String serializeEventProfileDataJson() {


    // A trade credit of exactly 0.0f is passed as an empty string, so it is dropped. Any other
    // value passes as a Float and is written unquoted: 12.5f gives "tradeCredit": 12.5.
    String jsonProfileElementsString = constructJsonElements(new Object[]{
            PRIMARY_CONSOLE_LABEL, this.getPrimaryConsole(),
            ALL_CONSOLES_LABEL, this.getAllConsoles(),
            AVATAR_LABEL, this.getAvatar(),
            HOME_STORE_NUMBER_LABEL, this.getHomeStoreNumber(),
            TRADE_CREDIT_LABEL, (getTradeCredit() == 0.0f) ? "" : getTradeCredit(),
    });

    if (jsonProfileElementsString.length() != 0) {
      // Wraps the pairs as the profile member only when at least one survived. An event with no
      // profile data therefore gets an empty string, not "profile":{}.
      jsonProfileElementsString = "\"" + PROFILE_LABEL + "\":{" + jsonProfileElementsString + "}";
    }

    return jsonProfileElementsString;
  }


  /**
   * Serialize event user data to json string
   *
   * @return json string
   */
  protected String serializeEventUserDataJson() {
    // Builds "user": {...} by hand rather than through constructJsonElements, and only when the
    // loyalty card number or the email is non-empty by TextUtils.isEmpty, which treats null and
    // zero length as empty. Each value is trimmed before constructJsonElement quotes and escapes
    // it. The fragment has no leading comma, so whoever joins it to other fragments must add one.
    String eventUserDataJson = "";
    // "User"
    if (!TextUtils.isEmpty(getLoyaltyCardNumber()) || !TextUtils.isEmpty(getEmailAddress())) {
      eventUserDataJson += "\"" + USER_LABEL + "\": {";
      boolean addComma = false;
      if (!TextUtils.isEmpty(getLoyaltyCardNumber())) {
        eventUserDataJson += constructJsonElement(
                LOYALTYCARD_LABEL,
                getLoyaltyCardNumber().trim());
        // Records that a member has been written, so the email that follows is preceded by a
        // comma.
        addComma = true;
      }
      if (!TextUtils.isEmpty(getEmailAddress())) {
        eventUserDataJson += (addComma
                ? ","
                : "") + constructJsonElement(
                EMAIL_LABEL,
                getEmailAddress().trim());
      }
      // The closing brace is added whenever the opening one was, which keeps the fragment
      // balanced.
      eventUserDataJson += "}";
    }
    return eventUserDataJson;

  }

  public String getUserHomeStore() {
    return userHomeStore;
  }

  public void setUserHomeStore(String userHomeStore) {
    this.userHomeStore = userHomeStore;
  }

  public float getTradeCredit() {
    return _tradeCredit;
  }

  public void setTradeCredit(float _tradeCredit) {
    this._tradeCredit = _tradeCredit;
  }

  public String getPickUpStoreID() {
    return PickUpStoreID;
  }

  public void setPickUpStoreID(String pickUpStoreID) {
    PickUpStoreID = pickUpStoreID;
  }

  public String getPickUpStore() {
    return PickUpStore;
  }

  public void setPickUpStore(String pickUpStore) {
    PickUpStore = pickUpStore;
  }

  /**
   * Called by client consumers to serialize the event data JSON.
   *
   * @return The serialized event data JSON string for this event instance
   */
  @Override
  public String toString() {
    // The header comes first, then the subclass fragment. Both are member lists without braces, so
    // this method adds the outer braces, and adds a comma only when both fragments are non-empty.
    String jsonFragmentString1 = serializeEventCommonDataJson();
    String jsonFragmentString2 = serializeEventDataJson();
    String returnString = "";


    if (jsonFragmentString1.length() != 0 && jsonFragmentString2.length() != 0) {
      // Example: header "event": "ti.start" and data "x": 1 give {"event": "ti.start","x": 1}.
      returnString = String.format("{%1$s,%2$s}",
              jsonFragmentString1,
              jsonFragmentString2
      );

    } else {
      if (jsonFragmentString1.length() != 0) {
        returnString = String.format("{%1$s}", jsonFragmentString1);
      } else {
        if (jsonFragmentString2.length() != 0) {
          returnString = String.format("{%1$s}", jsonFragmentString2);
        }
      }
    }

    // Returns an empty string, not {}, when both fragments are empty.
    return returnString;

  }
}
