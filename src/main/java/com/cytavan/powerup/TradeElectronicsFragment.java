/*
 * Drives a trade-in browsing screen for electronics with two modes: a splash list that shows
 * device categories and then the families of a chosen category, and a paged product search list
 * reached by choosing a family, typing a query, scanning a numeric code, or launching with a
 * query. Each server request returns a message id kept in a field, and the matching success or
 * error callback acts only when the id matches, then resets it to "" so stale or foreign responses
 * are ignored. mOnSplash decides which row layout, menu and label are shown, and displaySplash and
 * displaySearchResults switch between them. Request callbacks are registered in onCreateView and
 * removed in onDestroyView. A product's detail response opens one of two detail screens depending
 * on how many variants it has.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavan.powerup.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import com.cytavan.utilities.utils.SpanCustomFont;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * Overrides the page-request and row-binding hooks of RequestedDataListFragment and receives four
 * kinds of RequestManager responses, each filtered by its own stored message id.
 */
public class TradeElectronicsFragment extends RequestedDataListFragment implements
      RequestManager.GetTradeDeviceCategoriesListener,
      RequestManager.GetTradeDeviceFamiliesListener,
      RequestManager.SearchTradeProductsListener,
      RequestManager.GetTradeDeviceDetailListener {


   /**
    * Used as the log tag and as the prefix of every image-loader key, which matches the value
    * onDestroyView passes to ImageLoader.cancelAll.
    */
   private static final String TAG = "TradeElectronicsFragment";


   //
   // Static creation methods.
   //
   public static TradeElectronicsFragment newInstance ()
   {
      // No arguments are set, so onCreate leaves mLaunchedWithQuery false and onActivityCreated
      // fetches the category list.
      TradeElectronicsFragment tgf = new TradeElectronicsFragment ();

      return (tgf);
   }
   //
   public static TradeElectronicsFragment newInstanceWithQuery (String query)
   {
      TradeElectronicsFragment tef;

      // A null query gives the same browse-mode fragment as newInstance, not a search.
      if (query == null)
      {
         tef = newInstance ();
      }
      else
      {
         // The query is trimmed before storing; a query of only spaces becomes "" but still counts
         // as a query launch because of the flag below.
         query = query.trim ();

         tef = new TradeElectronicsFragment ();

         // setup the fragment's arguments
         Bundle args = new Bundle ();

         args.putString ("mMostRecentQueryString", query);
         // The flag is needed because onCreate otherwise treats an empty query as no query; for
         // example "  " trims to "", the flag is true, and onCreate sets mLaunchedWithQuery.
         args.putBoolean ("launchedWithEmptyQuery", (query.length () == 0));
         tef.setArguments (args);
      }

      return (tef);
   }
   /**
    * Product type sent with every search from requestMoreItems.
    */
   static private final String SEARCH_PRODUCT_TYPE = "devices";


   // Message ids of pending search requests.
   private String mTypeAheadMsgId = "";
   /**
    * "" means no request is pending; callbacks compare against these with equals. A success whose
    * id equals mTypeAheadMsgId is handled as a type-ahead reply, which clears the adapter before
    * adding results.
    */
   private String mSearchMsgId = "";

   // Strings for managing device names and details within a category.
   private String mGetDeviceCategoriesMsgId = "";
   /**
    * Pending families request, set when a category row is tapped.
    */
   private String mGetDeviceFamiliesMsgId = "";
   /**
    * Pending detail request, set when a product result row is tapped.
    */
   private String mGetDeviceDetailMsgId = "";


   /**
    * Paired with mFirstPageOfResultsJustLoaded: results count as just loaded only if this time is
    * less than 500 ms ago.
    */
   @SaveInstanceState private long mLastSuccessfulRequestTimeMs;
   @SaveInstanceState private boolean mFirstPageOfResultsJustLoaded;
   

   /**
    * Sorted category list kept so the splash list can be refilled after back presses and view
    * recreation without a new request.
    */
   @SaveInstanceState private ArrayList <String> mDeviceCategories;
   /**
    * Families of the chosen category; set back to null when the category changes, which makes
    * displaySplash fall back to the categories.
    */
   @SaveInstanceState private ArrayList <String> mDeviceFamilies;
   @SaveInstanceState private boolean mSoftKeyboardAutoShown;

   /**
    * Set only in onCreate from arguments; in this mode categories are never requested, the options
    * menu is emptied and back leaves the fragment at once.
    */
   @SaveInstanceState private boolean mLaunchedWithQuery = false;  // true if the user passed in a search query when first launching this fragment

   /**
    * True while the category or family list is shown; it also makes requestMoreItems start at
    * offset 0.
    */
   @SaveInstanceState private boolean mOnSplash = true;

   @SaveInstanceState private String mMostRecentDeviceCategoryChoice = "";  // if the user selects a top level category, store it here for requesting more items
   @SaveInstanceState private String mMostRecentDeviceFamilyChoice = "";  // if the user selects a sub level device type, store it here for requesting more items
   /**
    * "" means unset; the result label picks the query first, then the family, then the category.
    */
   @SaveInstanceState private String mMostRecentQueryString = "";  // if the user enters a query, store it here for requesting more items
   /**
    * Consumed by the next requestMoreItems call, which passes it as the code-search flag and
    * resets it.
    */
   @SaveInstanceState private boolean mScanCompletedSuccessfully;  // if the user successfully scans a UPC code


   /**
    * Root view and children bound from the layout by the FromXML annotations; the root is what
    * onCreateView returns.
    */
   @FromXML (root = true, value = R.layout.fragment_trade_consoles)   private ViewGroup mRootView;
   @FromXML (R.id.trade_consoles_listview)                  private ListView mListView;
   @FromXML (R.id.trade_consoles_numresultstextview)  private TextView mNumResultsTextView;


   @Override
   public void getDataFromResources (Resources res)
   {
      // Interpolator and duration kept in fields for row animations.
      mCubicDecelInterp = AnimationUtils.loadInterpolator (getActivity (), android.R.interpolator.decelerate_cubic);
      mMediumAnimTime = res.getInteger (android.R.integer.config_mediumAnimTime);
   }


   @Override
   public void onGetTradeDeviceDetailSuccess (String msgId, TradeProductDevice tradeDevice)
   {
      // Only the response to the detail request this fragment sent is handled; any other id is
      // ignored.
      if (msgId.equals (mGetDeviceDetailMsgId))
      {
         mGetDeviceDetailMsgId = "";

         // The spinner is hidden before the view check so it is dropped even when no view exists.
         setBlockingProgressVisible (false);

         if (viewCreated ())
         {
            TradeProductDevice.Variant[] variants = tradeDevice.getVariants ();

            // One variant goes straight to its detail screen; several variants go to a screen that
            // lists them. For example three variants open TradeDeviceFragment.
            if (variants.length == 1)
            {
               TradeProductDevice.Variant variant = variants [0];

               // A single variant with fewer than two conditions is reported invalid and nothing
               // is opened.
               if (variant.conditions.size () < 2)
               {
                  ToastUtil.showToast (R.string.invalid_device);
               }
               else
               {
                  // System.nanoTime gives a distinct tag string for each navigation.
                  App.navigateToFragment (TradeDetailFragment.newInstance (tradeDevice, variant), true, String.valueOf (System.nanoTime ()));
               }
            }
            else
            {
               App.navigateToFragment (TradeDeviceFragment.newInstance (tradeDevice), true, String.valueOf (System.nanoTime ()));
            }
         }
      }
   }
   //
   @Override
   public void onGetTradeDeviceDetailError (String msgId, RequestManager.RequestError error)
   {
      // Same id filter as the success path; a failure only toasts while the view exists.
      if (msgId.equals (mGetDeviceDetailMsgId))
      {
         mGetDeviceDetailMsgId = "";

         setBlockingProgressVisible (false);

         if (viewCreated ())
         {
            ToastUtil.showToast (R.string.search_failed);
         }
      }
   }

 

   @Override
   public void onSearchTradeProductsSuccess (String msgId, ArrayList <TradeProductSearchResult> productSearchResults, int totalResults)
   {
      final boolean isTypeAheadResponse;

      // Decides which pending request this answers: the full search, the type-ahead, or neither,
      // in which case the response is dropped.
      if (msgId.equals (mSearchMsgId))
      {
         isTypeAheadResponse = false;

         mSearchMsgId = "";
      }
      else if (msgId.equals (mTypeAheadMsgId))
      {
         isTypeAheadResponse = true;

         mTypeAheadMsgId = "";
      }
      else
      {
         return;
      }

      if (viewCreated ())
      {
         // Reads mOnSplash before displaySearchResults changes it, so the flag is true only on the
         // switch from splash to results.
         mFirstPageOfResultsJustLoaded = mOnSplash;  // only show the blocking spinner if the user is transitioning from splashscreen to results

         // The first full search from the splash swaps to result rows and resets the adapter, so
         // results are not appended to category strings.
         if (mOnSplash && !isTypeAheadResponse)
         {
            displaySearchResults ();
         }

         // A type-ahead reply replaces the list rather than paging onto it.
         if (isTypeAheadResponse)
         {
            // Type-ahead request finished.
            clearAdapter ();
         }

         // Timestamp for the 500 ms just-loaded window.
         mLastSuccessfulRequestTimeMs = System.currentTimeMillis ();

         // don't use super's addAll () method here because we don't want to reset the adapter
         // but we do want to notify that the request succeeded
         notifySuperRequestSucceeded (productSearchResults, totalResults);

         // Updated after the results are added so the count includes them.
         updateSearchQueryAndResultCountLabel ();

      }
      else
      {
         // Without a view, only a full search hides the spinner.
         if (! isTypeAheadResponse)
         {
            setBlockingProgressVisible (false);
         }
      }
   }
   //
   @Override
   public void onSearchTradeProductsError (String msgId, RequestManager.RequestError error)
   {
      // Only the full search id is handled; a type-ahead failure is ignored.
      if (msgId.equals (mSearchMsgId))
      {
         mSearchMsgId = "";

         if (!viewCreated ())
         {
            setBlockingProgressVisible (false);
         }
         else
         {
            // The parent records the failure before this class shows its error handling.
            super.notifySuperRequestFailed (error);
            handleRequestError (error);
         }
      }
   }
   //
   @Override
   public void onGetTradeDeviceCategoriesSuccess (String msgId, ArrayList <String> categories)
   {
      // Categories arrive whole in one response, so they replace the list rather than page onto
      // it.
      if (msgId.equals (mGetDeviceCategoriesMsgId))
      {
         mGetDeviceCategoriesMsgId = "";

         if (!viewCreated ())
         {
            setBlockingProgressVisible (false);
         }
         else
         {
            mDeviceCategories = categories;
            // Puts "phone" first, then "tablet", then "other", ignoring case; every other pair
            // compares equal, so Collections.sort, which is stable, keeps their server order. For
            // example [tv, Tablet, phone] becomes [phone, Tablet, tv].
            Collections.sort(mDeviceCategories, new Comparator<String>() {
               @Override
                  public int compare(String lhs, String rhs) 
               {
                  if (lhs.equalsIgnoreCase("phone"))
                  {
                     return Integer.MIN_VALUE;  // Always put 'phone first'
                  }
                  else if (rhs.equalsIgnoreCase("phone"))
                  {
                     return Integer.MAX_VALUE;
                  }
                  else if (lhs.equalsIgnoreCase("tablet"))
                  {
                     return Integer.MIN_VALUE + 1;  // Then tablet
                  }
                  else if (rhs.equalsIgnoreCase("tablet"))
                  {
                     return Integer.MAX_VALUE - 1;
                  }
                  else if (lhs.equalsIgnoreCase("other"))
                  {
                     return Integer.MIN_VALUE + 2;  // Then other
                  }
                  else if (rhs.equalsIgnoreCase("other"))
                  {
                     return Integer.MAX_VALUE - 2;
                  }

                  // The rest don't matter.
                  return 0;
               }
            });

            // Marks the list as freshly loaded together with the timestamp below.
            mFirstPageOfResultsJustLoaded = true;

            mLastSuccessfulRequestTimeMs = System.currentTimeMillis ();

            // Cleared first so the sorted categories replace anything already shown.
            clearAdapter();
            // The total equals the list size because the whole list came in one response.
            notifySuperRequestSucceeded (categories, categories.size ());
         }
      }
   }
   //
   @Override
   public void onGetTradeDeviceCategoriesError (String msgId, RequestManager.RequestError error)
   {
      if (msgId.equals (mGetDeviceCategoriesMsgId))
      {
         mGetDeviceCategoriesMsgId = "";

         if (!viewCreated ())
         {
            setBlockingProgressVisible (false);
         }
         else
         {
            // After the toast, the parent's back handling runs 50 ms later on the main thread; the
            // view is checked again at run time because it may be gone by then.
            ToastUtil.showToast (R.string.search_failed);

            new Handler (Looper.getMainLooper ()).postDelayed (new Runnable () {
               @Override
                  public void run () {
                     if (viewCreated ())
                     {
                        try {
                           // The qualified super call skips this class's splash back-step logic
                           // and leaves through the parent.
                           TradeElectronicsFragment.super.onBackPressed ();
                        } catch (Exception e) {
                           // nothing can be done at this point
                        }
                     }
                  }
            }, 50);
         }
      }
   }
   //
   // We can now get the families for this category and present it to the user.
   @Override
   public void onGetTradeDeviceFamiliesSuccess(String msgId,
         ArrayList<String> families)
   {
      if (msgId.equals (mGetDeviceFamiliesMsgId))
      {
         mGetDeviceFamiliesMsgId = "";

         if (! viewCreated ())
         {
            setBlockingProgressVisible (false);
         }
         else
         {
            mDeviceFamilies = families;
            // Families matching the three names in the first test go first, those matching the two
            // names in the second test go next, ignoring case; the rest compare equal and keep
            // their server order under the stable sort.
            Collections.sort(mDeviceFamilies, new Comparator<String>() {
               @Override
                  public int compare(String lhs, String rhs)
               {
                  if (lhs.equalsIgnoreCase("iphone") || lhs.equalsIgnoreCase("ipad") || lhs.equalsIgnoreCase("ipod"))
                  {
                     return (rhs.equalsIgnoreCase("iphone") || rhs.equalsIgnoreCase("ipad") || rhs.equalsIgnoreCase("ipod")) ? 0 : Integer.MIN_VALUE;  // Always put iphone, ipad and ipod first.
                  }
                  else if (rhs.equalsIgnoreCase("iphone") || rhs.equalsIgnoreCase("ipad") || rhs.equalsIgnoreCase("ipod"))
                  {
                     return Integer.MAX_VALUE;
                  }
                  else if (lhs.equalsIgnoreCase("samsung phone") || lhs.equalsIgnoreCase("samsung tablet"))
                  {
                     return (rhs.equalsIgnoreCase("samsung phone") || rhs.equalsIgnoreCase("samsung tablet")) ? 0 : Integer.MIN_VALUE + 1;  // Then samsung phone and samsung tablet. Then the rest.
                  }
                  else if (rhs.equalsIgnoreCase("samsung phone") || rhs.equalsIgnoreCase("samsung tablet"))
                  {
                     return Integer.MAX_VALUE - 1;
                  }

                  // The rest don't matter.
                  return 0;
               }
            });

            // Same fresh-load marking as for categories.
            mFirstPageOfResultsJustLoaded = true;

            mLastSuccessfulRequestTimeMs = System.currentTimeMillis();

            clearAdapter();
            notifySuperRequestSucceeded(families, families.size());

            // The menu is rebuilt so the search hint names the newly chosen category.
            ActionBarManager.instance().invalidateOptionsMenu ();
         }
      }
   }
   //
   @Override
   public void onGetTradeDeviceFamiliesError (String msgId, RequestManager.RequestError error)
   {
      // On failure the toast is shown and the fragment backs out 50 ms later, as for a failed
      // category request.
      if (msgId.equals (mGetDeviceFamiliesMsgId))
      {
         mGetDeviceFamiliesMsgId = "";

         if (!viewCreated ())
         {
            setBlockingProgressVisible (false);
         }
         else
         {
            ToastUtil.showToast(R.string.search_failed);

            new Handler (Looper.getMainLooper ()).postDelayed (new Runnable () {
               @Override
                  public void run () {
                     if (viewCreated ())
                     {
                        try {
                           TradeElectronicsFragment.super.onBackPressed ();
                        } catch (Exception e) {
                           // nothing can be done at this point
                        }
                     }
                  }
            }, 50);
         }
      }
   }

   @Override
   protected boolean requestMoreItems (int itemsPerRequest)
   {
      // Copying then resetting makes the code-search flag apply only to the one request that
      // follows a scan.
      boolean upcSearch = mScanCompletedSuccessfully;
      mScanCompletedSuccessfully = false;  // reset for next request

      // The offset is 0 on the splash so a new search starts at the first page; otherwise it is
      // the item count, for example 20 shown rows and 20 per request ask for items 20 to 39.
      // Query, family and category are all sent, so a typed query stays filtered by any chosen
      // category and family.
      mSearchMsgId = RequestManager.instance ().searchTradeProducts (SEARCH_PRODUCT_TYPE, mMostRecentQueryString, null, null, mMostRecentDeviceFamilyChoice, mMostRecentDeviceCategoryChoice, mOnSplash ? 0 : getCurrentItemCount (), itemsPerRequest, upcSearch);

      // A null id means no request was sent; "" restores the no-pending state and false tells the
      // caller nothing is coming.
      if (mSearchMsgId == null)
      {
         mSearchMsgId = "";

         return (false);
      }

      return (true);
   }


   @Override
   protected boolean requestInitialItems (int itemsPerRequest)
   {
      boolean success = false;

      // In browse mode no search is made at start; the list is filled from the category response
      // instead.
      if (mLaunchedWithQuery)
      {
         success = requestMoreItems (itemsPerRequest);
      }

      return (success);
   }


   @Override
   protected void setupListItemView (int pos, View row, ViewGroup parent, Object item)
   {
      // The row type follows the registered layout: splash rows are plain TextViews holding
      // strings, result rows hold an image and two text views bound to a TradeProductSearchResult.
      if (row instanceof TextView)
      {
         TextView rowTextView = (TextView)row;
         rowTextView.setText ((String)item);
      }
      else
      {
         TradeProductSearchResult productSearchResult = (TradeProductSearchResult)item;

         ImageView mainImageView = (ImageView)row.findViewById (R.id.trade_games_result_main_imageview);
         TextView titleTextView = (TextView)row.findViewById (R.id.trade_games_result_titletextview);
         TextView subTitleTextView = (TextView)row.findViewById (R.id.trade_games_result_subtitletextview);

         // dispatch an image load request if necessary
         String imageURL = productSearchResult.getImageURL ();

         Object mainImageViewTag = mainImageView.getTag ();

         // The view's tag holds the URL last requested for it, so a recycled row reloads only when
         // its URL differs; each loader gets a unique key starting with TAG.
         if (mainImageViewTag == null || !((String)mainImageViewTag).equals (imageURL))
         {
            mainImageView.setTag (imageURL);

            ImageLoader imageLoader = new ImageLoader (TAG + "." + UUID.randomUUID ().toString (), mainImageView);
            imageLoader.start (imageURL);
         }

         // set values
         titleTextView.setText (productSearchResult.getName ());
         subTitleTextView.setText (productSearchResult.getPlatformString ());
      }
   }


   /**
    * True only if the flag is set and the last success was under 500 ms ago; for example a success
    * 300 ms earlier gives true, 600 ms earlier gives false.
    */
   private boolean mFirstPageOfResultsJustLoaded ()
   {
      // If these results were displayed on a previous view state, return false.
      boolean justLoaded;

      if (mFirstPageOfResultsJustLoaded)
      {
         long timeSinceLastSuccessfulRequest = System.currentTimeMillis () - mLastSuccessfulRequestTimeMs;

         justLoaded = timeSinceLastSuccessfulRequest < 500;
      }
      else
      {
         justLoaded = false;
      }

      return (justLoaded);
   }


   //
   // User event handling.
   //
   @Override
   public boolean onBackPressed ()
   {
      Log.i ("TradeElectronicsFragment", "onBackPressed");

      // Without a view the press is not handled, so the caller falls through to other handling.
      if (!viewCreated ())
      {
         return (false);  // not handled -- not displayed
      }

      // On the splash with a category chosen, back clears it and shows the category list again,
      // consuming the press.
      if (mOnSplash)
      {
         if (mMostRecentDeviceCategoryChoice != null && mMostRecentDeviceCategoryChoice.length() != 0)
         {
            setMostRecentDeviceCategoryChoice ("");
            updateSplashStateFromBackPress ();
         }
         else
         {
            return (super.onBackPressed ());  // state 1: exit this fragment
         }
      }
      else if (mLaunchedWithQuery)
      {
         // In query mode there is no splash to return to.
         return (super.onBackPressed ());  // state 3: exit this fragment
      }
      else
      {
         // state 2: back up to splash from an active search
         // enable the menu cross-fade and back up to the splash view
         mFirstPageOfResultsJustLoaded = true;
         mLastSuccessfulRequestTimeMs = System.currentTimeMillis ();

         // Clearing the family also clears the query but keeps the category, so displaySplash
         // refills the list from the cached families if they are set.
         setMostRecentDeviceFamilyChoice ("");

         displaySplash ();
      }

      return (true);
   }


   @Override
   public boolean onActionBarEvent (int eventId)
   {
      Log.i ("TradeElectronicsFragment", "onActionBarEvent " + eventId);

      switch (eventId)
      {
         // Up navigation uses the parent's back handling directly, skipping the splash back steps.
         case android.R.id.home:
            return (super.onBackPressed ());

         case R.id.action_scan:
            // The scan result arrives later through mOnScanCompleteCallback.
            App.launchProductScan (mOnScanCompleteCallback);
            return (true);  // handled

         default:
            return (super.onActionBarEvent (eventId));
      }
   }
   //
   @Override
   public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
   {
      Log.i ("TradeElectronicsFragment", "onCreateOptionsMenu");

      ActionBarManager abManager = ActionBarManager.instance ();

      // Query mode shows an empty menu and attaches no search listeners.
      if (mLaunchedWithQuery)
      {
         abManager.clearMenu (menu);
      }
      else
      {
         if (mOnSplash)
         {
            // The hint names the chosen category, for example the search_for string followed by
            // the category name, else a general electronics hint.
            boolean deviceCategoryChosen = (mMostRecentDeviceCategoryChoice != null) && (mMostRecentDeviceCategoryChoice.length () != 0);

            // search hint names the chosen category, if any
            String searchHint = deviceCategoryChosen
                  ? getString (R.string.search_for) + mMostRecentDeviceCategoryChoice
                  : getString (R.string.search_electronics);

            // The last argument is whether the list currently holds no items.
            abManager.clearMenu (menu).addActionItemSearchExpanded (menu, inflater, searchHint, false, super.getTotalItemCount () == 0);
         }
         else
         {
            abManager.clearMenu (menu);
         }

         // Search listeners are attached each time the menu is built so they follow the current
         // search field.
         abManager.setSearchOnEditorActionListener (mSearchActionListener);
         abManager.addSearchTextWatcher (mSearchTextWatcher);

         if (!mSoftKeyboardAutoShown)
         {
            mSoftKeyboardAutoShown = true;
         }
      }
   }
   //
   private final TextView.OnEditorActionListener mSearchActionListener = new TextView.OnEditorActionListener ()
   {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
         boolean consume = false;  // false => pass event along to other listeners

         if (viewCreated ())
         {
            // Only the keyboard's search action is handled; other actions pass through.
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
               Log.i("TradeElectronicsFragment", "mSearchActionListener.onEditorAction");

               // When App.guardedAction returns false the event is swallowed without searching.
               if (App.guardedAction ("TradeElectronicsFragment.mSearchActionListener"))
               {
                  // Searches start only from the splash; on the results screen the action is not
                  // consumed.
                  if (mOnSplash)
                  {
                     ActionBarManager abManager = ActionBarManager.instance();

                     String query = abManager.getSearchText();

                     // An empty or null query shows a toast at the top center, 64 dp down, instead
                     // of searching.
                     if (query == null || query.length() == 0)
                     {
                        ToastUtil.showToast(R.string.invalid_query, Toast.LENGTH_SHORT, Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, App.dpToPx(64));
                     } else {
                        // The query is stored without clearing category or family, and the request
                        // starts at offset 0 because mOnSplash is still true.
                        setMostRecentQuery(query);
                        dispatchRequestMoreItems();
                     }

                     consume = true;  // we handled the action
                  }
               }
               else
               {
                  consume = true;  // guarded action in progress, swallow the event
               }
            }
         }

         return (consume);
      }
   };
   //
   private final TextWatcher mSearchTextWatcher = new TextWatcher ()
   {
      @Override 
      public void beforeTextChanged (CharSequence s, int st, int ct, int aft) {} 
      @Override 
      public void onTextChanged (CharSequence s, int st, int bef, int ct) {} 
      @Override 
      public void afterTextChanged (Editable s) {} 
   };
   //
   private final AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener ()
   {
      @Override
      public void onItemClick (AdapterView <?> parent, View view, int position, long id)
      {
         Log.i ("TradeElectronicsFragment", "mOnListItemClickListener.onItemClick");

         if (App.guardedAction ("TradeElectronicsFragment.mOnListItemClickListener"))
         {
            // Strings are categories or families, and product results open a detail request.
            Object listItem = getItemAt ((int)position);
            if (listItem instanceof String)
            {
               // With no category yet the tapped string is a category; its families are fetched
               // with the spinner shown, and a null id means nothing was sent.
               if (mMostRecentDeviceCategoryChoice == null || mMostRecentDeviceCategoryChoice.length() == 0)
               {
                  setMostRecentDeviceCategoryChoice ((String)listItem);

                  // Now, get the family information with which to display to the user.
                  mGetDeviceFamiliesMsgId = RequestManager.instance().getTradeDeviceFamilies(mMostRecentDeviceCategoryChoice);
                  if (mGetDeviceFamiliesMsgId != null)
                  {
                     setBlockingProgressVisible (true);
                  }
                  else
                  {
                     mGetDeviceFamiliesMsgId = "";
                  }
               } else {
                  // With a category already chosen the string is a family, and a search within it
                  // starts.
                  setMostRecentDeviceFamilyChoice((String) listItem);
                  dispatchRequestMoreItems ();
               }
            }
            else if (listItem instanceof TradeProductSearchResult)
            {
               TradeProductSearchResult tradeResult = (TradeProductSearchResult)listItem;

               // The detail is requested by product name; the reply goes to
               // onGetTradeDeviceDetailSuccess.
               mGetDeviceDetailMsgId = RequestManager.instance().getTradeDeviceDetail(tradeResult.getName());
               if (mGetDeviceDetailMsgId != null)
               {
                  setBlockingProgressVisible (true);
               } else
               {
                  mGetDeviceDetailMsgId = "";
               }
            }
         }
      }
   };


   //
   // Post-scan action.
   //
   private final App.CodeScanCallback mOnScanCompleteCallback = new App.CodeScanCallback ()
   {
      @Override
      public void onCodeScanComplete (String codeText)
      {
         // Scans are acted on only while the splash is shown and the view exists; otherwise they
         // are dropped.
         if (viewCreated () && mOnSplash)
         {
            // An empty scan toasts a failure; otherwise the text is classified in order: web
            // address, all-digit product code, or unrecognized. For example "0123" matches [0-9]+
            // and becomes a code search, while "12-34" is unrecognized.
            if (codeText == null || codeText.length () == 0)
            {
               ToastUtil.showToast (R.string.scan_failed);
            }
            else
            {
               // make www.* into http://www.*
               if (codeText.toLowerCase(App.LOCALE).startsWith ("www."))
               {
                  codeText = "http://" + codeText;
               }

               // is it an http or https url?
               if (codeText.toLowerCase(App.LOCALE).startsWith ("http"))  // http:// https://
               {
                  // The "http" prefix test covers both http and https.
                  App.launchBrowserToURL (codeText);
               }
               else if (codeText.matches ("[0-9]+"))
               {
                  // it's a UPC number
                  setMostRecentQuery (codeText);
                  
                  // Set this so we know this is a UPC search.
                  mScanCompletedSuccessfully = true;

                  // dispatch the search request
                  dispatchRequestMoreItems ();
               }
               else
               {
                  // don't know what format it's in
                  ToastUtil.showToast (R.string.scan_results_unrecognized);
               }
            }
         }
      }
   };


   //
   // Android fragment lifecycle.
   //
   @Override
   public void onCreate (Bundle savedInstanceState)
   {
      Log.i ("TradeElectronicsFragment", "onCreate");

      super.onCreate (savedInstanceState);

      // retrieve arguments
      Bundle args = getArguments ();
      if (args != null)
      {
         // Reads the query placed by newInstanceWithQuery, defaulting to "".
         mMostRecentQueryString = args.getString ("mMostRecentQueryString", "");

         // if the query string is empty AND the flag indicating that we were launched with an empty query is true,
         // OR if we have a non-empty query string in the bundle:
         // we were launched with a search query
         if ((mMostRecentQueryString != null) && (mMostRecentQueryString.length () != 0)
            ||
             args.getBoolean ("launchedWithEmptyQuery", false))
         {
            // Query mode when the query is non-empty or the empty-query flag is set;
            // newInstanceWithQuery("") therefore still launches in query mode.
            mLaunchedWithQuery = true;
         }
      }

      // Required for Android to call onCreateOptionsMenu for this fragment.
      setHasOptionsMenu (true);
   }
   //
   @Override
   public int getEnterAnimResId () 
   {
      return (R.anim.fade_in);
   }
   @Override
   public int getPopExitAnimResId () 
   {
      return (R.anim.fade_out);
   }
   //
   @Override
   public void createViewState1 (Bundle savedInstanceState)
   {
      // Action bar without tabs, with up navigation titled electronics, a solid background and
      // padding applied to the root view.
      ActionBarManager.instance ().beginConfiguration ().withoutTabs ().withUpNavigation (R.string.electronics, 1).withSolidBackground ().withPaddedView (mRootView).commit ();
   }
   //
   @Override
   public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      Log.i ("TradeElectronicsFragment", "onCreateView");
      super.onCreateView (inflater, container, savedInstanceState);

      // Taps are routed to the listener that handles categories, families and results.
      mListView.setOnItemClickListener (mOnListItemClickListener);
      registerListView (mListView);

      registerStrings ( getString (R.string.search_failed), "");  // custom/override strings for visited listener

      // On a recreated view, results from the earlier view must not count as just loaded.
      if (!justCreated ())
      {
         // set time of last request to be 500 ms in the future so previously loaded results don't count as just loaded
         mFirstPageOfResultsJustLoaded = false;
         mLastSuccessfulRequestTimeMs = System.currentTimeMillis () + 500;
      }

      // Restores whichever mode mOnSplash holds; forceRefresh rebuilds the layout even though the
      // mode is unchanged.
      if (!mOnSplash)
      {
         updateSearchQueryAndResultCountLabel ();

         displaySearchResults (true);
      }
      else
      {
         displaySplash (true);
      }

      // Listeners are added with each view and removed in onDestroyView, matching the viewCreated
      // checks in the callbacks.
      RequestManager.instance ().addSearchTradeProductsListener (this);
      RequestManager.instance ().addGetTradeDeviceCategoriesListener (this);
      RequestManager.instance ().addGetTradeDeviceFamiliesListener (this);
      RequestManager.instance ().addGetTradeDeviceDetailListener (this);

      // Bottom insets adjust the list margin and padding for the keyboard and navigation bar.
      MainDrawerLayout.addWindowInsetsAvailableListener (mWindowInsetsAvailableListener);

      return (mRootView);
   }
   //
   private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener ()
   {
      @Override
      public void onWindowInsetsAvailable (Rect insetsRect)
      {
         if (viewCreated ())
         {
            // Translucent decor with a bottom inset above navigation height plus 100 px means the
            // keyboard is up: the list margin takes the inset and padding is 0. Otherwise the
            // margin is 0 and padding takes the inset. For example with a 48 px bar, an inset of
            // 600 uses the margin, an inset of 48 uses padding.
            if (App.isTranslucentDecor () && insetsRect.bottom > App.getNavigationHeightIfTranslucent () + 100)  // allow up to 100px for the IME
            {
               // handle translucent decor
               if (insetsRect.bottom > App.getNavigationHeightIfTranslucent () + 100)  // allow up to 100px for the IME
               {
                  ViewGroup.MarginLayoutParams lvMarginLayoutParams = (ViewGroup.MarginLayoutParams)mListView.getLayoutParams ();
                  lvMarginLayoutParams.bottomMargin = insetsRect.bottom;
                  mListView.setPadding (mListView.getPaddingLeft (), mListView.getPaddingTop (), mListView.getPaddingRight (), 0);  // keyboard overlays translucent navbar
               }
            }
            else
            {
               // handle solid opaque decor
               ViewGroup.MarginLayoutParams lvMarginLayoutParams = (ViewGroup.MarginLayoutParams)mListView.getLayoutParams ();
               lvMarginLayoutParams.bottomMargin = 0;
               mListView.setPadding (mListView.getPaddingLeft (), mListView.getPaddingTop (), mListView.getPaddingRight (), insetsRect.bottom);  // keyboard displaces solid navbar
            }
         }
      }
   };
   //
   @Override
   public void onDestroyView ()
   {
      Log.i ("TradeElectronicsFragment", "onDestroyView");

      // Teardown undoes each registration made in onCreateView and cancels image loads for this
      // fragment before the parent destroys the view.
      ActionBarManager.instance ().removeSearchTextWatcher (mSearchTextWatcher);

      ImageLoader.cancelAll (TAG);

      RequestManager.instance ().removeSearchTradeProductsListener (this);
      RequestManager.instance ().removeGetTradeDeviceCategoriesListener (this);
      RequestManager.instance ().removeGetTradeDeviceFamiliesListener (this);
      RequestManager.instance ().removeGetTradeDeviceDetailListener (this);

      MainDrawerLayout.removeWindowInsetsAvailableListener (mWindowInsetsAvailableListener);

      super.onDestroyView ();
   }
   //
   @Override
   public void onActivityCreated (Bundle savedInstanceState)
   {
      Log.i ("TradeElectronicsFragment", "onActivityCreated");

      super.onActivityCreated (savedInstanceState);

      // Categories are requested only on first creation in browse mode; a recreated view reuses
      // the cached list.
      if (justCreated () && (!mLaunchedWithQuery))
      {
         mGetDeviceCategoriesMsgId = RequestManager.instance ().getTradeDeviceCategories ();

         if (mGetDeviceCategoriesMsgId != null)
         {
            setBlockingProgressVisible (true);
         }
         else
         {
            mGetDeviceCategoriesMsgId = "";
         }
      }
   }
   //
   @Override
   public void onResume ()
   {
      Log.i ("TradeElectronicsFragment", "onResume");

      super.onResume ();

      // Resize while shown so the keyboard shrinks the list instead of covering it.
      App.setSoftInputModeAdjustResize ();
   }
   //
   @Override
   public void onPause ()
   {
      Log.i ("TradeElectronicsFragment", "onPause");

      super.onPause ();

      // Restores pan mode and hides the keyboard when leaving.
      App.setSoftInputModeAdjustPan ();
      App.hideSoftKeyboardAfterShortDelay (true);
   }

   // This class is for use with ObjectAnimator.ofFloat ().
   // It tracks an animated value and translates that
   // state into translation and alpha effects on a View.
   private static class RowAnimateProxy
   {
      /**
       * Current animated value, applied as the view's horizontal translation.
       */
      private float val;
      /**
       * -1 means no value seen yet; the first value set becomes the start.
       */
      private float startVal = -1;
      private final WeakReference <View> vRef;  // Referencing a view owned by the UI thread => use a WeakReference


      public RowAnimateProxy (View v)
      {
         // Starts invisible so the row appears only as the animation runs.
         v.setAlpha (0);  // make the view invisible until asked to display it

         vRef = new WeakReference <View> (v);
      }


      /**
       * Alpha is (startVal - val) / startVal: with a start of 100, a value of 100 gives alpha 0,
       * 50 gives 0.5 and 0 gives 1, so the row slides in while fading in.
       */
      public void setRowAnimVal (float f)
      {
         val = f;

         if (startVal == -1)
         {
            startVal = val;
         }

         View v = vRef.get ();
         // The view may already be released, in which case only the value is recorded.
         if (v != null)
         {
            v.setTranslationX (val);
            v.setAlpha ((startVal - val) / startVal);
         }
      }


      /**
       * Getter paired with setRowAnimVal so an animator on property name rowAnimVal can read the
       * value.
       */
      public float getRowAnimVal ()
      {
         return (val);
      }
   }


   /**
    * Set in getDataFromResources for row animations.
    */
   Interpolator mCubicDecelInterp;
   int mMediumAnimTime;


   /**
    * Leaves the category and family in place so a query stays filtered by them.
    */
   private void setMostRecentQuery (String query)
   {
      mMostRecentQueryString = query;
   }
   //
   private void setMostRecentDeviceCategoryChoice (final String choice) {
      // A new category invalidates the family, the query and the cached families, so families of
      // an earlier category are never shown.
      mMostRecentDeviceCategoryChoice = choice;
      mMostRecentDeviceFamilyChoice = "";
      mMostRecentQueryString = "";
      mDeviceFamilies = null;
   }
   //
   private void setMostRecentDeviceFamilyChoice (final String choice) {
      // A new family starts a fresh search, so the query is cleared.
      mMostRecentDeviceFamilyChoice = choice;
      mMostRecentQueryString = "";
   }

   // This function updates the splash state when the
   // user hits the back button.
   private void updateSplashStateFromBackPress () {
      // Rebuilds the menu and refills the list from cached data, without a request.
      mLastSuccessfulRequestTimeMs = System.currentTimeMillis ();

      ActionBarManager.instance().invalidateOptionsMenu ();

      // Tell the adapter to reset itself. We will add
      // the data back to it below.
      clearAdapter();

      // Families are shown when a category is chosen, otherwise the categories.
      if (mMostRecentDeviceCategoryChoice != null && mMostRecentDeviceCategoryChoice.length() != 0)
      {
         super.addAll(mDeviceFamilies, mDeviceFamilies.size());
      }
      else
      {
         super.addAll(mDeviceCategories, mDeviceCategories.size());
      }
   }

   // Update the label showing the result count and the query, family or category it is for.
   private void updateSearchQueryAndResultCountLabel ()
   {
      int start = -1;  // sentinel

      // Grouped count, for example 1234567 as 1,234,567 in a locale using commas.
      String numResults = new DecimalFormat ("###,###,###,###").format (getTotalItemCount ());
      String resultStr;

      // The subject is the query if set, else the family, else the category; with none, a generic
      // results word follows the count.
      if ((mMostRecentQueryString != null) && (mMostRecentQueryString.length () != 0))
      {
         resultStr = numResults + " " + getString (R.string.ffor) + " " + mMostRecentQueryString;
         // lastIndexOf finds the trailing subject even if the same text occurs earlier; for "5 for
         // 5" it gives 6, not 0.
         start = resultStr.lastIndexOf (mMostRecentQueryString);
      }
      else if ((mMostRecentDeviceFamilyChoice != null) && (mMostRecentDeviceFamilyChoice.length () != 0))
      {
         resultStr = numResults + " " + getString (R.string.ffor) + " " + mMostRecentDeviceFamilyChoice;
         start = resultStr.lastIndexOf (mMostRecentDeviceFamilyChoice);
      }
      else if ((mMostRecentDeviceCategoryChoice != null) && (mMostRecentDeviceCategoryChoice.length () != 0))
      {
         resultStr = numResults + " " + getString (R.string.ffor) + " " + mMostRecentDeviceCategoryChoice;
         start = resultStr.lastIndexOf (mMostRecentDeviceCategoryChoice);
      }
      else
      {
         resultStr = numResults + " " + getString (R.string.results_notupper);
      }

      // Without the bold typeface the label is plain text.
      Typeface boldFace = TextViewCustomFont.getTypeface (getActivity (), "Solido-Bold");
      if (boldFace == null)
      {
         mNumResultsTextView.setText (resultStr);
      }
      else
      {
         SpannableStringBuilder ssb = new SpannableStringBuilder (resultStr);

         // bold the total result count
         ssb.setSpan (new SpanCustomFont (boldFace), 0, numResults.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

         // bold the search query string
         if (start != -1)
         {
            // Bolds from the subject's start to the end of the label.
            ssb.setSpan (new SpanCustomFont (boldFace), start, resultStr.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         }

         mNumResultsTextView.setText (ssb);
      }
   }
   
   private void displaySplash ()
   {
      displaySplash (false);
   }
   //
   private void displaySplash (boolean forceRefresh)
   {
      if (viewCreated ())
      {
         // A repeat call is a no-op unless a refresh is forced.
         if (mOnSplash && !forceRefresh)
         {
            // Already displaying splash.
            return;
         }

         mOnSplash = true;

         mLastSuccessfulRequestTimeMs = System.currentTimeMillis ();

               // The menu depends on mOnSplash, so it is rebuilt after the change.
               ActionBarManager.instance ().invalidateOptionsMenu ();

               // Change ListAdapter
               registerListItemLayoutResId(R.layout.view_search_category);
               // Splash rows use the category layout; the adapter is reset so it uses that layout.
               resetAdapter();


               // Get rid of the number of results text.
               mNumResultsTextView.setVisibility(View.GONE);

               // Adjust the margin top of the object, so we aren't blocked by the number of results text view.
               setListTopMarginTo(0);

               // Cached families take precedence, since they are non-null only while a category is
               // chosen.
               if (mDeviceFamilies != null)
               {
                  super.addAll(mDeviceFamilies, mDeviceFamilies.size());
               } else if (mDeviceCategories != null)
               {
                  super.addAll(mDeviceCategories, mDeviceCategories.size());
               }
      }
   }


   private void displaySearchResults ()
   {
      displaySearchResults (false);
   }
   //
   private void displaySearchResults (boolean forceRefresh)
   {
      if (viewCreated ())
      {
         // A repeat call is a no-op unless a refresh is forced.
         if (!mOnSplash && !forceRefresh)
         {
            // Already displaying results.
            return;
         }

         // The layout and adapter change only when leaving the splash, so a forced refresh on the
         // results screen keeps the loaded results.
         if (mOnSplash)
         {
            // Change ListAdapter
            registerListItemLayoutResId(R.layout.view_trade_games_result);
            resetAdapter();
         }

         mOnSplash = false;

         ActionBarManager.instance ().invalidateOptionsMenu ();

         // Unhide the number of results text.
         mNumResultsTextView.setVisibility(View.VISIBLE);

         // Adjust the margin of the list view, so we aren't blocked by the text view.
         setListTopMarginTo(mNumResultsTextView.getLayoutParams().height);

         // The keyboard is hidden and the list focused so the results are not covered.
         App.hideSoftKeyboardAfterShortDelay (true);

         mListView.requestFocus ();

      }
   }

   /**
    * Sets the top margin of the results listview to the given value.
    * 
    * @param newMargin The value to set the margin top to.
    */
   private void setListTopMarginTo(int newMargin)
   {
      ViewGroup.MarginLayoutParams listViewLayoutParams = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
      // Layout is requested only when the margin changes.
      if (listViewLayoutParams.topMargin != newMargin)
      {
         listViewLayoutParams.topMargin = newMargin;
         mListView.requestLayout();
      }
   }
}
