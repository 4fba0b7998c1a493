/*
 * Acts as the single hub between screens and the web-service layer. Each public request method
 * checks its arguments, mints a message id that no pending request is using, records that id's
 * request-type code in mMsgIdDispatchMap, and hands the call to ServiceFacade; it returns the id,
 * or null when nothing was sent. Replies come back as intents to mReceiver, which init()
 * registers. The receiver looks up the request type by msgId, treats a null body or a non-2xx code
 * as failure, and either sends a RequestError to that type's listeners or calls the matching
 * ...InflateAndDispatch method. Most of those parse the body on App.THREAD_POOL_EXECUTOR, then
 * post to a main-looper Handler that applies any points totals to the current user and notifies
 * listeners. Every listener of a kind sees every reply of that kind, so callers compare the msgId
 * they got back, and free() drops all pending ids and listeners.
 */
package com.cytavan.powerup;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.cytavan.powerup.utils.AlertDialogUtil;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * Lazily created singleton whose Singleton lifecycle is init() to register the reply receiver and
 * free() to clear all state. Request methods call init() themselves through
 * createAndRegisterMsgId, so callers don't need to call it before the first request.
 */
public class RequestManager implements Singleton {
	private static final String TAG = "RequestManager";
	/**
	 * Locally generated error codes are negative so they never collide with HTTP status codes,
	 * which also travel in RequestError.errorCode.
	 */
	public static final int ERROR_CODE_UNKNOWN = -1;
	/**
	 * ERROR_CODE_CANCELED and its message are not produced anywhere in this class; cancelRequest
	 * does nothing.
	 */
	public static final int ERROR_CODE_CANCELED = -2;
	/**
	 * Used by the ...InflateAndDispatch methods when a 2xx reply arrives but its body fails that
	 * method's own sanity check.
	 */
	public static final int ERROR_CODE_INFLATE_FAILED = -3;
	/**
	 * Substituted in onReceive for an error reply that carries no response message, and used for
	 * failed rich push refreshes.
	 */
	public static final String ERROR_MSG_UNKNOWN = "Unknown error";
	public static final String ERROR_MSG_CANCELED = "Request canceled";
	public static final String ERROR_MSG_INFLATE_FAILED = "JSON inflation failed";
	/**
	 * Upper bound on any page size sent to the service; every paged request clamps with min(9999,
	 * max(0, n)), so 20000 becomes 9999 and -5 becomes 0.
	 */
	private static final int MAX_RESULTS_PER_PAGE = 9999;
	/**
	 * Request-type codes are the values stored in mMsgIdDispatchMap; the switch in onReceive and
	 * logServiceFacadeError both key on them, so each must stay unique and a new type needs a case
	 * in both places.
	 */
	private static final int REQUEST_SIGNIN = 0;
	private static final int REQUEST_SEARCHPRODUCTSTYPEAHEAD = 1;
	private static final int REQUEST_SEARCHPRODUCTS = 2;
	private static final int REQUEST_SEARCHSTORES = 3;
	private static final int REQUEST_GETPRODUCT = 4;
	/**
	 * REQUEST_GETMESSAGES has no case in onReceive's switch because messages are resolved by
	 * mRefreshMessagesCallback, not by a broadcast reply.
	 */
	private static final int REQUEST_GETMESSAGES = 5;
	private static final int REQUEST_GETDIGITALPRODUCTS = 6;
	private static final int REQUEST_GETPRIVACYPOLICY = 7;
	private static final int REQUEST_GETTERMSANDCONDITIONS = 8;
	private static final int REQUEST_CHECKPRODUCTAVAILABILITY = 9;
	private static final int REQUEST_GETSTORECREDIT = 10;
	private static final int REQUEST_GETHOMEBANNERS = 11;
	private static final int REQUEST_GETPREORDERS = 12;
	private static final int REQUEST_GETOFFERS = 13;
	private static final int REQUEST_CHECKIN = 14;
	private static final int REQUEST_GETCARDACTIVITY = 15;
	private static final int REQUEST_GETREWARDSHISTORY = 16;
	private static final int REQUEST_HOLDPRODUCT = 17;
	private static final int REQUEST_GETTRADES = 18;
	private static final int REQUEST_DELETETRADES = 19;
	private static final int REQUEST_REFRESHTRADES = 20;
	private static final int REQUEST_SEARCHTRADEPRODUCTSTYPEAHEAD = 21;
	private static final int REQUEST_SEARCHTRADEPRODUCTS = 22;
	private static final int REQUEST_GETTRADEPLATFORMROLLUPS = 23;
	private static final int REQUEST_GETTRADEPLATFORMS = 24;
	private static final int REQUEST_GETTRADEDEVICECATEGORIES = 25;
	private static final int REQUEST_GETTRADEDEVICEFAMILIES = 26;
	private static final int REQUEST_SAVETRADE = 27;
	private static final int REQUEST_GETTRADEDEVICEDETAIL = 28;
	private static final int REQUEST_GETGAMELIBRARY = 29;
	private static final int REQUEST_MODIFYGAMELIBRARY = 30;
	private static final int REQUEST_SEARCHREWARDS = 31;
	private static final int REQUEST_GETREWARD = 32;
	private static final int REQUEST_ORDERREWARD = 33;
	/**
	 * Search mode and sort-by values are passed to ServiceFacade.SearchProducts unchanged; this
	 * class does not check that callers use one of them.
	 */
	public static final String SEARCH_MODE_UPC = "UPC";
	public static final String SEARCH_SORTBY_TITLE = "Title";
	public static final String SEARCH_SORTBY_REVIEW = "Review";
	public static final String SEARCH_SORTBY_POPULARITY = "Popularity";
	public static final String SEARCH_SORTBY_PRICE = "Price";
	public static final String SEARCH_SORTBY_RELEASE = "Release";
	public static final String SEARCH_SORTBY_RATING = "Rating";
	/**
	 * Sort direction travels as a string flag, "0" for ascending and "1" for descending.
	 */
	public static final String SEARCH_SORT_ASCENDING = "0";
	public static final String SEARCH_SORT_DESCENDING = "1";
	/**
	 * Single-element key paths handed unchanged to JsonWrapperModel getters when reading fields
	 * out of a reply body.
	 */
	private static final String[] SEARCHPRODUCTS_TOTALRESULTS_KEY = {"Pagination:::TotalResults"};
	private static final String[] SEARCHTRADEPRODUCTS_TOTALRESULTS_KEY = {"TotalNumberOfResults"};
	/**
	 * The two points keys are read from many reply types so that any reply can refresh the user's
	 * available and lifetime points.
	 */
	private static final String[] AVAILABLEPOINTS_KEY = {"Points:::Available"};
	private static final String[] LIFETIMEPOINTS_KEY = {"Points:::Lifetime"};
	private static final String[] STORECREDIT_KEY = {"Balance"};
	private static final String[] CHECKINDISPLAYMSG_KEY = {"DisplayMessage"};
	private static final String[] SAVETRADE_TRADEQUOTEID_KEY = {"TradeQuoteId"};
	private static final String[] ORDERREWARD_MESSAGE_KEY = {"Message"};
	private static final String[] ORDERREWARD_ORDERNUMBER_KEY = {"OrderNumber"};
	/**
	 * Holds the last "verify your credentials" dialog weakly so a repeated 401 can dismiss the
	 * earlier one before showing a new one, without this static field keeping a dismissed dialog
	 * alive.
	 */
	private static WeakReference<AlertDialog> _alert401Ref = new WeakReference<AlertDialog>(null);
	/**
	 * Receives every ServiceFacade reply as an intent and routes it by msgId; the geocoding
	 * fallbacks also call onReceive directly with a hand-built intent of the same shape.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context ctx, final Intent intent) {
			final Bundle bundle = intent.getExtras();
			// A reply without extras cannot be matched, so it is only logged and its msgId stays
			// pending in the dispatch map.
			if (bundle == null) Log.e(TAG, "onReceive problem: got Intent with null extras bundle");
			else {			
				final String msgId = bundle.getString("msgId");
				// A missing code defaults to ERROR_CODE_UNKNOWN; -1 / 100 is 0, so such a reply
				// always counts as an error.
				final int respCode = bundle.getInt("respCode", ERROR_CODE_UNKNOWN);
				final String respMessage = bundle.getString("respMessage");
				// Header names and values arrive as two parallel lists; the same index in each
				// forms one header.
				final ArrayList<String> headerKeys = bundle.getStringArrayList("headerKeys");
				final ArrayList<String> headerVals = bundle.getStringArrayList("headerValues");
				// The body's extra key is read from the string resource json_return_val, so the
				// sender and this receiver must use the same resource.
				final String response = bundle.getString(ctx.getString(R.string.json_return_val));
				// Stored in a field rather than passed along: each ...InflateAndDispatch method
				// copies it into a local before switching threads, so it sees the flag of the
				// reply now being dispatched even if another reply overwrites the field later.
				mInflatingResponseFromCache = bundle.getBoolean("fromCache");
				// A reply with no msgId cannot be routed to any listener and is only logged.
				if (msgId == null) Log.e(TAG, "onReceive problem: got null messageId");
				else {
					// Integer division groups codes by hundreds: 204 / 100 = 2 passes, while 304
					// gives 3 and 199 gives 1, both errors. A 200 with a null body is still an
					// error, so every success branch below receives a non-null response.
					final boolean error = (response == null || (respCode / 100 != 2));
					// Only error replies get the fallback text; a successful reply keeps whatever
					// message it had, even null.
					final String respMessage0 = (error && (respMessage == null || respMessage.length() == 0)) ? ERROR_MSG_UNKNOWN : respMessage;
					// A msgId absent from the map has already been dispatched, was cleared by
					// free(), or was never registered; such replies are logged and dropped.
					final Integer requestType = mMsgIdDispatchMap.get(msgId);
					int respCode0 = respCode;
					if (requestType == null) Log.e(TAG, "onReceive problem: got msgId with no pending request");
					else {
						// A 401 on any request except sign-in means the session is no longer
						// valid; the code reported to listeners is lowered to 400 while the
						// sign-out runs separately. Sign-in and reAuth keep 401 so their listeners
						// see a credential failure.
						if (respCode == 401 && requestType != REQUEST_SIGNIN) {
							respCode0 = 400;
							// Posted to the main looper with a 500 ms delay, so the listeners
							// below are told of the failure before the user is signed out and
							// redirected.
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									// Signs the user out and returns the main screen to its first
									// tab before the dialog appears.
									MainActivity.forceSignOut();
									MainFragment.selectTabAtIndex(0);	
									AlertDialog dg = _alert401Ref.get();
									// An earlier dialog may already be gone or its window
									// detached; any exception from dismiss is swallowed so the new
									// dialog still shows.
									if (dg != null) try {
										dg.dismiss();
									} catch (Exception e) {
									}
									//alert user and redirect to sign in page
									dg = AlertDialogUtil.showAlertDialog(null, R.string.please_verify_your_credentials_to_continue, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dg, int which) {
											// The fragment tag comes from System.nanoTime, so each
											// navigation to the sign-in screen gets a distinct
											// tag.
											App.navigateToFragment(new SigninFragment(), false, String.valueOf(System.nanoTime()));
										}
									}, null);
									// Only the newest dialog is remembered; it becomes the one
									// dismissed by the next 401.
									_alert401Ref = new WeakReference<AlertDialog>(dg);
								}
							}, 500);
						}
						// Logging uses respCode0, so a converted 401 is logged as 400.
						if (error) logServiceFacadeError(requestType, respCode0, respMessage0, response, headerKeys, headerVals);
						// Each case follows the same shape: on error, every listener of that type
						// gets a RequestError built from respCode0 and respMessage0; on success,
						// the type's inflate method parses the body and notifies listeners later.
						switch (requestType) {
							case REQUEST_SIGNIN:
								if (error) synchronized (mSignInListeners) {
									// Iterates over an array copy of the set, so a listener may
									// remove itself inside its callback without breaking the loop;
									// holding the set's lock blocks concurrent add and remove
									// calls meanwhile.
									for (SignInListener listener : mSignInListeners.toArray(new SignInListener[0]))
										listener.onSignInError(msgId, new RequestError(respCode0, respMessage0));
								} else signInInflateAndDispatch(msgId, response, headerKeys, headerVals);
								break;
							case REQUEST_SEARCHPRODUCTSTYPEAHEAD:
								if (error) synchronized (mSearchProductsTypeAheadListeners) {
									for (SearchProductsTypeAheadListener listener : mSearchProductsTypeAheadListeners.toArray(new SearchProductsTypeAheadListener[0]))
										listener.onSearchProductsTypeAheadError(msgId, new RequestError(respCode0, respMessage0));
								} else searchProductsTypeAheadInflateAndDispatch(msgId, response);
								break;
							case REQUEST_SEARCHPRODUCTS:
								if (error) synchronized (mSearchProductsListeners) {
									for (SearchProductsListener listener : mSearchProductsListeners.toArray(new SearchProductsListener[0]))
										listener.onSearchProductsError(msgId, new RequestError(respCode0, respMessage0));
								} else searchProductsInflateAndDispatch(msgId, response);
								break;
							case REQUEST_SEARCHSTORES:
								if (error) synchronized (mSearchStoresListeners) {
									for (SearchStoresListener listener : mSearchStoresListeners.toArray(new SearchStoresListener[0]))
										listener.onSearchStoresError(msgId, new RequestError(respCode0, respMessage0));
								} else searchStoresInflateAndDispatch(msgId, response, headerKeys, headerVals);
								break;
							case REQUEST_GETPRODUCT:
								if (error) synchronized (mGetProductListeners) {
									for (GetProductListener listener : mGetProductListeners.toArray(new GetProductListener[0]))
										listener.onGetProductError(msgId, new RequestError(respCode0, respMessage0));
								} else getProductInflateAndDispatch(msgId, response);
								break;
							case REQUEST_GETDIGITALPRODUCTS:
								if (error) synchronized (mGetDigitalProductsListeners) {
									for (GetDigitalProductsListener listener : mGetDigitalProductsListeners.toArray(new GetDigitalProductsListener[0]))
										listener.onGetDigitalProductsError(msgId, new RequestError(respCode0, respMessage0));
								} else getDigitalProductsInflateAndDispatch(msgId, response, headerKeys, headerVals);
								break;
							case REQUEST_GETPRIVACYPOLICY:
								if (error) synchronized (mGetPrivacyPolicyListeners) {
									for (GetPrivacyPolicyListener listener : mGetPrivacyPolicyListeners.toArray(new GetPrivacyPolicyListener[0]))
										listener.onGetPrivacyPolicyError(msgId, new RequestError(respCode0, respMessage0));
								} else getPrivacyPolicyInflateAndDispatch(msgId, response);
								break;
							case REQUEST_GETTERMSANDCONDITIONS:
								if (error) synchronized (mGetTermsAndConditionsListeners) {
									for (GetTermsAndConditionsListener listener : mGetTermsAndConditionsListeners.toArray(new GetTermsAndConditionsListener[0]))
										listener.onGetTermsAndConditionsError(msgId, new RequestError(respCode0, respMessage0));
								} else getTermsAndConditionsInflateAndDispatch(msgId, response);
								break;
							case REQUEST_CHECKPRODUCTAVAILABILITY:
								if (error) synchronized (mCheckProductAvailabilityListeners) {
									for (CheckProductAvailabilityListener listener : mCheckProductAvailabilityListeners.toArray(new CheckProductAvailabilityListener[0]))
										listener.onCheckProductAvailabilityError(msgId, new RequestError(respCode0, respMessage0));
								} else checkProductAvailabilityInflateAndDispatch(msgId, response, headerKeys, headerVals);
								break;
							case REQUEST_GETSTORECREDIT:
								if (error) synchronized (mGetStoreCreditListeners) {
									for (GetStoreCreditListener listener : mGetStoreCreditListeners.toArray(new GetStoreCreditListener[0]))
										listener.onGetStoreCreditError(msgId, new RequestError(respCode0, respMessage0));
								} else getStoreCreditInflateAndDispatch(msgId, response);
								break;
							case REQUEST_GETHOMEBANNERS:
								// Home banners never report failure: an error is replaced by an
								// empty body, and the inflate step then fills the list with backup
								// banners.
								if (error) getHomeBannersInflateAndDispatch(msgId, "");
								else getHomeBannersInflateAndDispatch(msgId, response);
								break;
							case REQUEST_GETPREORDERS:
								if (error) synchronized (mGetPreordersListeners) {
									for (GetPreordersListener listener : mGetPreordersListeners.toArray(new GetPreordersListener[0]))
										listener.onGetPreordersError(msgId, new RequestError(respCode0, respMessage0));
								} else getPreordersInflateAndDispatch(msgId, response, headerKeys, headerVals);
								break;
							case REQUEST_GETOFFERS:
								if (error) synchronized (mGetOffersListeners) {
									for (GetOffersListener listener : mGetOffersListeners.toArray(new GetOffersListener[0]))
										listener.onGetOffersError(msgId, new RequestError(respCode0, respMessage0));
								} else getOffersInflateAndDispatch(msgId, response, headerKeys, headerVals);
								break;
							case REQUEST_CHECKIN:
								if (error) synchronized (mCheckInListeners) {
									for (CheckInListener listener : mCheckInListeners.toArray(new CheckInListener[0]))
										listener.onCheckInError(msgId, new RequestError(respCode0, respMessage0));
								} else checkInInflateAndDispatch(msgId, response);
								break;
							case REQUEST_GETCARDACTIVITY:
								if (error) synchronized (mGetCardActivityListeners) {
									for (GetCardActivityListener listener : mGetCardActivityListeners.toArray(new GetCardActivityListener[0]))
										listener.onGetCardActivityError(msgId, new RequestError(respCode0, respMessage0));
								} else getCardActivityInflateAndDispatch(msgId, response, headerKeys, headerVals);
								break;
							case REQUEST_GETREWARDSHISTORY:
								if (error) synchronized (mGetRewardsHistoryListeners) {
									for (GetRewardsHistoryListener listener : mGetRewardsHistoryListeners.toArray(new GetRewardsHistoryListener[0]))
										listener.onGetRewardsHistoryError(msgId, new RequestError(respCode0, respMessage0));
								} else getRewardsHistoryInflateAndDispatch(msgId, response, headerKeys, headerVals);
								break;
							case REQUEST_HOLDPRODUCT:
								if (error) synchronized (mHoldProductListeners) {
									for (HoldProductListener listener : mHoldProductListeners.toArray(new HoldProductListener[0]))
										listener.onHoldProductError(msgId, new RequestError(respCode0, respMessage0));
								} else holdProductInflateAndDispatch(msgId, response);
								break;
							case REQUEST_GETTRADES:
								if (error) synchronized (mGetTradesListeners) {
									for (GetTradesListener listener : mGetTradesListeners.toArray(new GetTradesListener[0]))
										listener.onGetTradesError(msgId, new RequestError(respCode0, respMessage0));
								} else getTradesInflateAndDispatch(msgId, response);
								break;
							case REQUEST_DELETETRADES:
								if (error) synchronized (mDeleteTradesListeners) {
									for (DeleteTradesListener listener : mDeleteTradesListeners.toArray(new DeleteTradesListener[0]))
										listener.onDeleteTradesError(msgId, new RequestError(respCode0, respMessage0));
								} else deleteTradesInflateAndDispatch(msgId, response);
								break;
							case REQUEST_REFRESHTRADES:
								if (error) synchronized (mRefreshTradesListeners) {
									for (RefreshTradesListener listener : mRefreshTradesListeners.toArray(new RefreshTradesListener[0]))
										listener.onRefreshTradesError(msgId, new RequestError(respCode0, respMessage0));
								} else refreshTradesInflateAndDispatch(msgId, response);
								break;
							case REQUEST_SEARCHTRADEPRODUCTSTYPEAHEAD:
								if (error) synchronized (mSearchTradeProductsTypeAheadListeners) {
									for (SearchTradeProductsTypeAheadListener listener : mSearchTradeProductsTypeAheadListeners.toArray(new SearchTradeProductsTypeAheadListener[0]))
										listener.onSearchTradeProductsTypeAheadError(msgId, new RequestError(respCode0, respMessage0));
								} else searchTradeProductsTypeAheadInflateAndDispatch(msgId, response);
								break;
							case REQUEST_SEARCHTRADEPRODUCTS:
								if (error) synchronized (mSearchTradeProductsListeners) {
									for (SearchTradeProductsListener listener : mSearchTradeProductsListeners.toArray(new SearchTradeProductsListener[0]))
										listener.onSearchTradeProductsError(msgId, new RequestError(respCode0, respMessage0));
								} else searchTradeProductsInflateAndDispatch(msgId, response);
								break;
							case REQUEST_GETTRADEPLATFORMROLLUPS:
								if (error) synchronized (mGetTradePlatformRollupsListeners) {
									for (GetTradePlatformRollupsListener listener : mGetTradePlatformRollupsListeners.toArray(new GetTradePlatformRollupsListener[0]))
										listener.onGetTradePlatformRollupsError(msgId, new RequestError(respCode0, respMessage0));
								} else getTradePlatformRollupsInflateAndDispatch(msgId, response);
								break;
							case REQUEST_GETTRADEPLATFORMS:
								if (error) synchronized (mGetTradePlatformsListeners) {
									for (GetTradePlatformsListener listener : mGetTradePlatformsListeners.toArray(new GetTradePlatformsListener[0]))
										listener.onGetTradePlatformsError(msgId, new RequestError(respCode0, respMessage0));
								} else getTradePlatformsInflateAndDispatch(msgId, response);
								break;
							case REQUEST_GETTRADEDEVICECATEGORIES:
								if (error) synchronized (mGetTradeDeviceCategoriesListeners) {
									for (GetTradeDeviceCategoriesListener listener : mGetTradeDeviceCategoriesListeners.toArray(new GetTradeDeviceCategoriesListener[0]))
										listener.onGetTradeDeviceCategoriesError(msgId, new RequestError(respCode0, respMessage0));
								} else getTradeDeviceCategoriesInflateAndDispatch(msgId, response);
								break;
							case REQUEST_GETTRADEDEVICEFAMILIES:
								if (error) synchronized (mGetTradeDeviceFamiliesListeners) {
									for (GetTradeDeviceFamiliesListener listener : mGetTradeDeviceFamiliesListeners.toArray(new GetTradeDeviceFamiliesListener[0]))
										listener.onGetTradeDeviceFamiliesError(msgId, new RequestError(respCode0, respMessage0));
								} else getTradeDeviceFamiliesInflateAndDispatch(msgId, response);
								break;
							case REQUEST_SAVETRADE:
								if (error) synchronized (mSaveTradeListeners) {
									for (SaveTradeListener listener : mSaveTradeListeners.toArray(new SaveTradeListener[0]))
										listener.onSaveTradeError(msgId, new RequestError(respCode0, respMessage0));
								} else saveTradeInflateAndDispatch(msgId, response);
								break;
							case REQUEST_GETTRADEDEVICEDETAIL:
								if (error) synchronized (mGetTradeDeviceDetailListeners) {
									for (GetTradeDeviceDetailListener listener : mGetTradeDeviceDetailListeners.toArray(new GetTradeDeviceDetailListener[0]))
										listener.onGetTradeDeviceDetailError(msgId, new RequestError(respCode0, respMessage0));
								} else getTradeDeviceDetailInflateAndDispatch(msgId, response);
								break;
							case REQUEST_GETGAMELIBRARY:
								if (error) synchronized (mGetGameLibraryListeners) {
									for (GetGameLibraryListener listener : mGetGameLibraryListeners.toArray(new GetGameLibraryListener[0]))
										listener.onGetGameLibraryError(msgId, new RequestError(respCode0, respMessage0));
								} else getGameLibraryInflateAndDispatch(msgId, response, headerKeys, headerVals);
								break;
							case REQUEST_MODIFYGAMELIBRARY:
								// The pending operation is taken out under its lock before
								// branching, so it is dropped whether the request succeeded or
								// failed.
								ModifyGameLibOp modOp;
								synchronized (mModifyGameLibOps) {
									modOp = mModifyGameLibOps.get(msgId);
									mModifyGameLibOps.remove(msgId);
								}
								if (error) synchronized (mModifyGameLibraryListeners) {
									for (ModifyGameLibraryListener listener : mModifyGameLibraryListeners.toArray(new ModifyGameLibraryListener[0]))
										listener.onModifyGameLibraryError(msgId, new RequestError(respCode0, respMessage0));
								} else {
									// Product screens are updated with the recorded product and
									// list (UNKNOWN for a removal) before the modify listeners are
									// told of success.
									ProductFragment.updateProductFragmentsForGameLibraryModification(modOp.productId, modOp.list);
									modifyGameLibraryInflateAndDispatch(msgId, response);
								}
								break;
							case REQUEST_SEARCHREWARDS:
								if (error) synchronized (mSearchRewardsListeners) {
									for (SearchRewardsListener listener : mSearchRewardsListeners.toArray(new SearchRewardsListener[0]))
										listener.onSearchRewardsError(msgId, new RequestError(respCode0, respMessage0));
								} else searchRewardsInflateAndDispatch(msgId, response, headerKeys, headerVals);
								break;
							case REQUEST_GETREWARD:
								if (error) synchronized (mGetRewardListeners) {
									for (GetRewardListener listener : mGetRewardListeners.toArray(new GetRewardListener[0]))
										listener.onGetRewardError(msgId, new RequestError(respCode0, respMessage0));
								} else getRewardInflateAndDispatch(msgId, response);
								break;
							case REQUEST_ORDERREWARD:
								if (error) synchronized (mOrderRewardListeners) {
									for (OrderRewardListener listener : mOrderRewardListeners.toArray(new OrderRewardListener[0]))
										listener.onOrderRewardError(msgId, new RequestError(respCode0, respMessage0));
								} else orderRewardInflateAndDispatch(msgId, response);
								break;
							default:
								Log.e(TAG, "onReceive problem: unknown request type in dispatch map");
								break;
						}
						// The entry is removed as soon as dispatch starts, even though most
						// success paths finish on another thread later; from this point the msgId
						// no longer counts as pending for getStoreCredit's duplicate check.
						mMsgIdDispatchMap.remove(msgId);
					}
				}
			}
		}
	};
	/**
	 * Completion callback for the rich push inbox refresh started by getMessages; it plays the
	 * role onReceive plays for ServiceFacade replies.
	 */
	private final RichPushManager.RefreshMessagesCallback mRefreshMessagesCallback = new RichPushManager.RefreshMessagesCallback() {
		@Override
		public void onRefreshMessages(boolean success) {
			final Context ctx = App.context();
			// Without a Context nothing is reported, and both the dispatch entry and
			// mRefreshMessagesMsgId stay set until the next refresh.
			if (ctx == null) Log.e(TAG, "onRefreshMessages problem: no valid Context available");
			else {
				final String respMessage;
				final int respCode;
				if (!success) {
					Log.e(TAG, "onRefreshMessages failed");
					// A failed refresh has no HTTP status, so listeners get ERROR_CODE_UNKNOWN
					// with the generic message.
					respCode = ERROR_CODE_UNKNOWN;
					respMessage = ERROR_MSG_UNKNOWN;
				} else {
					respCode = 200;
					respMessage = "OK";
				}
				if (!success) synchronized (mGetMessagesListeners) {
					for (GetMessagesListener listener : mGetMessagesListeners.toArray(new GetMessagesListener[0]))
						listener.onGetMessagesError(mRefreshMessagesMsgId, new RequestError(respCode, respMessage));
				} else getMessagesInflateAndDispatch(mRefreshMessagesMsgId, RichPushInbox.shared().getMessages());
				// Only one messages request is tracked at a time: a second getMessages before this
				// callback replaces the stored id, and the callback reports under whichever id is
				// stored when it runs.
				mMsgIdDispatchMap.remove(mRefreshMessagesMsgId);
				mRefreshMessagesMsgId = "";
			}
		}
	};
	/**
	 * Empty when no rich push refresh is outstanding.
	 */
	private String mRefreshMessagesMsgId = "";
	/**
	 * Per-reply flag written by onReceive; when true, inflate methods skip points updates by
	 * treating both totals as -1.
	 */
	private boolean mInflatingResponseFromCache;
	/**
	 * Maps every sent and not-yet-dispatched msgId to its request-type code; entries are added by
	 * createAndRegisterMsgId and removed by onReceive, the refresh callback or free().
	 */
	private final HashMap<String, Integer> mMsgIdDispatchMap = new HashMap<String, Integer>();
	/**
	 * Records, per modify-library msgId, which product changed and which list it now belongs to,
	 * so onReceive can update product screens when the reply arrives.
	 */
	private final HashMap<String, ModifyGameLibOp> mModifyGameLibOps = new HashMap<String, RequestManager.ModifyGameLibOp>();
	/**
	 * One set per request kind. Being sets, adding the same listener twice registers it once, and
	 * each set is also the lock for its own iteration, add and remove.
	 */
	private final HashSet<SignInListener> mSignInListeners = new HashSet<SignInListener>();
	private final HashSet<SearchProductsTypeAheadListener> mSearchProductsTypeAheadListeners = new HashSet<SearchProductsTypeAheadListener>();
	private final HashSet<SearchTradeProductsTypeAheadListener> mSearchTradeProductsTypeAheadListeners = new HashSet<SearchTradeProductsTypeAheadListener>();
	private final HashSet<SearchProductsListener> mSearchProductsListeners = new HashSet<SearchProductsListener>();
	private final HashSet<SearchTradeProductsListener> mSearchTradeProductsListeners = new HashSet<SearchTradeProductsListener>();
	private final HashSet<SearchStoresListener> mSearchStoresListeners = new HashSet<SearchStoresListener>();
	private final HashSet<GetProductListener> mGetProductListeners = new HashSet<GetProductListener>();
	private final HashSet<GetMessagesListener> mGetMessagesListeners = new HashSet<GetMessagesListener>();
	private final HashSet<GetDigitalProductsListener> mGetDigitalProductsListeners = new HashSet<GetDigitalProductsListener>();
	private final HashSet<GetPrivacyPolicyListener> mGetPrivacyPolicyListeners = new HashSet<GetPrivacyPolicyListener>();
	private final HashSet<GetTermsAndConditionsListener> mGetTermsAndConditionsListeners = new HashSet<GetTermsAndConditionsListener>();
	private final HashSet<CheckProductAvailabilityListener> mCheckProductAvailabilityListeners = new HashSet<CheckProductAvailabilityListener>();
	private final HashSet<GetStoreCreditListener> mGetStoreCreditListeners = new HashSet<GetStoreCreditListener>();
	/**
	 * Home banner listeners have no error callback; failures are masked with backup banners.
	 */
	private final HashSet<GetHomeBannersListener> mGetHomeBannersListeners = new HashSet<GetHomeBannersListener>();
	private final HashSet<GetPreordersListener> mGetPreordersListeners = new HashSet<GetPreordersListener>();
	private final HashSet<GetOffersListener> mGetOffersListeners = new HashSet<GetOffersListener>();
	private final HashSet<CheckInListener> mCheckInListeners = new HashSet<CheckInListener>();
	private final HashSet<GetCardActivityListener> mGetCardActivityListeners = new HashSet<GetCardActivityListener>();
	private final HashSet<GetRewardsHistoryListener> mGetRewardsHistoryListeners = new HashSet<GetRewardsHistoryListener>();
	private final HashSet<HoldProductListener> mHoldProductListeners = new HashSet<HoldProductListener>();
	private final HashSet<GetTradesListener> mGetTradesListeners = new HashSet<GetTradesListener>();
	private final HashSet<DeleteTradesListener> mDeleteTradesListeners = new HashSet<DeleteTradesListener>();
	private final HashSet<RefreshTradesListener> mRefreshTradesListeners = new HashSet<RefreshTradesListener>();
	private final HashSet<GetTradePlatformRollupsListener> mGetTradePlatformRollupsListeners = new HashSet<GetTradePlatformRollupsListener>();
	private final HashSet<GetTradePlatformsListener> mGetTradePlatformsListeners = new HashSet<GetTradePlatformsListener>();
	private final HashSet<GetTradeDeviceCategoriesListener> mGetTradeDeviceCategoriesListeners = new HashSet<GetTradeDeviceCategoriesListener>();
	private final HashSet<GetTradeDeviceFamiliesListener> mGetTradeDeviceFamiliesListeners = new HashSet<GetTradeDeviceFamiliesListener>();
	private final HashSet<SaveTradeListener> mSaveTradeListeners = new HashSet<SaveTradeListener>();
	private final HashSet<GetTradeDeviceDetailListener> mGetTradeDeviceDetailListeners = new HashSet<GetTradeDeviceDetailListener>();
	private final HashSet<GetGameLibraryListener> mGetGameLibraryListeners = new HashSet<GetGameLibraryListener>();
	private final HashSet<ModifyGameLibraryListener> mModifyGameLibraryListeners = new HashSet<ModifyGameLibraryListener>();
	private final HashSet<SearchRewardsListener> mSearchRewardsListeners = new HashSet<SearchRewardsListener>();
	private final HashSet<GetRewardListener> mGetRewardListeners = new HashSet<GetRewardListener>();
	private final HashSet<OrderRewardListener> mOrderRewardListeners = new HashSet<OrderRewardListener>();
	/**
	 * Created on first call to instance() and never replaced.
	 */
	private static RequestManager sInstance;
	/**
	 * Main-looper handler that every background inflate step posts to, so success and
	 * inflate-error callbacks run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Guards init() and free() so the receiver is registered at most once and unregistered only
	 * when registered.
	 */
	private boolean mInitialized = false;

	/**
	 * Synchronized so two threads calling it at once cannot each create an instance.
	 */
	public synchronized static RequestManager instance() {
		if (sInstance == null) sInstance = new RequestManager();
		return sInstance;
	}
	
	/**
	 * Private so instance() is the only way to obtain the manager.
	 */
	private RequestManager() {
	}
	
	/**
	 * Registration is skipped while App.context() is null; mInitialized then stays false and the
	 * next createAndRegisterMsgId call retries.
	 */
	@Override
	public void init() {
		if (!mInitialized) {
			final Context ctx = App.context();
			if (ctx != null) {
				mInitialized = true;
				// On API 33 and later the receiver is registered as not exported, so it only
				// receives broadcasts from this app; earlier versions use the two-argument form,
				// which has no export flag.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) App.context().registerReceiver(mReceiver, new IntentFilter("com.cytavan.powerup"), Context.RECEIVER_NOT_EXPORTED);
				else App.context().registerReceiver(mReceiver, new IntentFilter("com.cytavan.powerup"));
			}
		}
	}
	
	/**
	 * Clears every pending id, pending modify operation and listener set, then unregisters the
	 * receiver. Replies to requests sent before free() are no longer received; a later request
	 * re-registers the receiver, but listeners must be added again.
	 */
	@Override
	public void free() {
		if (mInitialized) {
			mInitialized = false;
			mInflatingResponseFromCache = false;
			mRefreshMessagesMsgId = "";
			mMsgIdDispatchMap.clear();
			mModifyGameLibOps.clear();
			// These clears do not take each set's lock, unlike add, remove and dispatch.
			mSignInListeners.clear();
			mSearchProductsTypeAheadListeners.clear();
			mSearchTradeProductsTypeAheadListeners.clear();
			mSearchProductsListeners.clear();
			mSearchTradeProductsListeners.clear();
			mSearchStoresListeners.clear();
			mGetProductListeners.clear();
			mGetMessagesListeners.clear();
			mGetDigitalProductsListeners.clear();
			mGetPrivacyPolicyListeners.clear();
			mGetTermsAndConditionsListeners.clear();
			mCheckProductAvailabilityListeners.clear();
			mGetStoreCreditListeners.clear();
			mGetHomeBannersListeners.clear();
			mGetPreordersListeners.clear();
			mGetOffersListeners.clear();
			mCheckInListeners.clear();
			mGetCardActivityListeners.clear();
			mGetRewardsHistoryListeners.clear();
			mHoldProductListeners.clear();
			mGetTradesListeners.clear();
			mDeleteTradesListeners.clear();
			mRefreshTradesListeners.clear();
			mGetTradePlatformRollupsListeners.clear();
			mGetTradePlatformsListeners.clear();
			mGetTradeDeviceCategoriesListeners.clear();
			mGetTradeDeviceFamiliesListeners.clear();
			mSaveTradeListeners.clear();
			mGetTradeDeviceDetailListeners.clear();
			mGetGameLibraryListeners.clear();
			mModifyGameLibraryListeners.clear();
			mSearchRewardsListeners.clear();
			mGetRewardListeners.clear();
			mOrderRewardListeners.clear();
			App.context().unregisterReceiver(mReceiver);
		}
	}
	
	/**
	 * Null is ignored and a duplicate is kept once; listeners hear about every sign-in and reAuth
	 * reply, not just their own, so they should compare msgId.
	 */
	public void addSignInListener(final SignInListener l) {
		if (l != null) synchronized (mSignInListeners) {
			mSignInListeners.add(l);
		}
	}
	
	/**
	 * Removing a listener that was never added, or null, has no effect.
	 */
	public void removeSignInListener(final SignInListener l) {
		if (l != null) synchronized (mSignInListeners) {
			mSignInListeners.remove(l);
		}
	}
	
	/**
	 * Receives product type-ahead suggestions from searchProductsTypeAhead.
	 */
	public void addSearchProductsTypeAheadListener(final SearchProductsTypeAheadListener l) {
		if (l != null) synchronized (mSearchProductsTypeAheadListeners) {
			mSearchProductsTypeAheadListeners.add(l);
		}
	}
	
	public void removeSearchProductsTypeAheadListener(final SearchProductsTypeAheadListener l) {
		if (l != null) synchronized (mSearchProductsTypeAheadListeners) {
			mSearchProductsTypeAheadListeners.remove(l);
		}
	}
	
	/**
	 * Receives trade product type-ahead suggestions from searchTradeProductsTypeAhead.
	 */
	public void addSearchTradeProductsTypeAheadListener(final SearchTradeProductsTypeAheadListener l) {
		if (l != null) synchronized (mSearchTradeProductsTypeAheadListeners) {
			mSearchTradeProductsTypeAheadListeners.add(l);
		}
	}
	
	public void removeSearchTradeProductsTypeAheadListener(final SearchTradeProductsTypeAheadListener l) {
		if (l != null) synchronized (mSearchTradeProductsTypeAheadListeners) {
			mSearchTradeProductsTypeAheadListeners.remove(l);
		}
	}
	
	/**
	 * Receives paged product results, filter categories and total count from searchProducts.
	 */
	public void addSearchProductsListener(final SearchProductsListener l) {
		if (l != null) synchronized (mSearchProductsListeners) {
			mSearchProductsListeners.add(l);
		}
	}
	
	public void removeSearchProductsListener(final SearchProductsListener l) {
		if (l != null) synchronized (mSearchProductsListeners) {
			mSearchProductsListeners.remove(l);
		}
	}
	
	/**
	 * Receives paged trade product results and total count from searchTradeProducts.
	 */
	public void addSearchTradeProductsListener(final SearchTradeProductsListener l) {
		if (l != null) synchronized (mSearchTradeProductsListeners) {
			mSearchTradeProductsListeners.add(l);
		}
	}
	
	public void removeSearchTradeProductsListener(final SearchTradeProductsListener l) {
		if (l != null) synchronized (mSearchTradeProductsListeners) {
			mSearchTradeProductsListeners.remove(l);
		}
	}
	
	/**
	 * Receives store lists from all three store searches, since they share REQUEST_SEARCHSTORES.
	 */
	public void addSearchStoresListener(final SearchStoresListener l) {
		if (l != null) synchronized (mSearchStoresListeners) {
			mSearchStoresListeners.add(l);
		}
	}
	
	public void removeSearchStoresListener(final SearchStoresListener l) {
		if (l != null) synchronized (mSearchStoresListeners) {
			mSearchStoresListeners.remove(l);
		}
	}
	
	/**
	 * Receives product detail from getProduct.
	 */
	public void addGetProductListener(final GetProductListener l) {
		if (l != null) synchronized (mGetProductListeners) {
			mGetProductListeners.add(l);
		}
	}
	
	public void removeGetProductListener(final GetProductListener l) {
		if (l != null) synchronized (mGetProductListeners) {
			mGetProductListeners.remove(l);
		}
	}
	
	/**
	 * Receives the rich push inbox contents from getMessages.
	 */
	public void addGetMessagesListener(final GetMessagesListener l) {
		if (l != null) synchronized (mGetMessagesListeners) {
			mGetMessagesListeners.add(l);
		}
	}
	
	public void removeGetMessagesListener(final GetMessagesListener l) {
		if (l != null) synchronized (mGetMessagesListeners) {
			mGetMessagesListeners.remove(l);
		}
	}
	
	/**
	 * Receives paged digital products from getDigitalProducts.
	 */
	public void addGetDigitalProductsListener(final GetDigitalProductsListener l) {
		if (l != null) synchronized (mGetDigitalProductsListeners) {
			mGetDigitalProductsListeners.add(l);
		}
	}
	
	public void removeGetDigitalProductsListener(final GetDigitalProductsListener l) {
		if (l != null) synchronized (mGetDigitalProductsListeners) {
			mGetDigitalProductsListeners.remove(l);
		}
	}
	
	/**
	 * Receives the raw privacy policy body.
	 */
	public void addGetPrivacyPolicyListener(final GetPrivacyPolicyListener l) {
		if (l != null) synchronized (mGetPrivacyPolicyListeners) {
			mGetPrivacyPolicyListeners.add(l);
		}
	}
	
	public void removeGetPrivacyPolicyListener(final GetPrivacyPolicyListener l) {
		if (l != null) synchronized (mGetPrivacyPolicyListeners) {
			mGetPrivacyPolicyListeners.remove(l);
		}
	}
	
	/**
	 * Receives the raw terms and conditions body.
	 */
	public void addGetTermsAndConditionsListener(final GetTermsAndConditionsListener l) {
		if (l != null) synchronized (mGetTermsAndConditionsListeners) {
			mGetTermsAndConditionsListeners.add(l);
		}
	}
	
	public void removeGetTermsAndConditionsListener(final GetTermsAndConditionsListener l) {
		if (l != null) synchronized (mGetTermsAndConditionsListeners) {
			mGetTermsAndConditionsListeners.remove(l);
		}
	}
	
	/**
	 * Receives store lists from all three availability checks, which share
	 * REQUEST_CHECKPRODUCTAVAILABILITY.
	 */
	public void addCheckProductAvailabilityListener(final CheckProductAvailabilityListener l) {
		if (l != null) synchronized (mCheckProductAvailabilityListeners) {
			mCheckProductAvailabilityListeners.add(l);
		}
	}
	
	public void removeCheckProductAvailabilityListener(final CheckProductAvailabilityListener l) {
		if (l != null) synchronized (mCheckProductAvailabilityListeners) {
			mCheckProductAvailabilityListeners.remove(l);
		}
	}
	
	/**
	 * Receives the store credit balance parsed from the Balance field.
	 */
	public void addGetStoreCreditListener(final GetStoreCreditListener l) {
		if (l != null) synchronized (mGetStoreCreditListeners) {
			mGetStoreCreditListeners.add(l);
		}
	}
	
	public void removeGetStoreCreditListener(final GetStoreCreditListener l) {
		if (l != null) synchronized (mGetStoreCreditListeners) {
			mGetStoreCreditListeners.remove(l);
		}
	}
	
	/**
	 * Receives exactly the banners the inflate step produced, padded with backups when possible.
	 */
	public void addGetHomeBannersListener(final GetHomeBannersListener l) {
		if (l != null) synchronized (mGetHomeBannersListeners) {
			mGetHomeBannersListeners.add(l);
		}
	}
	
	public void removeGetHomeBannersListener(final GetHomeBannersListener l) {
		if (l != null) synchronized (mGetHomeBannersListeners) {
			mGetHomeBannersListeners.remove(l);
		}
	}
	
	/**
	 * Receives paged preorders.
	 */
	public void addGetPreordersListener(final GetPreordersListener l) {
		if (l != null) synchronized (mGetPreordersListeners) {
			mGetPreordersListeners.add(l);
		}
	}
	
	public void removeGetPreordersListener(final GetPreordersListener l) {
		if (l != null) synchronized (mGetPreordersListeners) {
			mGetPreordersListeners.remove(l);
		}
	}
	
	/**
	 * Receives paged offers.
	 */
	public void addGetOffersListener(final GetOffersListener l) {
		if (l != null) synchronized (mGetOffersListeners) {
			mGetOffersListeners.add(l);
		}
	}
	
	public void removeGetOffersListener(final GetOffersListener l) {
		if (l != null) synchronized (mGetOffersListeners) {
			mGetOffersListeners.remove(l);
		}
	}
	
	/**
	 * Receives the check-in display message.
	 */
	public void addCheckInListener(final CheckInListener l) {
		if (l != null) synchronized (mCheckInListeners) {
			mCheckInListeners.add(l);
		}
	}
	
	public void removeCheckInListener(final CheckInListener l) {
		if (l != null) synchronized (mCheckInListeners) {
			mCheckInListeners.remove(l);
		}
	}
	
	/**
	 * Receives paged card activity events.
	 */
	public void addGetCardActivityListener(final GetCardActivityListener l) {
		if (l != null) synchronized (mGetCardActivityListeners) {
			mGetCardActivityListeners.add(l);
		}
	}
	
	public void removeGetCardActivityListener(final GetCardActivityListener l) {
		if (l != null) synchronized (mGetCardActivityListeners) {
			mGetCardActivityListeners.remove(l);
		}
	}
	
	/**
	 * Receives paged rewards history events.
	 */
	public void addGetRewardsHistoryListener(final GetRewardsHistoryListener l) {
		if (l != null) synchronized (mGetRewardsHistoryListeners) {
			mGetRewardsHistoryListeners.add(l);
		}
	}

	public void removeGetRewardsHistoryListener(final GetRewardsHistoryListener l) {
		if (l != null) synchronized (mGetRewardsHistoryListeners) {
			mGetRewardsHistoryListeners.remove(l);
		}
	}

	/**
	 * Receives only success or error; a hold reply carries no data for listeners.
	 */
	public void addHoldProductListener(final HoldProductListener l) {
		if (l != null) synchronized (mHoldProductListeners) {
			mHoldProductListeners.add(l);
		}
	}

	public void removeHoldProductListener(final HoldProductListener l) {
		if (l != null) synchronized (mHoldProductListeners) {
			mHoldProductListeners.remove(l);
		}
	}

	/**
	 * Receives trades with untitled entries already removed.
	 */
	public void addGetTradesListener(final GetTradesListener l) {
		if (l != null) synchronized (mGetTradesListeners) {
			mGetTradesListeners.add(l);
		}
	}
	
	public void removeGetTradesListener(final GetTradesListener l) {
		if (l != null) synchronized (mGetTradesListeners) {
			mGetTradesListeners.remove(l);
		}
	}
	
	/**
	 * Receives a bare success for deleteTrades; the reply body is ignored.
	 */
	public void addDeleteTradesListener(final DeleteTradesListener l) {
		if (l != null) synchronized (mDeleteTradesListeners) {
			mDeleteTradesListeners.add(l);
		}
	}
	
	public void removeDeleteTradesListener(final DeleteTradesListener l) {
		if (l != null) synchronized (mDeleteTradesListeners) {
			mDeleteTradesListeners.remove(l);
		}
	}
	
	/**
	 * Receives a bare success for refreshTrades; the reply body is ignored.
	 */
	public void addRefreshTradesListener(final RefreshTradesListener l) {
		if (l != null) synchronized (mRefreshTradesListeners) {
			mRefreshTradesListeners.add(l);
		}
	}
	
	public void removeRefreshTradesListener(final RefreshTradesListener l) {
		if (l != null) synchronized (mRefreshTradesListeners) {
			mRefreshTradesListeners.remove(l);
		}
	}
	
	/**
	 * Receives the platform rollup strings for a product type.
	 */
	public void addGetTradePlatformRollupsListener(final GetTradePlatformRollupsListener l) {
		if (l != null) synchronized (mGetTradePlatformRollupsListeners) {
			mGetTradePlatformRollupsListeners.add(l);
		}
	}
	
	public void removeGetTradePlatformRollupsListener(final GetTradePlatformRollupsListener l) {
		if (l != null) synchronized (mGetTradePlatformRollupsListeners) {
			mGetTradePlatformRollupsListeners.remove(l);
		}
	}
	
	/**
	 * Receives the platform strings for a product type.
	 */
	public void addGetTradePlatformsListener(final GetTradePlatformsListener l) {
		if (l != null) synchronized (mGetTradePlatformsListeners) {
			mGetTradePlatformsListeners.add(l);
		}
	}
	
	public void removeGetTradePlatformsListener(final GetTradePlatformsListener l) {
		if (l != null) synchronized (mGetTradePlatformsListeners) {
			mGetTradePlatformsListeners.remove(l);
		}
	}
	
	/**
	 * Receives device category strings.
	 */
	public void addGetTradeDeviceCategoriesListener(final GetTradeDeviceCategoriesListener l) {
		if (l != null) synchronized (mGetTradeDeviceCategoriesListeners) {
			mGetTradeDeviceCategoriesListeners.add(l);
		}
	}
	
	public void removeGetTradeDeviceCategoriesListener(final GetTradeDeviceCategoriesListener l) {
		if (l != null) synchronized (mGetTradeDeviceCategoriesListeners) {
			mGetTradeDeviceCategoriesListeners.remove(l);
		}
	}
	
	/**
	 * Receives device family strings for one category.
	 */
	public void addGetTradeDeviceFamiliesListener(final GetTradeDeviceFamiliesListener l) {
		if (l != null) synchronized (mGetTradeDeviceFamiliesListeners) {
			mGetTradeDeviceFamiliesListeners.add(l);
		}
	}
	
	public void removeGetTradeDeviceFamiliesListener(final GetTradeDeviceFamiliesListener l) {
		if (l != null) synchronized (mGetTradeDeviceFamiliesListeners) {
			mGetTradeDeviceFamiliesListeners.remove(l);
		}
	}
	
	/**
	 * Receives the trade quote id created by saveTrade.
	 */
	public void addSaveTradeListener(final SaveTradeListener l) {
		if (l != null) synchronized (mSaveTradeListeners) {
			mSaveTradeListeners.add(l);
		}
	}
	
	public void removeSaveTradeListener(final SaveTradeListener l) {
		if (l != null) synchronized (mSaveTradeListeners) {
			mSaveTradeListeners.remove(l);
		}
	}
	
	/**
	 * Receives the parsed device detail for getTradeDeviceDetail.
	 */
	public void addGetTradeDeviceDetailListener(final GetTradeDeviceDetailListener l) {
		if (l != null) synchronized (mGetTradeDeviceDetailListeners) {
			mGetTradeDeviceDetailListeners.add(l);
		}
	}
	
	public void removeGetTradeDeviceDetailListener(final GetTradeDeviceDetailListener l) {
		if (l != null) synchronized (mGetTradeDeviceDetailListeners) {
			mGetTradeDeviceDetailListeners.remove(l);
		}
	}
	
	/**
	 * Receives paged game library items for one list.
	 */
	public void addGetGameLibraryListener(final GetGameLibraryListener l) {
		if (l != null) synchronized (mGetGameLibraryListeners) {
			mGetGameLibraryListeners.add(l);
		}
	}
	
	public void removeGetGameLibraryListener(final GetGameLibraryListener l) {
		if (l != null) synchronized (mGetGameLibraryListeners) {
			mGetGameLibraryListeners.remove(l);
		}
	}
	
	/**
	 * Receives success or error for modifyGameLibrary after product screens have been updated.
	 */
	public void addModifyGameLibraryListener(final ModifyGameLibraryListener l) {
		if (l != null) synchronized (mModifyGameLibraryListeners) {
			mModifyGameLibraryListeners.add(l);
		}
	}
	
	public void removeModifyGameLibraryListener(final ModifyGameLibraryListener l) {
		if (l != null) synchronized (mModifyGameLibraryListeners) {
			mModifyGameLibraryListeners.remove(l);
		}
	}
	
	/**
	 * Receives paged reward search results from both searchRewards overloads.
	 */
	public void addSearchRewardsListener(final SearchRewardsListener l) {
		if (l != null) synchronized (mSearchRewardsListeners) {
			mSearchRewardsListeners.add(l);
		}
	}
	
	public void removeSearchRewardsListener(final SearchRewardsListener l) {
		if (l != null) synchronized (mSearchRewardsListeners) {
			mSearchRewardsListeners.remove(l);
		}
	}
	
	/**
	 * Receives one reward's detail.
	 */
	public void addGetRewardListener(final GetRewardListener l) {
		if (l != null) synchronized (mGetRewardListeners) {
			mGetRewardListeners.add(l);
		}
	}
	
	public void removeGetRewardListener(final GetRewardListener l) {
		if (l != null) synchronized (mGetRewardListeners) {
			mGetRewardListeners.remove(l);
		}
	}
	
	/**
	 * Receives the order message and order number from OrderReward.
	 */
	public void addOrderRewardListener(final OrderRewardListener l) {
		if (l != null) synchronized (mOrderRewardListeners) {
			mOrderRewardListeners.add(l);
		}
	}
	
	public void removeOrderRewardListener(final OrderRewardListener l) {
		if (l != null) synchronized (mOrderRewardListeners) {
			mOrderRewardListeners.remove(l);
		}
	}
	
	/**
	 * Returns null without sending when there is no Context or either credential is null or empty;
	 * otherwise the returned msgId identifies the reply delivered to SignInListener.
	 */
	public String signIn(final String email, final String pass) {		
		final Context ctx = App.context();		
		String msgId = null;
		if (ctx == null) Log.e(TAG, "signIn failed: no valid Context available");
		else if (email == null
				|| email.length() == 0
				|| pass == null
				|| pass.length() == 0) Log.e(TAG, "signIn failed: bad param(s)");
		else {
			msgId = createAndRegisterMsgId(REQUEST_SIGNIN);
			ServiceFacade.Login(ctx, msgId, email, pass);
		}
		return msgId;
	}
	
	/**
	 * Shares REQUEST_SIGNIN with signIn, so its reply goes through the same inflate path and
	 * sign-in listeners, and a 401 is passed through unchanged rather than triggering the forced
	 * sign-out.
	 */
	public String reAuth() {
		final Context ctx = App.context();
		String msgId = null;
		if (ctx == null) Log.e(TAG, "reAuth failed: no valid Context available");
		else {
			msgId = createAndRegisterMsgId(REQUEST_SIGNIN);
			ServiceFacade.ReAuth(ctx, msgId);
		}
		return msgId;
	}
	
	/**
	 * The term is trimmed before the emptiness check, so "  halo " is sent as "halo" and a term of
	 * only spaces returns null.
	 */
	public String searchProductsTypeAhead(final String searchTerm) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "searchProductsTypeAhead failed: no valid Context available");
		else {
			final String searchTerm0 = searchTerm == null ? null : searchTerm.trim();							
			if (searchTerm0 == null || searchTerm0.length() == 0) Log.e(TAG, "searchProductsTypeAhead failed: bad param(s)");
			else {												
				msgId = createAndRegisterMsgId(REQUEST_SEARCHPRODUCTSTYPEAHEAD);				
				ServiceFacade.SearchProductsTypeAhead(ctx, msgId, searchTerm0);
			}
		}
		return msgId;
	}
	
	/**
	 * The search term is trimmed but productType is only checked for null or empty and sent as
	 * given.
	 */
	public String searchTradeProductsTypeAhead(final String productType, final String searchTerm) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "searchTradeProductsTypeAhead failed: no valid Context available");
		else {
			final String searchTerm0 = searchTerm == null ? null : searchTerm.trim();							
			if (searchTerm0 == null
					|| searchTerm0.length() == 0
					|| productType == null
					|| productType.length() == 0) Log.e(TAG, "searchTradeProductsTypeAhead failed: bad param(s)");
			else {			
				msgId = createAndRegisterMsgId(REQUEST_SEARCHTRADEPRODUCTSTYPEAHEAD);				
				ServiceFacade.SearchTradeProductsTypeAhead(ctx, msgId, productType, searchTerm0);
			}
		}
		return msgId;
	}

	/**
	 * No argument is rejected: a null filter array becomes an empty one, offset is raised to at
	 * least 0 and page size clamped to 0..9999, while searchTerm, sort and mode may be null and go
	 * through unchanged.
	 */
	public String searchProducts(boolean includeFilterOptions,
			boolean includeSearchResults,
			String searchTerm,
			String[] filters,
			int offset,
			int resultsPerPage,
			String sortBy,
			String sortDirection,
			String searchMode) {		
		final Context ctx = App.context();		
		String msgId = null;
		if (ctx == null) Log.e(TAG, "searchProducts failed: no valid Context available");
		else {
			String[] filters0 = (filters == null) ? new String[0] : filters;
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			msgId = createAndRegisterMsgId(REQUEST_SEARCHPRODUCTS);
			ServiceFacade.SearchProducts(ctx, msgId, includeFilterOptions, includeSearchResults, searchTerm, filters0, offset0, resultsPerPage0, sortBy, sortDirection, searchMode);
		}
		return msgId;
	}
	
	/**
	 * Only productType is required; the remaining filters may be null and are passed as given.
	 */
	public String searchTradeProducts(String productType,
			String searchTerm,
			String platform,
			String platformRollup,
			String deviceFamily,
			String deviceCategory,
			int offset,			
			int resultsPerPage,
			boolean upcSearch) {
		final Context ctx = App.context();	
		String msgId = null;
		if (ctx == null) Log.e(TAG, "searchTradeProducts failed: no valid Context available");
		else if (productType == null || productType.length() == 0) Log.e(TAG, "searchTradeProducts failed: bad param(s)");
		else {
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			msgId = createAndRegisterMsgId(REQUEST_SEARCHTRADEPRODUCTS);
			ServiceFacade.SearchTradeProducts(ctx, msgId, productType, searchTerm, platform, platformRollup, deviceFamily, deviceCategory, offset0, resultsPerPage0, upcSearch);
		}
		return msgId;
	}
	
	/**
	 * The address is geocoded to coordinates on a pool thread, and the search is then sent by
	 * latitude and longitude. The msgId is registered before geocoding starts, so a synthesized
	 * failure reply can still be routed. Clamping runs before the address check, but its results
	 * are used only when the address is valid.
	 */
	public String searchStoresByAddress(String address, int offset, int resultsPerPage) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "searchStoresByAddress failed: no valid Context available");
		else {
			final int finResultsPerPage = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			final int finOffset = Math.max(0, offset);
			if (address == null || address.length() == 0) Log.e(TAG, "searchStoresByAddress failed: bad param(s)");
			else {
				msgId = createAndRegisterMsgId(REQUEST_SEARCHSTORES);
				final String requestId = msgId;
				App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// Asks for at most one match and uses the first; when the geocoder
							// finds nothing, get(0) throws and control moves to the catch below.
							android.location.Address addr = new Geocoder(ctx, App.LOCALE).getFromLocationName(address, 1).get(0);
							// The geocoded search reuses requestId so its reply matches the id
							// already returned to the caller.
							ServiceFacade.SearchStoresByLatitudeLongitude(ctx, requestId, addr.getLatitude(), addr.getLongitude(), finOffset, finResultsPerPage);
						} catch (Exception e) {
							//report a failed lookup or request as a bad request response
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									// Built with the same extras a real reply carries; with no
									// fromCache extra, getBoolean yields false, so the flag reads
									// as a network reply.
									Intent i = new Intent();
									i.putExtra("msgId", requestId);
									i.putExtra("respCode", 400);
									i.putExtra("respMessage", "Bad Request");
									i.putStringArrayListExtra("headerKeys", new ArrayList<String>());
									i.putStringArrayListExtra("headerValues", new ArrayList<String>());
									i.putExtra(ctx.getString(R.string.json_return_val), "");
									// Delivered by a direct call on the main thread rather than a
									// broadcast, so listeners see onSearchStoresError with code
									// 400 and "Bad Request".
									mReceiver.onReceive(ctx, i);
								}
							});
						}
					}
				});
			}
		}
		return msgId;
	}
	
	/**
	 * Zip code is only checked for null or empty; paging values are clamped before that check.
	 */
	public String searchStoresByZipCode(String zipCode, int offset, int resultsPerPage) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "searchStoresByZipCode failed: no valid Context available");
		else {
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));				
			if (zipCode == null || zipCode.length() == 0) Log.e(TAG, "searchStoresByZipCode failed: bad param(s)");
			else {
				msgId = createAndRegisterMsgId(REQUEST_SEARCHSTORES);
				ServiceFacade.SearchStoresByZipCode(ctx, msgId, zipCode, offset0, resultsPerPage0);
			}
		}
		return msgId;
	}
	
	/**
	 * Coordinates are not range-checked; only paging values are clamped.
	 */
	public String searchStoresByLatitudeLongitude(double latitude, double longitude, int offset, int resultsPerPage) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "searchStoresByLatitudeLongitude failed: no valid Context available");
		else {
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			msgId = createAndRegisterMsgId(REQUEST_SEARCHSTORES);
			ServiceFacade.SearchStoresByLatitudeLongitude(ctx, msgId, latitude, longitude, offset0, resultsPerPage0);
		}
		return msgId;
	}
	
	/**
	 * A single required product id; replies may come from the service's cache, in which case
	 * points are left alone.
	 */
	public String getProduct(final String productId) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getProduct failed: no valid Context available");
		else if (productId == null || productId.length() == 0) Log.e(TAG, "getProduct failed: bad param(s)");
		else {
			msgId = createAndRegisterMsgId(REQUEST_GETPRODUCT);
			ServiceFacade.GetProductDetail(ctx, msgId, productId);
		}
		return msgId;
	}
	
	/**
	 * Does not use ServiceFacade: the msgId is stored as mRefreshMessagesMsgId and the rich push
	 * inbox refresh reports back through mRefreshMessagesCallback.
	 */
	public String getMessages() {
		final Context ctx = App.context();
		String msgId = null;
		if (ctx == null) Log.e(TAG, "getMessages failed: no valid Context available");
		else {
			msgId = createAndRegisterMsgId(REQUEST_GETMESSAGES);
			mRefreshMessagesMsgId = msgId;
			RichPushManager.shared().refreshMessages(mRefreshMessagesCallback);
		}
		return msgId;
	}
	
	/**
	 * Only paging is adjusted; the reply's total comes from the content-range header.
	 */
	public String getDigitalProducts(int offset, int resultsPerPage) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getDigitalProducts failed: no valid Context available");
		else {
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			msgId = createAndRegisterMsgId(REQUEST_GETDIGITALPRODUCTS);
			ServiceFacade.GetDigitalProducts(ctx, msgId, offset0, resultsPerPage0);
		}
		return msgId;
	}
	
	/**
	 * No arguments; success delivers the reply body unparsed.
	 */
	public String getPrivacyPolicy() {
		final Context ctx = App.context();
		String msgId = null;
		if (ctx == null) Log.e(TAG, "getPrivacyPolicy failed: no valid Context available");
		else {
			msgId = createAndRegisterMsgId(REQUEST_GETPRIVACYPOLICY);
			ServiceFacade.GetPrivacyPolicy(ctx, msgId);
		}
		return msgId;
	}
	
	/**
	 * No arguments; success delivers the reply body unparsed.
	 */
	public String getTermsAndConditions() {
		final Context ctx = App.context();
		String msgId = null;
		if (ctx == null) Log.e(TAG, "getTermsAndConditions failed: no valid Context available");
		else {
			msgId = createAndRegisterMsgId(REQUEST_GETTERMSANDCONDITIONS);
			ServiceFacade.GetTermsAndConditions(ctx, msgId);
		}
		return msgId;
	}
	
	/**
	 * Same geocode-then-search flow as searchStoresByAddress: a failed lookup or any exception in
	 * sending becomes a synthesized 400 reply to the availability listeners under the returned
	 * msgId.
	 */
	public String checkProductAvailabilityByAddress(String productId, String address, int offset, int resultsPerPage) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "checkProductAvailabilityByAddress failed: no valid Context available");
		else if (productId == null || productId.length() == 0) Log.e(TAG, "checkProductAvailabilityByAddress failed: bad param(s)");
		else if (address == null || address.length() == 0) Log.e(TAG, "checkProductAvailabilityByAddress failed: bad param(s)");
		else {
			final int finResultsPerPage = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			final int finOffset = Math.max(0, offset);
			msgId = createAndRegisterMsgId(REQUEST_CHECKPRODUCTAVAILABILITY);
			final String requestId = msgId;
			App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					try {
						// Takes only the first geocoder match; an empty result throws inside the
						// try and ends in the synthesized error.
						android.location.Address addr = new Geocoder(ctx, App.LOCALE).getFromLocationName(address, 1).get(0);
						ServiceFacade.CheckProductAvailabilityByLatitudeLongitude(ctx, requestId, productId, addr.getLatitude(), addr.getLongitude(), finOffset, finResultsPerPage);
					} catch (Exception e) {
						//report a failed lookup or request as a bad request response
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								Intent i = new Intent();
								i.putExtra("msgId", requestId);
								i.putExtra("respCode", 400);
								i.putExtra("respMessage", "Bad Request");
								i.putStringArrayListExtra("headerKeys", new ArrayList<String>());
								i.putStringArrayListExtra("headerValues", new ArrayList<String>());
								i.putExtra(ctx.getString(R.string.json_return_val), "");
								mReceiver.onReceive(ctx, i);
							}
						});
					}
				}
			});
		}
		return msgId;
	}
	
	/**
	 * Needs a product id; coordinates go through unchecked and paging values are clamped.
	 */
	public String checkProductAvailabilityByLatitudeLongitude(String productId, double latitude, double longitude, int offset, int resultsPerPage) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "checkProductAvailability failed: no valid Context available");
		else if (productId == null || productId.length() == 0) Log.e(TAG, "checkProductAvailability failed: bad param(s)");
		else {
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			msgId = createAndRegisterMsgId(REQUEST_CHECKPRODUCTAVAILABILITY);
			ServiceFacade.CheckProductAvailabilityByLatitudeLongitude(ctx, msgId, productId, latitude, longitude, offset0, resultsPerPage0);
		}
		return msgId;
	}
	
	/**
	 * Both product id and zip code are required; paging values are clamped first but only used
	 * when both pass.
	 */
	public String checkProductAvailabilityByZipCode(String productId, String zipCode, int offset, int resultsPerPage) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "checkProductAvailabilityByZipCode failed: no valid Context available");
		else {
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			if (productId == null || productId.length() == 0) Log.e(TAG, "checkProductAvailabilityByZipCode failed: bad param(s)");
			else if (zipCode == null || zipCode.length() == 0) Log.e(TAG, "checkProductAvailabilityByZipCode failed: bad param(s)");
			else {
				msgId = createAndRegisterMsgId(REQUEST_CHECKPRODUCTAVAILABILITY);
				ServiceFacade.CheckProductAvailabilityByZipCode(ctx, msgId, productId, zipCode, offset0, resultsPerPage0);
			}
		}
		return msgId;
	}
	
	/**
	 * Sends at most one store credit request at a time: while an earlier one is still in the
	 * dispatch map, this returns null and the caller relies on the pending reply.
	 */
	public String getStoreCredit() {		
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getStoreCredit failed: no valid Context available");
		else {
			// Requires App.getUser_2() to be non-null. An empty or missing card number stops the
			// request.
			final String cardNumber = App.getUser_2().getCardNumber();
			if (cardNumber == null || cardNumber.length() == 0) Log.e(TAG, "getStoreCredit failed: no valid card number available");
			else {
				// Scans every pending entry's type; the scan stops at the first store credit entry
				// found.
				Boolean notQueued = true;
				for (String qMsgId : mMsgIdDispatchMap.keySet()) if (mMsgIdDispatchMap.get(qMsgId).intValue() == REQUEST_GETSTORECREDIT) {
					notQueued = false;
					break;
				}
				if (notQueued) {
					msgId = createAndRegisterMsgId(REQUEST_GETSTORECREDIT);
					ServiceFacade.GetStoreCredit(ctx, msgId, cardNumber);
				}
			}					
		}
		return msgId;
	}
	
	/**
	 * No arguments; failures still reach listeners as a success with backup banners.
	 */
	public String getHomeBanners() {
		final Context ctx = App.context();
		String msgId = null;
		if (ctx == null) Log.e(TAG, "getHomeBanners failed: no valid Context available");
		else {
			msgId = createAndRegisterMsgId(REQUEST_GETHOMEBANNERS);
			ServiceFacade.GetHomeBanners(ctx, msgId);
		}
		return msgId;
	}
	
	/**
	 * Preorders, offers, card activity and rewards history share this shape: clamp paging,
	 * register, send.
	 */
	public String getPreorders(int offset, int resultsPerPage) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getPreorders failed: no valid Context available");
		else {
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			msgId = createAndRegisterMsgId(REQUEST_GETPREORDERS);
			ServiceFacade.GetPreorders(ctx, msgId, offset0, resultsPerPage0);
		}
		return msgId;
	}
	
	public String getOffers(int offset, int resultsPerPage) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getOffers failed: no valid Context available");
		else {
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			msgId = createAndRegisterMsgId(REQUEST_GETOFFERS);
			ServiceFacade.GetOffers(ctx, msgId, offset0, resultsPerPage0);
		}
		return msgId;
	}
	
	/**
	 * Store id is required; coordinates are sent unchecked.
	 */
	public String checkIn(final String storeId, final double latitude, final double longitude) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "checkIn failed: no valid Context available");
		else if (storeId == null || storeId.length() == 0) Log.e(TAG, "checkIn failed: bad param(s)");
		else {
			msgId = createAndRegisterMsgId(REQUEST_CHECKIN);
			ServiceFacade.CheckInAtStore(ctx, msgId, storeId, latitude, longitude);
		}
		return msgId;
	}
	
	public String getCardActivity(int offset, int resultsPerPage) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getCardActivity failed: no valid Context available");
		else {
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			msgId = createAndRegisterMsgId(REQUEST_GETCARDACTIVITY);
			ServiceFacade.GetCardActivity(ctx, msgId, offset0, resultsPerPage0);
		}
		return msgId;
	}
	
	public String getRewardsHistory(int offset, int resultsPerPage) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getRewardsHistory failed: no valid Context available");
		else {
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			msgId = createAndRegisterMsgId(REQUEST_GETREWARDSHISTORY);
			ServiceFacade.GetRewardsHistory(ctx, msgId, offset0, resultsPerPage0);
		}
		return msgId;
	}

	/**
	 * Every field is required and must be non-empty; the constant 1 is passed between phoneNumber
	 * and storeNumber.
	 */
	public String holdProduct(String sku, String emailAddress, String firstName, String lastName, String phoneNumber, String storeNumber) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "holdProduct failed: no valid Context available");
		else if (sku == null || sku.length() == 0) Log.e(TAG, "holdProduct failed: bad param(s)");
		else if (emailAddress == null || emailAddress.length() == 0) Log.e(TAG, "holdProduct failed: bad param(s)");
		else if (firstName == null || firstName.length() == 0) Log.e(TAG, "holdProduct failed: bad param(s)");
		else if (lastName == null || lastName.length() == 0) Log.e(TAG, "holdProduct failed: bad param(s)");
		else if (phoneNumber == null || phoneNumber.length() == 0) Log.e(TAG, "holdProduct failed: bad param(s)");
		else if (storeNumber == null || storeNumber.length() == 0) Log.e(TAG, "holdProduct failed: bad param(s)");
		else {
			msgId = createAndRegisterMsgId(REQUEST_HOLDPRODUCT);
			ServiceFacade.HoldProduct(ctx, msgId, sku, emailAddress, firstName, lastName, phoneNumber, 1, storeNumber);
		}
		return msgId;
	}

	/**
	 * No arguments; the reply is filtered to titled trades before listeners see it.
	 */
	public String getTrades() {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getTrades failed: no valid Context available");
		else {
			msgId = createAndRegisterMsgId(REQUEST_GETTRADES);
			ServiceFacade.GetTrades(ctx, msgId);
		}
		return msgId;
	}
	
	/**
	 * Rejects a null or empty array, and also any array holding a null or empty id; one bad id
	 * means nothing is sent and null is returned.
	 */
	public String deleteTrades(String[] tradeQuoteIds) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "deleteTrades failed: no valid Context available");
		else if (tradeQuoteIds == null || tradeQuoteIds.length == 0) Log.e(TAG, "deleteTrades failed: bad param(s)");
		else {
			for (String tradeQuoteId : tradeQuoteIds) if (tradeQuoteId == null || tradeQuoteId.length() == 0) {
				Log.e(TAG, "deleteTrades failed: bad param(s)");
				return msgId;
			}
			msgId = createAndRegisterMsgId(REQUEST_DELETETRADES);
			ServiceFacade.DeleteTrades(ctx, msgId, tradeQuoteIds);
		}
		return msgId;
	}
	
	/**
	 * Same validation as deleteTrades: every id in the array must be non-empty or no request is
	 * sent.
	 */
	public String refreshTrades(String[] tradeQuoteIds) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "refreshTrades failed: no valid Context available");
		else if (tradeQuoteIds == null || tradeQuoteIds.length == 0) Log.e(TAG, "refreshTrades failed: bad param(s)");
		else {
			for (String tradeQuoteId : tradeQuoteIds) if (tradeQuoteId == null || tradeQuoteId.length() == 0) {
				Log.e(TAG, "refreshTrades failed: bad param(s)");
				return msgId;
			}
			msgId = createAndRegisterMsgId(REQUEST_REFRESHTRADES);
			ServiceFacade.RefreshTrades(ctx, msgId, tradeQuoteIds);
		}
		return msgId;
	}
	
	/**
	 * Product type is required.
	 */
	public String getTradePlatformRollups(String productType) {		
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getTradePlatformRollups failed: no valid Context available");
		else if (productType == null || productType.length() == 0) Log.e(TAG, "getTradePlatformRollups failed: bad param(s)");
		else {
			msgId = createAndRegisterMsgId(REQUEST_GETTRADEPLATFORMROLLUPS);
			ServiceFacade.GetTradePlatformRollups(ctx, msgId, productType);
		}
		return msgId;
	}
	
	/**
	 * Product type is required.
	 */
	public String getTradePlatforms(String productType) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getTradePlatforms failed: no valid Context available");
		else if (productType == null || productType.length() == 0) Log.e(TAG, "getTradePlatforms failed: bad param(s)");
		else {
			msgId = createAndRegisterMsgId(REQUEST_GETTRADEPLATFORMS);
			ServiceFacade.GetTradePlatforms(ctx, msgId, productType);
		}
		return msgId;
	}
	
	/**
	 * No arguments.
	 */
	public String getTradeDeviceCategories() {		
		final Context ctx = App.context();
		String msgId = null;
		if (ctx == null) Log.e(TAG, "getTradeDeviceCategories failed: no valid Context available");
		else {
			msgId = createAndRegisterMsgId(REQUEST_GETTRADEDEVICECATEGORIES);
			ServiceFacade.GetTradeDeviceCategories(ctx, msgId);
		}
		return msgId;
	}
	
	/**
	 * Device category is required.
	 */
	public String getTradeDeviceFamilies(String deviceCategory) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getTradeDeviceFamilies failed: no valid Context available");
		else if (deviceCategory == null || deviceCategory.length() == 0) Log.e(TAG, "getTradeDeviceFamilies failed: bad param(s)");
		else {
			msgId = createAndRegisterMsgId(REQUEST_GETTRADEDEVICEFAMILIES);
			ServiceFacade.GetTradeDeviceFamilies(ctx, msgId, deviceCategory);
		}
		return msgId;
	}
	
	/**
	 * Any negative amount rejects the request while zero is accepted; questionAnswers is not
	 * checked and is passed as given.
	 */
	public String saveTrade(ArrayList<Trade.QuestionAnswer> questionAnswers, String sku, float credit, float cash, float proCredit, float proCash) {		
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "saveTrade failed: no valid Context available");
		else if (sku == null || sku.length() == 0) Log.e(TAG, "saveTrade failed: bad param(s)");
		else if (credit < 0 || cash < 0 || proCredit < 0 || proCash < 0) Log.e(TAG, "saveTrade failed: bad param(s)");
		else {
			msgId = createAndRegisterMsgId(REQUEST_SAVETRADE);
			ServiceFacade.SaveTrade(ctx, msgId, questionAnswers, sku, credit, cash, proCredit, proCash);
		}
		return msgId;
	}

	/**
	 * Product name is required.
	 */
	public String getTradeDeviceDetail(String productName) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getTradeDeviceDetail failed: no valid Context available");
		else if (productName == null || productName.length() == 0) Log.e(TAG, "getTradeDeviceDetail failed: bad param(s)");
		else {
			msgId = createAndRegisterMsgId(REQUEST_GETTRADEDEVICEDETAIL);
			ServiceFacade.GetTradeDeviceDetail(ctx, msgId, productName);
		}
		return msgId;
	}

	/**
	 * The list to fetch is required; paging values are clamped.
	 */
	public String getGameLibrary(int offset, int resultsPerPage, GameLibraryItem.List list) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getGameLibrary failed: no valid Context available");
		else if (list == null) Log.e(TAG, "getGameLibrary failed: bad param(s)");
		else {
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			msgId = createAndRegisterMsgId(REQUEST_GETGAMELIBRARY);
			ServiceFacade.GetGameLibrary(ctx, msgId, offset0, resultsPerPage0, list);
		}
		return msgId;
	}

	/**
	 * Clears the cached product detail first so the next getProduct for this product fetches a
	 * fresh copy. The recorded operation stores the target list when adding and UNKNOWN when
	 * removing, and onReceive passes that pair to the product screens on success.
	 */
	public String modifyGameLibrary(String updateId, String productId, GameLibraryItem.List list, boolean add) {		
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "modifyGameLibrary failed: no valid Context available");
		else if (updateId == null || updateId.length() == 0) Log.e(TAG, "modifyGameLibrary failed: bad param(s)");
		else if (productId == null || productId.length() == 0) Log.e(TAG, "modifyGameLibrary failed: bad param(s)");
		else if (list == null) Log.e(TAG, "modifyGameLibrary failed: bad param(s)");
		else {
			getProductClearCache(productId);
			msgId = createAndRegisterMsgId(REQUEST_MODIFYGAMELIBRARY);
			synchronized (mModifyGameLibOps) {
				// Recorded after the msgId exists and before the request is sent, so the reply
				// cannot arrive before its operation is stored.
				mModifyGameLibOps.put(msgId, new ModifyGameLibOp(productId, add ? list : GameLibraryItem.List.UNKNOWN));
			}
			ServiceFacade.ModifyGameLibrary(ctx, msgId, updateId, list, add);
		}
		return msgId;
	}
	
	/**
	 * Category search: the term argument sent to the service is null.
	 */
	public String searchRewards(int offset, int resultsPerPage, Reward.Category category) {		
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "searchRewards failed: no valid Context available");
		else if (category == null) Log.e(TAG, "searchRewards failed: bad param(s)");
		else {
			int offset0 = Math.max(0, offset);
			int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
			msgId = createAndRegisterMsgId(REQUEST_SEARCHREWARDS);
			ServiceFacade.SearchRewards(ctx, msgId, offset0, resultsPerPage0, category, null);
		}
		return msgId;
	}
	
	/**
	 * Term search: the term is trimmed and must be non-empty, and the category sent to the service
	 * is null.
	 */
	public String searchRewards(int offset, int resultsPerPage, String term) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "searchRewards failed: no valid Context available");
		else {
			String term0 = term == null ? null : term.trim();							
			if (term0 == null || term0.length() == 0) Log.e(TAG, "searchRewards failed: bad param(s)");
			else {
				int offset0 = Math.max(0, offset);
				int resultsPerPage0 = Math.min(MAX_RESULTS_PER_PAGE, Math.max(0, resultsPerPage));
				msgId = createAndRegisterMsgId(REQUEST_SEARCHREWARDS);
				ServiceFacade.SearchRewards(ctx, msgId, offset0, resultsPerPage0, null, term0);
			}
		}
		return msgId;
	}
	
	/**
	 * Reward id is required.
	 */
	public String getReward(String rewardId) {
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "getReward failed: no valid Context available");
		else if (rewardId == null || rewardId.length() == 0) Log.e(TAG, "getReward failed: bad param(s)");
		else {
			msgId = createAndRegisterMsgId(REQUEST_GETREWARD);
			ServiceFacade.GetRewardDetail(ctx, msgId, rewardId);
		}
		return msgId;
	}
	
	/**
	 * A null address and the ADDRESS_UNKNOWN marker both end up as null and are sent that way; any
	 * other address must pass isValidForRewardOrdering, or the method returns null without
	 * logging. Category must be known, and sku, email and both names must be non-empty.
	 */
	public String OrderReward(Reward.Category category, String sku, Address address, String email, String firstName, String lastName) {		
		String msgId = null;
		final Context ctx = App.context();
		if (ctx == null) Log.e(TAG, "OrderReward failed: no valid Context available");
		else {
			// For example, passing ADDRESS_UNKNOWN equals the marker, so address0 becomes null and
			// the validity check below is skipped.
			Address address0 = (address == null || !address.equals(Address.ADDRESS_UNKNOWN)) ? address : null;
			if (address0 != null && !address0.isValidForRewardOrdering()) return msgId;
			else if (category == null || category == Reward.Category.UNKNOWN) Log.e(TAG, "OrderReward failed: bad param(s)");
			else if (sku == null || sku.length() == 0) Log.e(TAG, "OrderReward failed: bad param(s)");
			else if (email == null || email.length() == 0) Log.e(TAG, "OrderReward failed: bad param(s)");
			else if (firstName == null || firstName.length() == 0) Log.e(TAG, "OrderReward failed: bad param(s)");
			else if (lastName == null || lastName.length() == 0) Log.e(TAG, "OrderReward failed: bad param(s)");
			else {
				msgId = createAndRegisterMsgId(REQUEST_ORDERREWARD);
				ServiceFacade.PlaceRewardOrder(ctx, msgId, category, sku, address0, email, firstName, lastName);
			}
		}
		return msgId;
	}
	
	/**
	 * Does nothing for a missing Context or an empty product id; otherwise drops the cached
	 * product detail for that id.
	 */
	public void getProductClearCache(String productId) {
		final Context ctx = App.context();
		if (ctx != null && productId != null && productId.length() != 0) {
			ServiceFacade.GetProductDetailClearCache(ctx, productId);
		}
	}
	
	//intentionally a no-op
	public void cancelRequest(String msgId) {		
	}
	
	/**
	 * Parses the user on a pool thread at background priority, then applies it and notifies
	 * listeners on the main thread.
	 */
	private void signInInflateAndDispatch(final String msgId, final String response, final ArrayList<String> headerKeys, final ArrayList<String> headerVals) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// The returned previous priority is restored at the end when non-null, so the pool
				// thread is not left at background priority.
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);		
				final User inflated = User.inflate(response);
				String foundToken = "";
				// Header names are compared case-insensitively; if the access token header appears
				// more than once, the last value wins.
				if (headerKeys != null && headerVals != null) for (int i = 0; i < headerKeys.size(); i++) if (headerKeys.get(i).equalsIgnoreCase("x-access-token")) foundToken = headerVals.get(i);
				final String token = foundToken;									
				// A parsed user of GUEST type is taken as a failed parse, and listeners get
				// ERROR_CODE_INFLATE_FAILED.
				final boolean inflationError = (inflated.getType() == User.Type.GUEST);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!inflationError) {
							final boolean tokenMissing = token == null || token.length() == 0;
							// The stored token is replaced only when the reply carried one; the
							// user fields are copied either way.
							if (!tokenMissing) App.getUser_2().setMainToken(token);
							App.getUser_2().copyFrom(inflated);
							DrawerFragment.refresh();
							// Cached lists are cleared only when a new token arrived, but lists
							// are precached every time.
							if (!tokenMissing) App.clearCachedLists();
							App.precacheLists();
							Log.e(TAG, "LOGGING SIGN IN INFLATE...");
							App.getUser_2().testLog();
						} else Log.e(TAG, "::" + response + "::");
						synchronized (mSignInListeners) {
							for (SignInListener listener : mSignInListeners.toArray(new SignInListener[0]))
								if (inflationError) listener.onSignInError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onSignInSuccess(msgId, inflated);
						}
					}
				});
				// Runs right after posting, before the main thread has necessarily run the
				// listeners, because the posted work no longer needs this thread.
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Type-ahead results have no inflate-error path; whatever inflateList returns is delivered as
	 * success.
	 */
	private void searchProductsTypeAheadInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);		
				final ArrayList<ProductTypeAheadResult> inflated = ProductTypeAheadResult.inflateList(response);				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mSearchProductsTypeAheadListeners) {
							for (SearchProductsTypeAheadListener listener : mSearchProductsTypeAheadListeners.toArray(new SearchProductsTypeAheadListener[0]))
								listener.onSearchProductsTypeAheadSuccess(msgId, inflated);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	private void searchTradeProductsTypeAheadInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);		
				final ArrayList<TradeProductTypeAheadResult> inflated = TradeProductTypeAheadResult.inflateList(response);				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mSearchTradeProductsTypeAheadListeners) {
							for (SearchTradeProductsTypeAheadListener listener : mSearchTradeProductsTypeAheadListeners.toArray(new SearchTradeProductsTypeAheadListener[0]))
								listener.onSearchTradeProductsTypeAheadSuccess(msgId, inflated);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * The total count is read from the body. A total smaller than the number of parsed items is
	 * reported as an inflate error: total 5 with 8 items fails, while total 120 with 20 items
	 * succeeds.
	 */
	private void searchProductsInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);				
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final ArrayList<ProductSearchResult> inflated = ProductSearchResult.inflateList(outerMdl);
				final int totalResults = outerMdl.getInteger(SEARCHPRODUCTS_TOTALRESULTS_KEY);				
				// Filter categories are parsed separately from the raw body and delivered with the
				// results.
				final Set<SearchFilterCategory> filterCategories = SearchFilterCategory.inflateList(response);
				mHandler.post(new Runnable() {
					@Override
					public void run() {					
						synchronized (mSearchProductsListeners) {
							for (SearchProductsListener listener : mSearchProductsListeners.toArray(new SearchProductsListener[0]))
								if (totalResults < inflated.size()) listener.onSearchProductsError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onSearchProductsSuccess(msgId, inflated, filterCategories, totalResults);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Same count rule as product search, with the total read from TotalNumberOfResults in the
	 * body.
	 */
	private void searchTradeProductsInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final ArrayList<TradeProductSearchResult> inflated = TradeProductSearchResult.inflateList(outerMdl);
				final int totalResults = outerMdl.getInteger(SEARCHTRADEPRODUCTS_TOTALRESULTS_KEY);				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mSearchTradeProductsListeners) {
							for (SearchTradeProductsListener listener : mSearchTradeProductsListeners.toArray(new SearchTradeProductsListener[0]))
								if (totalResults < inflated.size()) listener.onSearchTradeProductsError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onSearchTradeProductsSuccess(msgId, inflated, totalResults);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Store results carry their total in the content-range header. When that header is missing the
	 * total is 0, so any non-empty list is then reported as an inflate error.
	 */
	private void searchStoresInflateAndDispatch(final String msgId, final String response, final ArrayList<String> headerKeys, final ArrayList<String> headerVals) {
		// Read on the calling thread before the hop, so a later reply cannot change it.
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);	
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final ArrayList<Store> inflated = Store.inflateList(outerMdl);
				// Cached replies never update points: both values become -1, which the main-thread
				// step skips.
				final long availablePoints = fromCache ? -1 : outerMdl.getLong(AVAILABLEPOINTS_KEY, -1L);
				final long lifetimePoints = fromCache ? -1 : outerMdl.getLong(LIFETIMEPOINTS_KEY, -1L);
				final int totalResults = getContentRangeCountFromHeaders(headerKeys, headerVals);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);						
						synchronized (mSearchStoresListeners) {
							for (SearchStoresListener listener : mSearchStoresListeners.toArray(new SearchStoresListener[0]))
								if (totalResults < inflated.size()) listener.onSearchStoresError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onSearchStoresSuccess(msgId, inflated, totalResults);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Points are read even when the product fails to parse, so a bad body can still update points.
	 */
	private void getProductInflateAndDispatch(final String msgId, final String response) {
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);					
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};				
				// Only a body that starts with "{" and ends with "}" is parsed; "[]" or an empty
				// string is reported as an inflate error.
				final boolean inflationError = (response == null
						|| !response.startsWith("{")
						|| !response.endsWith("}"));
				final Product inflated = inflationError ? null : Product.inflate(outerMdl);
				final long availablePoints = fromCache ? -1 : outerMdl.getLong(AVAILABLEPOINTS_KEY, -1L);
				final long lifetimePoints = fromCache ? -1 : outerMdl.getLong(LIFETIMEPOINTS_KEY, -1L);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);
						synchronized (mGetProductListeners) {
							for (GetProductListener listener : mGetProductListeners.toArray(new GetProductListener[0]))
								if (inflationError) listener.onGetProductError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onGetProductSuccess(msgId, inflated);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Runs synchronously on the thread that delivered the refresh callback, not on the pool. A
	 * null list becomes empty, so listeners always receive a list.
	 */
	private void getMessagesInflateAndDispatch(final String msgId, final List<RichPushMessage> richPushMessages) {
		final List<RichPushMessage> richPushMessages0 = (richPushMessages == null) ? new ArrayList<RichPushMessage>() : richPushMessages;				
		final ArrayList<Message> messages = new ArrayList<Message>();
		for (RichPushMessage rpm : richPushMessages0) messages.add(new Message(rpm));		
		// The user's stored messages are replaced before listeners are told, so a listener reading
		// them from the user sees the new list.
		App.getUser_2().setMessages(messages);
		synchronized (mGetMessagesListeners) {
			for (GetMessagesListener listener : mGetMessagesListeners.toArray(new GetMessagesListener[0]))
				listener.onGetMessagesSuccess(msgId, messages);
		}
	}
	
	/**
	 * Parses the same body twice, once per points key; the values are the same as reading both
	 * from one model.
	 */
	private void getDigitalProductsInflateAndDispatch(final String msgId, final String response, final ArrayList<String> headerKeys, final ArrayList<String> headerVals) {
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);				
				final ArrayList<DigitalProduct> inflated = DigitalProduct.inflateList(response);
				JsonWrapperModel outerMdl1 = new JsonWrapperModel(response) {					
				};
				final long availablePoints = fromCache ? -1 : outerMdl1.getLong(AVAILABLEPOINTS_KEY, -1L);
				JsonWrapperModel outerMdl2 = new JsonWrapperModel(response) {					
				};
				final long lifetimePoints = fromCache ? -1 : outerMdl2.getLong(LIFETIMEPOINTS_KEY, -1L);
				final int totalResults = getContentRangeCountFromHeaders(headerKeys, headerVals);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);
						synchronized (mGetDigitalProductsListeners) {
							for (GetDigitalProductsListener listener : mGetDigitalProductsListeners.toArray(new GetDigitalProductsListener[0]))
								if (totalResults < inflated.size()) listener.onGetDigitalProductsError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onGetDigitalProductsSuccess(msgId, inflated, totalResults);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Nothing is parsed: the pool hop only leads to posting the raw body to listeners on the main
	 * thread.
	 */
	private void getPrivacyPolicyInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);	
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mGetPrivacyPolicyListeners) {
							for (GetPrivacyPolicyListener listener : mGetPrivacyPolicyListeners.toArray(new GetPrivacyPolicyListener[0]))
								listener.onGetPrivacyPolicySuccess(msgId, response);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Same as the privacy policy: the raw body reaches listeners unchanged.
	 */
	private void getTermsAndConditionsInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);	
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mGetTermsAndConditionsListeners) {
							for (GetTermsAndConditionsListener listener : mGetTermsAndConditionsListeners.toArray(new GetTermsAndConditionsListener[0]))
								listener.onGetTermsAndConditionsSuccess(msgId, response);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Same rules as store search: totals come from the content-range header, and cached replies
	 * skip points updates.
	 */
	private void checkProductAvailabilityInflateAndDispatch(final String msgId, final String response, final ArrayList<String> headerKeys, final ArrayList<String> headerVals) {
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);	
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final ArrayList<Store> inflated = Store.inflateList(outerMdl);
				final long availablePoints = fromCache ? -1 : outerMdl.getLong(AVAILABLEPOINTS_KEY, -1L);
				final long lifetimePoints = fromCache ? -1 : outerMdl.getLong(LIFETIMEPOINTS_KEY, -1L);
				final int totalResults = getContentRangeCountFromHeaders(headerKeys, headerVals);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);
						synchronized (mCheckProductAvailabilityListeners) {
							for (CheckProductAvailabilityListener listener : mCheckProductAvailabilityListeners.toArray(new CheckProductAvailabilityListener[0]))
								if (totalResults < inflated.size()) listener.onCheckProductAvailabilityError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onCheckProductAvailabilitySuccess(msgId, inflated, totalResults);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Uses -1 as the "missing" value for Balance: no JSON, or a balance read as -1, is an inflate
	 * error, and the user's stored credit is updated only on success.
	 */
	private void getStoreCreditInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);						
				Log.e(TAG, "getStoreCreditInflateAndDispatch response = ::" + response + "::");
				JsonWrapperModel tmpModel = new JsonWrapperModel(response) {
				};				
				final float storeCredit = tmpModel.getFloat(STORECREDIT_KEY, -1f);
				final boolean inflationError = !tmpModel.hasJSON() || storeCredit == -1f;				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!inflationError) App.getUser_2().setStoreCredit(storeCredit);
						synchronized (mGetStoreCreditListeners) {
							for (GetStoreCreditListener listener : mGetStoreCreditListeners.toArray(new GetStoreCreditListener[0]))
								if (inflationError) listener.onGetStoreCreditError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onGetStoreCreditSuccess(msgId, storeCredit);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Always succeeds. With fewer than 3 banners it asks for the shortfall in backups and appends
	 * them only when exactly that many come back: 1 parsed banner asks for 2 and appends backups 0
	 * and 1 at positions 1 and 2. More than 3 parsed banners are kept as they are.
	 */
	private void getHomeBannersInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				final ArrayList<HomeBanner> inflated = HomeBanner.inflateList(response);
				if (inflated.size() < 3) {
					//use default banners if webservice fails to return 3 banners
					final ArrayList<HomeBanner> backups = HomeBanner.getBackupBanners(3 - inflated.size());
					if (backups.size() == 3 - inflated.size()) {
						final int inflatedCount = inflated.size();						
						// Index i - inflatedCount walks the backup list from its start while i
						// walks the missing positions.
						for (int i = inflatedCount; i < 3; i++) inflated.add(backups.get(i - inflatedCount));
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mGetHomeBannersListeners) {
							for (GetHomeBannersListener listener : mGetHomeBannersListeners.toArray(new GetHomeBannersListener[0]))
								listener.onGetHomeBannersSuccess(msgId, inflated);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Same rules as store search: totals come from the content-range header, and cached replies
	 * skip points updates.
	 */
	private void getPreordersInflateAndDispatch(final String msgId, final String response, final ArrayList<String> headerKeys, final ArrayList<String> headerVals) {
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);	
				final ArrayList<PreOrder> inflated = PreOrder.inflateList(response);
				JsonWrapperModel outerMdl1 = new JsonWrapperModel(response) {					
				};
				final long availablePoints = fromCache ? -1 : outerMdl1.getLong(AVAILABLEPOINTS_KEY, -1L);
				JsonWrapperModel outerMdl2 = new JsonWrapperModel(response) {					
				};
				final long lifetimePoints = fromCache ? -1 : outerMdl2.getLong(LIFETIMEPOINTS_KEY, -1L);
				final int totalResults = getContentRangeCountFromHeaders(headerKeys, headerVals);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);
						synchronized (mGetPreordersListeners) {
							for (GetPreordersListener listener : mGetPreordersListeners.toArray(new GetPreordersListener[0]))
								if (totalResults < inflated.size()) listener.onGetPreordersError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onGetPreordersSuccess(msgId, inflated, totalResults);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});	
	}
	
	/**
	 * Same shape as preorders, applied to offers.
	 */
	private void getOffersInflateAndDispatch(final String msgId, final String response, final ArrayList<String> headerKeys, final ArrayList<String> headerVals) {
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);	
				final ArrayList<Offer> inflated = Offer.inflateList(response);
				JsonWrapperModel outerMdl1 = new JsonWrapperModel(response) {					
				};
				final long availablePoints = fromCache ? -1 : outerMdl1.getLong(AVAILABLEPOINTS_KEY, -1L);
				JsonWrapperModel outerMdl2 = new JsonWrapperModel(response) {					
				};
				final long lifetimePoints = fromCache ? -1 : outerMdl2.getLong(LIFETIMEPOINTS_KEY, -1L);
				final int totalResults = getContentRangeCountFromHeaders(headerKeys, headerVals);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);
						synchronized (mGetOffersListeners) {
							for (GetOffersListener listener : mGetOffersListeners.toArray(new GetOffersListener[0]))
								if (totalResults < inflated.size()) listener.onGetOffersError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onGetOffersSuccess(msgId, inflated, totalResults);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});	
	}

	/**
	 * An empty DisplayMessage marks failure; points are still applied from a non-cached reply even
	 * when the message is missing.
	 */
	private void checkInInflateAndDispatch(final String msgId, final String response) {
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);						
				JsonWrapperModel outerMdl1 = new JsonWrapperModel(response) {					
				};
				final long availablePoints = fromCache ? -1 : outerMdl1.getLong(AVAILABLEPOINTS_KEY, -1L);
				JsonWrapperModel outerMdl2 = new JsonWrapperModel(response) {					
				};
				final long lifetimePoints = fromCache ? -1 : outerMdl2.getLong(LIFETIMEPOINTS_KEY, -1L);
				JsonWrapperModel outerMdl3 = new JsonWrapperModel(response) {					
				};
				final String displayMsg = outerMdl3.getString(CHECKINDISPLAYMSG_KEY);
				final boolean inflationError = displayMsg.length() == 0;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);
						synchronized (mCheckInListeners) {
							for (CheckInListener listener : mCheckInListeners.toArray(new CheckInListener[0]))
								if (inflationError) listener.onCheckInError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onCheckInSuccess(msgId, displayMsg);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});		
	}
	
	/**
	 * Same shape as preorders, applied to card activity events.
	 */
	private void getCardActivityInflateAndDispatch(final String msgId, final String response, final ArrayList<String> headerKeys, final ArrayList<String> headerVals) {
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);	
				final ArrayList<CardActivityEvent> inflated = CardActivityEvent.inflateList(response);
				JsonWrapperModel outerMdl1 = new JsonWrapperModel(response) {					
				};
				final long availablePoints = fromCache ? -1 : outerMdl1.getLong(AVAILABLEPOINTS_KEY, -1L);
				JsonWrapperModel outerMdl2 = new JsonWrapperModel(response) {					
				};
				final long lifetimePoints = fromCache ? -1 : outerMdl2.getLong(LIFETIMEPOINTS_KEY, -1L);
				final int totalResults = getContentRangeCountFromHeaders(headerKeys, headerVals);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);
						synchronized (mGetCardActivityListeners) {
							for (GetCardActivityListener listener : mGetCardActivityListeners.toArray(new GetCardActivityListener[0]))
								if (totalResults < inflated.size()) listener.onGetCardActivityError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onGetCardActivitySuccess(msgId, inflated, totalResults);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Same shape as preorders, applied to rewards history events.
	 */
	private void getRewardsHistoryInflateAndDispatch(final String msgId, final String response, final ArrayList<String> headerKeys, final ArrayList<String> headerVals) {
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);	
				final ArrayList<RewardsEvent> inflated = RewardsEvent.inflateList(response);
				JsonWrapperModel outerMdl1 = new JsonWrapperModel(response) {					
				};
				final long availablePoints = fromCache ? -1 : outerMdl1.getLong(AVAILABLEPOINTS_KEY, -1L);
				JsonWrapperModel outerMdl2 = new JsonWrapperModel(response) {					
				};
				final long lifetimePoints = fromCache ? -1 : outerMdl2.getLong(LIFETIMEPOINTS_KEY, -1L);
				final int totalResults = getContentRangeCountFromHeaders(headerKeys, headerVals);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);
						synchronized (mGetRewardsHistoryListeners) {
							for (GetRewardsHistoryListener listener : mGetRewardsHistoryListeners.toArray(new GetRewardsHistoryListener[0]))
								if (totalResults < inflated.size()) listener.onGetRewardsHistoryError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onGetRewardsHistorySuccess(msgId, inflated, totalResults);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Any non-empty body counts as success, and nothing is parsed from it.
	 */
	private void holdProductInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);						
				final boolean inflationError = response == null || response.length() == 0;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mHoldProductListeners) {
							for (HoldProductListener listener : mHoldProductListeners.toArray(new HoldProductListener[0]))
								if (inflationError) listener.onHoldProductError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onHoldProductSuccess(msgId);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});		
	}
	
	/**
	 * Trades with a null or empty title are removed before delivery; there is no inflate-error
	 * path, so an unparseable body reaches listeners as an empty list.
	 */
	private void getTradesInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				final ArrayList<Trade> inflated = Trade.inflateList(response);
				for (Iterator<Trade> iterator = inflated.iterator(); iterator.hasNext();) {
					final String title = iterator.next().getTitle();					
					if (title == null || title.length() == 0) iterator.remove();
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mGetTradesListeners) {
							for (GetTradesListener listener : mGetTradesListeners.toArray(new GetTradesListener[0]))
								listener.onGetTradesSuccess(msgId, inflated);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Called directly from onReceive, so listeners run on the receiver's thread with no parsing
	 * and the body is ignored.
	 */
	private void deleteTradesInflateAndDispatch(final String msgId, final String response) {
		synchronized (mDeleteTradesListeners) {
			for (DeleteTradesListener listener : mDeleteTradesListeners.toArray(new DeleteTradesListener[0])) listener.onDeleteTradesSuccess(msgId);
		}
	}
	
	/**
	 * Called directly from onReceive, like deleteTrades; the body is ignored.
	 */
	private void refreshTradesInflateAndDispatch(final String msgId, final String response) {
		synchronized (mRefreshTradesListeners) {
			for (RefreshTradesListener listener : mRefreshTradesListeners.toArray(new RefreshTradesListener[0])) listener.onRefreshTradesSuccess(msgId);
		}
	}
	
	/**
	 * Reads the body as a string list via the "[ARRAY]" path; an empty list counts as an inflate
	 * error.
	 */
	private void getTradePlatformRollupsInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final ArrayList<String> inflated = outerMdl.getStringArray(new String[] {"[ARRAY]"});
				final boolean inflationError = inflated.size() == 0;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mGetTradePlatformRollupsListeners) {
							for (GetTradePlatformRollupsListener listener : mGetTradePlatformRollupsListeners.toArray(new GetTradePlatformRollupsListener[0]))
								if (inflationError) listener.onGetTradePlatformRollupsError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onGetTradePlatformRollupsSuccess(msgId, inflated);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Same string-list rule as rollups: an empty result is an error.
	 */
	private void getTradePlatformsInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final ArrayList<String> inflated = outerMdl.getStringArray(new String[] {"[ARRAY]"});
				final boolean inflationError = inflated.size() == 0;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mGetTradePlatformsListeners) {
							for (GetTradePlatformsListener listener : mGetTradePlatformsListeners.toArray(new GetTradePlatformsListener[0]))
								if (inflationError) listener.onGetTradePlatformsError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onGetTradePlatformsSuccess(msgId, inflated);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Same string-list rule as rollups: an empty result is an error.
	 */
	private void getTradeDeviceCategoriesInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final ArrayList<String> inflated = outerMdl.getStringArray(new String[] {"[ARRAY]"});
				final boolean inflationError = inflated.size() == 0;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mGetTradeDeviceCategoriesListeners) {
							for (GetTradeDeviceCategoriesListener listener : mGetTradeDeviceCategoriesListeners.toArray(new GetTradeDeviceCategoriesListener[0]))
								if (inflationError) listener.onGetTradeDeviceCategoriesError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onGetTradeDeviceCategoriesSuccess(msgId, inflated);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});		
	}
	
	/**
	 * Same string-list rule as rollups: an empty result is an error.
	 */
	private void getTradeDeviceFamiliesInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final ArrayList<String> inflated = outerMdl.getStringArray(new String[] {"[ARRAY]"});
				final boolean inflationError = inflated.size() == 0;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mGetTradeDeviceFamiliesListeners) {
							for (GetTradeDeviceFamiliesListener listener : mGetTradeDeviceFamiliesListeners.toArray(new GetTradeDeviceFamiliesListener[0]))
								if (inflationError) listener.onGetTradeDeviceFamiliesError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onGetTradeDeviceFamiliesSuccess(msgId, inflated);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});				
	}
	
	/**
	 * Success needs a non-empty TradeQuoteId and the literal "Success" in quotes somewhere in the
	 * body. A failed check is reported as ERROR_CODE_UNKNOWN rather than an inflate error.
	 * response is never null here because onReceive sends null bodies to the error branch.
	 */
	private void saveTradeInflateAndDispatch(final String msgId, final String response) {		
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final String tradeQuoteId = outerMdl.getString(SAVETRADE_TRADEQUOTEID_KEY);
				final boolean unknownError = tradeQuoteId == null || tradeQuoteId.length() == 0 || (!response.contains("\"Success\""));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mSaveTradeListeners) {
							for (SaveTradeListener listener : mSaveTradeListeners.toArray(new SaveTradeListener[0]))
								if (unknownError) listener.onSaveTradeError(msgId, new RequestError(ERROR_CODE_UNKNOWN, ERROR_MSG_UNKNOWN));
								else listener.onSaveTradeSuccess(msgId, tradeQuoteId);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * The device is built straight from the body and always delivered as success.
	 */
	private void getTradeDeviceDetailInflateAndDispatch(final String msgId, final String response) {
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				final TradeProductDevice inflated = new TradeProductDevice(response);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mGetTradeDeviceDetailListeners) {
							for (GetTradeDeviceDetailListener listener : mGetTradeDeviceDetailListeners.toArray(new GetTradeDeviceDetailListener[0]))
								listener.onGetTradeDeviceDetailSuccess(msgId, inflated);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Same rules as store search: totals come from the content-range header, and cached replies
	 * skip points updates.
	 */
	private void getGameLibraryInflateAndDispatch(final String msgId, final String response, final ArrayList<String> headerKeys, final ArrayList<String> headerVals) {
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final ArrayList<GameLibraryItem> inflated = GameLibraryItem.inflateList(outerMdl);
				final long availablePoints = fromCache ? -1 : outerMdl.getLong(AVAILABLEPOINTS_KEY, -1L);
				final long lifetimePoints = fromCache ? -1 : outerMdl.getLong(LIFETIMEPOINTS_KEY, -1L);
				final int totalResults = getContentRangeCountFromHeaders(headerKeys, headerVals);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);
						synchronized (mGetGameLibraryListeners) {
							for (GetGameLibraryListener listener : mGetGameLibraryListeners.toArray(new GetGameLibraryListener[0]))
								if (totalResults < inflated.size()) listener.onGetGameLibraryError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onGetGameLibrarySuccess(msgId, inflated, totalResults);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Called directly from onReceive after the product screens were updated; the body is ignored.
	 */
	private void modifyGameLibraryInflateAndDispatch(final String msgId, final String response) {
		synchronized (mModifyGameLibraryListeners) {
			for (ModifyGameLibraryListener listener : mModifyGameLibraryListeners.toArray(new ModifyGameLibraryListener[0])) listener.onModifyGameLibrarySuccess(msgId);
		}
	}
	
	/**
	 * Same rules as store search: totals come from the content-range header, and cached replies
	 * skip points updates.
	 */
	private void searchRewardsInflateAndDispatch(final String msgId, final String response, final ArrayList<String> headerKeys, final ArrayList<String> headerVals) {		
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final ArrayList<RewardSearchResult> inflated = RewardSearchResult.inflateList(outerMdl);
				final long availablePoints = fromCache ? -1 : outerMdl.getLong(AVAILABLEPOINTS_KEY, -1L);
				final long lifetimePoints = fromCache ? -1 : outerMdl.getLong(LIFETIMEPOINTS_KEY, -1L);
				final int totalResults = getContentRangeCountFromHeaders(headerKeys, headerVals);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);
						synchronized (mSearchRewardsListeners) {
							for (SearchRewardsListener listener : mSearchRewardsListeners.toArray(new SearchRewardsListener[0]))
								if (totalResults < inflated.size()) listener.onSearchRewardsError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onSearchRewardsSuccess(msgId, inflated, totalResults);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * No error path: whatever Reward.inflate returns is delivered, after any points update.
	 */
	private void getRewardInflateAndDispatch(final String msgId, final String response) {
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final Reward inflated = Reward.inflate(outerMdl);
				final long availablePoints = fromCache ? -1 : outerMdl.getLong(AVAILABLEPOINTS_KEY, -1L);
				final long lifetimePoints = fromCache ? -1 : outerMdl.getLong(LIFETIMEPOINTS_KEY, -1L);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);
						synchronized (mGetRewardListeners) {
							for (GetRewardListener listener : mGetRewardListeners.toArray(new GetRewardListener[0]))
								listener.onGetRewardSuccess(msgId, inflated);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});
	}
	
	/**
	 * Failure means no JSON or a missing OrderNumber, read with a null default. The message is
	 * passed on as read, with no check.
	 */
	private void orderRewardInflateAndDispatch(final String msgId, final String response) {		
		final boolean fromCache = mInflatingResponseFromCache;
		App.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Integer oPriority = App.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				JsonWrapperModel outerMdl = new JsonWrapperModel(response) {					
				};
				final String message = outerMdl.getString(ORDERREWARD_MESSAGE_KEY);
				final String orderNumber = outerMdl.getString(ORDERREWARD_ORDERNUMBER_KEY, null);
				final long availablePoints = fromCache ? -1 : outerMdl.getLong(AVAILABLEPOINTS_KEY, -1L);
				final long lifetimePoints = fromCache ? -1 : outerMdl.getLong(LIFETIMEPOINTS_KEY, -1L);
				final boolean inflationError = !outerMdl.hasJSON() || orderNumber == null;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						//apply any points updates
						if (availablePoints != -1) App.getUser_2().setAvailablePoints(availablePoints);
						if (lifetimePoints != -1) App.getUser_2().setLifetimePoints(lifetimePoints);
						synchronized (mOrderRewardListeners) {
							for (OrderRewardListener listener : mOrderRewardListeners.toArray(new OrderRewardListener[0]))
								if (inflationError) listener.onOrderRewardError(msgId, new RequestError(ERROR_CODE_INFLATE_FAILED, ERROR_MSG_INFLATE_FAILED));
								else listener.onOrderRewardSuccess(msgId, message, orderNumber);
						}
					}
				});
				if (oPriority != null) App.setThreadPriority(oPriority);
			}
		});		
	}
	
	/**
	 * Returns the count from the first header whose name matches x-content-range ignoring case;
	 * with no such header, or null lists, it returns 0.
	 */
	private static int getContentRangeCountFromHeaders(ArrayList<String> headerKeys, ArrayList<String> headerVals) {
		if (headerKeys != null && headerVals != null) for (int i = 0; i < headerKeys.size(); i++) if (headerKeys.get(i).equalsIgnoreCase("x-content-range")) return getCountFromContentRangeHeaderStr(headerVals.get(i));		
		return 0;
	}
	
	/**
	 * Splits the value on commas, lowercases each piece and parses the first piece containing
	 * "count" once "count" is stripped. "items 0-9,count 42" yields 42, while "count=42" leaves
	 * "=42", fails to parse and, with no other piece, gives 0.
	 */
	private static int getCountFromContentRangeHeaderStr(String contentRangeStr) {
		String[] split = contentRangeStr.split(",");
		for (String str : split) {
			str = str.toLowerCase(App.LOCALE);			
			if (str.contains("count")) try {
				return Integer.parseInt(str.replace("count", "").trim());
			} catch (Exception e) {				
			}
		}
		return 0;
	}
	
	/**
	 * Draws ids until one is not already pending, registers the type before the request is sent so
	 * an early reply can be routed, and calls init() so the receiver is registered before any
	 * reply arrives.
	 */
	private String createAndRegisterMsgId(int iRequestType) {
		String msgId;
		do {
			msgId = ServiceFacade.GetNewMessageId();
		} while (mMsgIdDispatchMap.containsKey(msgId));
		mMsgIdDispatchMap.put(msgId, iRequestType);
		init();
		return msgId;
	}
	
	/**
	 * Logs one labeled block per failed reply: request type, code, message, every header and the
	 * full body.
	 */
	private static void logServiceFacadeError(int requestType, int responseCode, String responseMessage, String responseBody, ArrayList<String> headerKeys, ArrayList<String> headerValues) {
		Log.e(TAG, "------- logServiceFacadeError -------");
		switch (requestType) {
			case REQUEST_SIGNIN: Log.e(TAG, "REQUEST TYPE     : REQUEST_SIGNIN"); break;
			case REQUEST_SEARCHPRODUCTSTYPEAHEAD: Log.e(TAG, "REQUEST TYPE     : REQUEST_SEARCHPRODUCTSTYPEAHEAD"); break;
			case REQUEST_SEARCHPRODUCTS: Log.e(TAG, "REQUEST TYPE     : REQUEST_SEARCHPRODUCTS"); break;
			case REQUEST_SEARCHSTORES: Log.e(TAG, "REQUEST TYPE     : REQUEST_SEARCHSTORES"); break;
			case REQUEST_GETPRODUCT: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETPRODUCT"); break;
			case REQUEST_GETMESSAGES: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETMESSAGES"); break;
			case REQUEST_GETDIGITALPRODUCTS: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETDIGITALPRODUCTS"); break;
			case REQUEST_GETPRIVACYPOLICY: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETPRIVACYPOLICY"); break;
			case REQUEST_GETTERMSANDCONDITIONS: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETTERMSANDCONDITIONS"); break;
			case REQUEST_CHECKPRODUCTAVAILABILITY: Log.e(TAG, "REQUEST TYPE     : REQUEST_CHECKPRODUCTAVAILABILITY"); break;
			case REQUEST_GETSTORECREDIT: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETSTORECREDIT"); break;
			case REQUEST_GETHOMEBANNERS: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETHOMEBANNERS"); break;
			case REQUEST_GETPREORDERS: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETPREORDERS"); break;
			case REQUEST_GETOFFERS: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETOFFERS"); break;
			case REQUEST_CHECKIN: Log.e(TAG, "REQUEST TYPE     : REQUEST_CHECKIN"); break;
			case REQUEST_GETCARDACTIVITY: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETCARDACTIVITY"); break;
			case REQUEST_GETREWARDSHISTORY: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETREWARDSHISTORY"); break;
			case REQUEST_HOLDPRODUCT: Log.e(TAG, "REQUEST TYPE     : REQUEST_HOLDPRODUCT"); break;
			case REQUEST_GETTRADES: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETRADES"); break;
			case REQUEST_DELETETRADES: Log.e(TAG, "REQUEST TYPE     : REQUEST_DELETETRADES"); break;
			case REQUEST_REFRESHTRADES: Log.e(TAG, "REQUEST TYPE     : REQUEST_REFRESHTRADES"); break;
			case REQUEST_SEARCHTRADEPRODUCTSTYPEAHEAD: Log.e(TAG, "REQUEST TYPE     : REQUEST_SEARCHTRADEPRODUCTSTYPEAHEAD"); break;
			case REQUEST_SEARCHTRADEPRODUCTS: Log.e(TAG, "REQUEST TYPE     : REQUEST_SEARCHTRADEPRODUCTS"); break;
			case REQUEST_GETTRADEPLATFORMROLLUPS: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETTRADEPLATFORMROLLUPS"); break;
			case REQUEST_GETTRADEPLATFORMS: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETTRADEPLATFORMS"); break;
			case REQUEST_GETTRADEDEVICECATEGORIES: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETTRADEDEVICECATEGORIES"); break;
			case REQUEST_GETTRADEDEVICEFAMILIES: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETTRADEDEVICEFAMILIES"); break;
			case REQUEST_SAVETRADE: Log.e(TAG, "REQUEST TYPE     : REQUEST_SAVETRADE"); break;
			case REQUEST_GETTRADEDEVICEDETAIL: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETTRADEDEVICEDETAIL"); break;
			case REQUEST_GETGAMELIBRARY: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETGAMELIBRARY"); break;
			case REQUEST_MODIFYGAMELIBRARY: Log.e(TAG, "REQUEST TYPE     : REQUEST_MODIFYGAMELIBRARY"); break;
			case REQUEST_SEARCHREWARDS: Log.e(TAG, "REQUEST TYPE     : REQUEST_SEARCHREWARDS"); break;
			case REQUEST_GETREWARD: Log.e(TAG, "REQUEST TYPE     : REQUEST_GETREWARD"); break;
			case REQUEST_ORDERREWARD: Log.e(TAG, "REQUEST TYPE     : REQUEST_ORDERREWARD"); break;
			default: Log.e(TAG, "REQUEST TYPE     : UNKNOWN REQUEST TYPE"); break;
		}
		Log.e(TAG, "RESPONSE CODE    : " + responseCode);
		Log.e(TAG, "RESPONSE MESSAGE : " + responseMessage);
		//access token values are masked
		if (headerKeys != null && headerValues != null) for (int i = 0; i < headerKeys.size(); i++) Log.e(TAG, "HEADER FIELD     : '" + headerKeys.get(i) + "' = '" + ("x-access-token".equalsIgnoreCase(headerKeys.get(i)) ? "<redacted>" : headerValues.get(i)) + "'");
		Log.e(TAG, "RESPONSE BODY   : " + responseBody);
		Log.e(TAG, "-------------------------------------");
	}
	
	/**
	 * Immutable error value handed to every ...Error callback; errorCode is either an HTTP status
	 * or one of the negative local codes.
	 */
	public static class RequestError {
		public final int errorCode;
		public final String errorMessage;
		
		public RequestError(int errorCode, String errorMessage) {
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}
		
		@Override
		public String toString() {
			return "errorCode: " + errorCode + ", errorMessage: '" + errorMessage + "'"; 
		}
		
		/**
		 * Code followed by the message when there is one: (400, "Bad Request") gives "400 Bad
		 * Request", and (-1, "") gives "-1".
		 */
		public String getFullErrorMessage() {
			String msg = String.valueOf(errorCode);
			if (errorMessage != null && errorMessage.length() != 0) msg += (" " + errorMessage);
			return msg;
		}
	}
	
	/**
	 * Immutable record of one pending game library change, keyed by msgId in mModifyGameLibOps.
	 */
	private static class ModifyGameLibOp {
		public ModifyGameLibOp(String productId, GameLibraryItem.List list) {
			this.productId = productId;
			this.list = list;
		}
		final String productId;
		final GameLibraryItem.List list;
	}
	
	/**
	 * Callbacks for sign-in and reAuth. Parsed results arrive on the main thread via mHandler, and
	 * error replies on the thread that runs onReceive, which for a receiver registered without a
	 * Handler is the main thread.
	 */
	interface SignInListener {
	    public abstract void onSignInSuccess(String msgId, User user);
	    public abstract void onSignInError(String msgId, RequestError error);
	}
	
	/**
	 * Success delivers the parsed suggestions, with no count check.
	 */
	interface SearchProductsTypeAheadListener {
	    public abstract void onSearchProductsTypeAheadSuccess(String msgId, ArrayList<ProductTypeAheadResult> results);
	    public abstract void onSearchProductsTypeAheadError(String msgId, RequestError error);
	}
	
	interface SearchTradeProductsTypeAheadListener {
	    public abstract void onSearchTradeProductsTypeAheadSuccess(String msgId, ArrayList<TradeProductTypeAheadResult> results);
	    public abstract void onSearchTradeProductsTypeAheadError(String msgId, RequestError error);
	}
	
	/**
	 * totalResults is never smaller than results.size() on success; the inflate step turns that
	 * case into an error.
	 */
	interface SearchProductsListener {
	    public abstract void onSearchProductsSuccess(String msgId, ArrayList<ProductSearchResult> results, Set<SearchFilterCategory> filterCategories, int totalResults);
	    public abstract void onSearchProductsError(String msgId, RequestError error);
	}
	
	interface SearchTradeProductsListener {
	    public abstract void onSearchTradeProductsSuccess(String msgId, ArrayList<TradeProductSearchResult> results, int totalResults);
	    public abstract void onSearchTradeProductsError(String msgId, RequestError error);
	}
	
	/**
	 * totalResults comes from the content-range header and is at least stores.size() on success.
	 */
	interface SearchStoresListener {
	    public abstract void onSearchStoresSuccess(String msgId, ArrayList<Store> stores, int totalResults);
	    public abstract void onSearchStoresError(String msgId, RequestError error);
	}
	
	interface GetProductListener {
	    public abstract void onGetProductSuccess(String msgId, Product product);
	    public abstract void onGetProductError(String msgId, RequestError error);
	}
	
	/**
	 * Success is called synchronously from the rich push refresh callback rather than through
	 * mHandler.
	 */
	interface GetMessagesListener {
	    public abstract void onGetMessagesSuccess(String msgId, ArrayList<Message> messages);
	    public abstract void onGetMessagesError(String msgId, RequestError error);
	}
	
	interface GetDigitalProductsListener {
	    public abstract void onGetDigitalProductsSuccess(String msgId, ArrayList<DigitalProduct> results, int totalResults);
	    public abstract void onGetDigitalProductsError(String msgId, RequestError error);
	}
	
	/**
	 * The string delivered is the raw reply body.
	 */
	interface GetPrivacyPolicyListener {
	    public abstract void onGetPrivacyPolicySuccess(String msgId, String privacyPolicy);
	    public abstract void onGetPrivacyPolicyError(String msgId, RequestError error);
	}
	
	interface GetTermsAndConditionsListener {
	    public abstract void onGetTermsAndConditionsSuccess(String msgId, String termsAndConditions);
	    public abstract void onGetTermsAndConditionsError(String msgId, RequestError error);
	}
	
	interface CheckProductAvailabilityListener {
	    public abstract void onCheckProductAvailabilitySuccess(String msgId, ArrayList<Store> stores, int totalResults);
	    public abstract void onCheckProductAvailabilityError(String msgId, RequestError error);
	}
	
	/**
	 * Success always carries a credit other than -1.
	 */
	interface GetStoreCreditListener {
	    public abstract void onGetStoreCreditSuccess(String msgId, float credit);
	    public abstract void onGetStoreCreditError(String msgId, RequestError error);
	}
	
	/**
	 * Has no error callback: failed requests are delivered as success with backup banners.
	 */
	interface GetHomeBannersListener {
	    public abstract void onGetHomeBannersSuccess(String msgId, ArrayList<HomeBanner> banners);
	}
	
	interface GetPreordersListener {
	    public abstract void onGetPreordersSuccess(String msgId, ArrayList<PreOrder> preorders, int totalResults);
	    public abstract void onGetPreordersError(String msgId, RequestError error);
	}
	
	interface GetOffersListener {
	    public abstract void onGetOffersSuccess(String msgId, ArrayList<Offer> offers, int totalResults);
	    public abstract void onGetOffersError(String msgId, RequestError error);
	}
	
	interface CheckInListener {
	    public abstract void onCheckInSuccess(String msgId, String displayMessage);
	    public abstract void onCheckInError(String msgId, RequestError error);
	}
	
	interface GetCardActivityListener {
	    public abstract void onGetCardActivitySuccess(String msgId, ArrayList<CardActivityEvent> events, int totalResults);
	    public abstract void onGetCardActivityError(String msgId, RequestError error);
	}
	
	interface GetRewardsHistoryListener {
	    public abstract void onGetRewardsHistorySuccess(String msgId, ArrayList<RewardsEvent> events, int totalResults);
	    public abstract void onGetRewardsHistoryError(String msgId, RequestError error);
	}

	/**
	 * Success carries no data beyond the msgId.
	 */
	interface HoldProductListener {
	    public abstract void onHoldProductSuccess(String msgId);
	    public abstract void onHoldProductError(String msgId, RequestError error);
	}

	interface GetTradesListener {
	    public abstract void onGetTradesSuccess(String msgId, ArrayList<Trade> trades);
	    public abstract void onGetTradesError(String msgId, RequestError error);
	}
	
	/**
	 * Both delete and refresh successes are called directly from onReceive.
	 */
	interface DeleteTradesListener {
		public abstract void onDeleteTradesSuccess(String msgId);
		public abstract void onDeleteTradesError(String msgId, RequestError error);
	}
	
	interface RefreshTradesListener {
		public abstract void onRefreshTradesSuccess(String msgId);
		public abstract void onRefreshTradesError(String msgId, RequestError error);
	}
	
	interface GetTradePlatformRollupsListener {
		public abstract void onGetTradePlatformRollupsSuccess(String msgId, ArrayList<String> rollups);
		public abstract void onGetTradePlatformRollupsError(String msgId, RequestError error);
	}
	
	interface GetTradePlatformsListener {
		public abstract void onGetTradePlatformsSuccess(String msgId, ArrayList<String> platforms);
		public abstract void onGetTradePlatformsError(String msgId, RequestError error);
	}
	
	interface GetTradeDeviceCategoriesListener {
		public abstract void onGetTradeDeviceCategoriesSuccess(String msgId, ArrayList<String> categories);
		public abstract void onGetTradeDeviceCategoriesError(String msgId, RequestError error);
	}
	
	interface GetTradeDeviceFamiliesListener {
		public abstract void onGetTradeDeviceFamiliesSuccess(String msgId, ArrayList<String> families);
		public abstract void onGetTradeDeviceFamiliesError(String msgId, RequestError error);
	}
	
	/**
	 * Success carries the non-empty quote id read from the reply.
	 */
	interface SaveTradeListener {
		public abstract void onSaveTradeSuccess(String msgId, String tradeQuoteId);
		public abstract void onSaveTradeError(String msgId, RequestError error);
	}
	
	interface GetTradeDeviceDetailListener {
		public abstract void onGetTradeDeviceDetailSuccess(String msgId, TradeProductDevice product);
		public abstract void onGetTradeDeviceDetailError(String msgId, RequestError error);
	}
	
	interface GetGameLibraryListener {
		public abstract void onGetGameLibrarySuccess(String msgId, ArrayList<GameLibraryItem> games, int totalResults);
		public abstract void onGetGameLibraryError(String msgId, RequestError error);
	}
	
	/**
	 * By the time success arrives, the product screens have already been updated with the change.
	 */
	interface ModifyGameLibraryListener {
		public abstract void onModifyGameLibrarySuccess(String msgId);
		public abstract void onModifyGameLibraryError(String msgId, RequestError error);
	}
	
	interface SearchRewardsListener {
		public abstract void onSearchRewardsSuccess(String msgId, ArrayList<RewardSearchResult> results, int totalResults);
		public abstract void onSearchRewardsError(String msgId, RequestError error);
	}
	
	interface GetRewardListener {
		public abstract void onGetRewardSuccess(String msgId, Reward reward);
		public abstract void onGetRewardError(String msgId, RequestError error);
	}
	
	/**
	 * Success carries a non-null order number; the message may be whatever the reply held.
	 */
	interface OrderRewardListener {
		public abstract void onOrderRewardSuccess(String msgId, String message, String orderNumber);
		public abstract void onOrderRewardError(String msgId, RequestError error);
	}
}
