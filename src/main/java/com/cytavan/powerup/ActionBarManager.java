/*
 * Keeps one process-wide controller for the support action bar of the activity that
 * App.currentActivity() returns, and routes action bar clicks to registered listeners. Taps on
 * menu items and action views pass through dispatchEvent, which calls listeners from highest
 * priority down; tab events pass through one tab listener that fans out to a set. Screens change
 * the bar in a begin-and-commit sequence: beginConfiguration() clears the pending modes, with...()
 * calls record new ones, and commit() applies tabs, then background, then the home area. Each
 * apply step skips work that matches the state it last applied. The manager also builds menu
 * items, tracks the drawer toggle and search field through weak references, and pads views and the
 * drawer below the bar.
 */
package com.cytavan.powerup;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cytavan.powerup.analytics.AnalyticsEventMenuOpened;
import com.cytavan.powerup.tutorial.TutorialDashDialogFragment;
import com.cytavan.powerup.utils.AnimUtil;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import com.cytavan.utilities.utils.SpanCustomFont;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * All screens share this state through instance(); init() resets the mode fields to their
 * defaults, while free() clears the listener sets and weak references, so each covers a different
 * half of the state.
 */
public class ActionBarManager implements Singleton {

    //================================================================
    // DEFINES
    //================================================================
    private static final String TAG = "ActionBarManager";
    /**
     * Sentinel for "no pending change" in the pending fields and "nothing applied yet" in the
     * applied fields; being negative, it never equals the 0-2 mode codes below.
     */
    private static final int MODE_UNCHANGED = -1;
    /**
     * Background mode codes for mConfiguringBackgroundMode; commit() maps each one to its
     * ...Internal method.
     */
    private static final int BACKGROUND_SOLID = 0;
    private static final int BACKGROUND_TRANSLUCENT = 1;
    /**
     * Tab mode codes for mConfiguringTabsMode, which getActionBarHeight() also reads during a
     * configuration.
     */
    private static final int TABS_SHOWN = 0;
    private static final int TABS_HIDDEN = 1;
    /**
     * Home area codes, used both for the pending home mode and for mHomeState, the mode last
     * applied.
     */
    private static final int HOME_SIGNIN = 0;
    private static final int HOME_PROFILE = 1;
    private static final int HOME_UP = 2;
    /**
     * Alpha for the search icon drawn inside the hint, on Drawable.setAlpha's 0-255 scale;
     * addActionItemSearch() uses 0xFF, fully opaque, for its own icon.
     */
    private static final int SEARCH_TEXT_ALPHA = 119;

    //================================================================
    // INTERFACES
    //================================================================
    public interface ActionBarEventListener {
        // listeners returning a higher priority value are called
        // earlier. get priority values from genActionBarEventPriority().
        public long getActionBarEventPriority();

        // return true to consume the event for this iteration;
        // return false to allow propagation of the event to
        // listeners with lower priorities. the event is consumed
        // once a listener returns 'true'. subsequent calls of
        // 'onActionBarEvent' on remaining listeners will not be
        // made having already had a call made to one of their
        // predecessors with a higher priority.
        public boolean onActionBarEvent(int resourceId);
    }

    //================================================================
    // CONSTANTS
    //================================================================
    // priority tiers to pass to genActionBarEventPriority(). don't try
    // to use numbers between tiers: use genActionBarEventPriority() to
    // get 'official' priority value.
    public static final long MED_EVENT_PRIORITY_TIER = 5;
    public static final long MIN_EVENT_PRIORITY_TIER = 0;
    public static final long MAX_EVENT_PRIORITY_TIER = 10;
    /**
     * Counter behind genActionBarEventPriority(); every call takes its next value, whatever the
     * tier.
     */
    private static final AtomicLong sActionBarEventPriorityGen =
                                     new AtomicLong(MIN_EVENT_PRIORITY_TIER);
    // the spacing between two consecutive priority tiers
    private static final long EVENT_PRIORITY_TIER_STEP = 1000000;

    //================================================================
    // COMPARATORS
    //================================================================
    public static final class ActionBarEventListenerComparator
                              implements Comparator<ActionBarEventListener> {
        /**
         * Orders listeners for the TreeSet: higher priority first, and on equal priority by a
         * name-plus-hash string to break the tie. Example: with priorities 10,000,001 and
         * 5,000,003, the first as lhs gives -1, so it is dispatched first. A result of 0 makes the
         * TreeSet treat the two listeners as one element.
         */
        @Override
        public int compare(ActionBarEventListener lhs,
                           ActionBarEventListener rhs) {
            // The same object, or one equal by equals(), counts as the same listener, so adding it
            // again is ignored and removing it finds the stored entry.
            if(lhs == rhs || lhs.equals(rhs)) {
                return 0;
            }
            // higher-valued priorities sort before lower-valued ones
            else if(lhs.getActionBarEventPriority() <
                    rhs.getActionBarEventPriority()) {
                return 1;
            }
            else if(lhs.getActionBarEventPriority() >
                    rhs.getActionBarEventPriority()) {
                return -1;
            }
            else {
                // The tie-break string has the same form as Object.toString(): class name, '@',
                // hex hashCode. If both strings match, the result is 0 and the TreeSet keeps only
                // one of the two listeners.
                String lhsId = lhs.getClass().getName() +
                               '@' + Integer.toHexString(lhs.hashCode());
                String rhsId = rhs.getClass().getName() +
                               '@' + Integer.toHexString(rhs.hashCode());
                return lhsId.compareTo(rhsId);
            }
        }
    }

    //================================================================
    // MEMBER VARS
    //================================================================
    private static ActionBarManager sInstance = null;

    /**
     * True between beginConfiguration() and commit(); getActionBarHeight() reads it so heights
     * measured mid-configuration reflect the pending tab mode.
     */
    private boolean mConfiguring;
    /**
     * Pending values written by the with...() builders and read by commit(); MODE_UNCHANGED makes
     * commit() leave that part of the bar alone.
     */
    private int mConfiguringTabsMode;
    private int mConfiguringHomeMode;
    private int mConfiguringBackgroundMode;
    /**
     * Pending title resource id and drawer lock mode; commit() passes them to
     * withUpNavigationInternal() only when the pending home mode is HOME_UP.
     */
    private int mConfiguringTitleResId;
    private int mConfiguringDrawerLockMode;

    /**
     * Last applied home mode, background drawable, title id and drawer lock mode; each ...Internal
     * method compares against these and skips its work when nothing changed.
     */
    private int mHomeState;
    private int mBackgroundResId;
    private int mTitleResId;
    private int mDrawerLockMode;
    /**
     * Position of the last tab reported by onTabSelected; it keeps its value while tabs are
     * hidden, so withTabsInternal() can restore it.
     */
    private int mSelectedTabIndex;

    /**
     * True after onDrawerOpened() until the drawer starts moving again or closes.
     */
    private boolean mDrawerFullyExpanded;

    /**
     * Tab listeners receive every tab event in HashSet iteration order, which is unspecified.
     */
    private Set<ActionBar.TabListener> mActionBarTabListenerSet;
    /**
     * Kept in priority order by ActionBarEventListenerComparator; the set object is also the lock
     * for adding, removing, dispatching and the leak log.
     */
    private final Set<ActionBarEventListener> mActionBarEventListenerSet;

    /**
     * A weak reference does not keep the toggle or the search field alive: get() returns null once
     * either is collected, or after free() or clearMenu() replace the reference. Every reader
     * checks for that.
     */
    private WeakReference<ActionBarDrawerToggle> mDrawerToggleRef;
    private WeakReference<EditText> mSearchEditTextRef;

    /**
     * One-shot flag: animateNextCartDisplay() sets it, and the next addActionItemCart() reads and
     * clears it.
     */
    private boolean mShouldAnimateNextCartDisplay;

    //================================================================
    // INITITALIZATION
    //================================================================
    public static synchronized ActionBarManager instance() {
        // Creates the instance on the first call; the method is synchronized, so two threads
        // cannot each create one. init() is not called here.
        if(sInstance == null) {
            sInstance = new ActionBarManager();
        }
        return sInstance;
    }

    public static Long genActionBarEventPriority(long tier) {
        // Tiers outside 0..10 are rejected with an unchecked exception.
        if(tier < MIN_EVENT_PRIORITY_TIER || tier > MAX_EVENT_PRIORITY_TIER) {
            throw new RuntimeException("ActionBarManager.genActionBarEventPriority error: " +
                                       "invalid tier");
        }
        // Priority = counter value + tier * 1,000,000, and the counter then moves on by one.
        // Example: with the counter at 3, tier 5 gives 5,000,003, and the next call with any tier
        // uses 4. Within a tier, later calls get higher values, so a listener given its priority
        // later is called before an older one in the same tier.
        return sActionBarEventPriorityGen.getAndIncrement() +
                                            (EVENT_PRIORITY_TIER_STEP * tier);
    }

    private ActionBarManager() {
        // Starts with empty references, so get() returns null instead of the fields themselves
        // being null.
        mDrawerToggleRef = new WeakReference<ActionBarDrawerToggle>(null);
        mSearchEditTextRef = new WeakReference<EditText>(null);

        mActionBarTabListenerSet = new HashSet<ActionBar.TabListener>();
        // With the custom comparator, iteration runs from highest priority down.
        mActionBarEventListenerSet = new TreeSet<ActionBarEventListener>(new ActionBarEventListenerComparator());
    }

    @Override
    public void init() {
        // These pending defaults are replaced by MODE_UNCHANGED at beginConfiguration(). Until
        // then, the only thing they affect is the change checks in withTabs() and withoutTabs().
        mConfiguring = false;
        mConfiguringTabsMode = TABS_SHOWN;
        mConfiguringHomeMode = HOME_SIGNIN;
        mConfiguringBackgroundMode = BACKGROUND_TRANSLUCENT;
        mConfiguringTitleResId = MODE_UNCHANGED;
        mConfiguringDrawerLockMode = MODE_UNCHANGED;
        // The applied fields start at MODE_UNCHANGED, so the first commit of any home mode, title
        // or lock mode is never skipped as already applied.
        mHomeState = MODE_UNCHANGED;
        mTitleResId = MODE_UNCHANGED;
        mDrawerLockMode = MODE_UNCHANGED;
        // The translucent drawable is recorded as current, so a first translucent commit sets
        // nothing; only a solid one changes the drawable.
        mBackgroundResId = R.drawable.actionbar_background;
        // Tab restoration starts at the first tab.
        mSelectedTabIndex = 0;
        mDrawerFullyExpanded = false;
    }

    private static Handler getLogLeakablesHandler() {
        // The holder class is loaded, and its handler created, only when this is first called.
        return LogLeakablesHolder.logLeakablesHandler;
    }

    private static class LogLeakablesHolder {
        /**
         * Bound to the main looper, so posted runnables run on the UI thread whatever thread
         * posted them.
         */
        private static final Handler logLeakablesHandler =
                                         new Handler(Looper.getMainLooper());
    }

    private final Runnable _startLoggingLeakables = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies of this runnable before reposting keeps at most one queued,
            // even if run() is also called directly.
            final Handler handler = getLogLeakablesHandler();
            handler.removeCallbacks(this);

            // Logs only while MainActivity.instance() is non-null; once it is null, the runnable
            // is not reposted and the cycle stops.
            final MainActivity mainActivity = MainActivity.instance();
            if(mainActivity != null) {
                // Holds the listener-set lock while iterating, so adds and removes on other
                // threads wait until the dump ends.
                synchronized(mActionBarEventListenerSet) {
                    Log.e("LEAKABLES", "ActionBarManager LISTENERS START: ----------");
                    for(ActionBarEventListener listener : mActionBarEventListenerSet) {
                        Log.e("LEAKS", listener.toString() + ":::" + Integer.toString(System.identityHashCode(listener)));
                    }
                    Log.e("LEAKABLES", "ActionBarManager LISTENERS END: ------------");
                    Log.e("LEAKABLES", "ActionBarManager LISTENERS COUNT: " + mActionBarEventListenerSet.size());
                }
                // Repeats the dump every 15 seconds.
                handler.postDelayed(this, 15000);
            }
        }
    };
    public void startLoggingLeakables() {
    }

    @Override
    public void free() {
        // Drops all listeners and forgets the toggle and the search field. Mode and applied state
        // are left as they are; init() resets those.
        mActionBarEventListenerSet.clear();
        mActionBarTabListenerSet.clear();
        mDrawerToggleRef = new WeakReference<ActionBarDrawerToggle>(null);
        mSearchEditTextRef = new WeakReference<EditText>(null);
    }

    //================================================================
    // DISPATCH TO LISTENERS
    //================================================================
    private final MenuItem.OnMenuItemClickListener mMenuItemClickDispatchListener =
        new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // App.guardedAction is keyed by the item id; when it returns false, the click is
                // reported as not handled and no listener sees it.
                if(!App.guardedAction("ActionBarManager.sMenuItemClickDispatchListener:" +
                                      item.getItemId())) {
                    return false;
                }
                else {
                    // Whether any listener consumed the event becomes the handled flag returned to
                    // the menu framework.
                    return dispatchEvent(item.getItemId());
                }
            }
        };

    /**
     * The cart and alert items use custom action views, so their clicks arrive on the view rather
     * than through the menu item listener. The consumed result is dropped, since OnClickListener
     * returns nothing.
     */
    private final View.OnClickListener mCartItemOnClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(App.guardedAction("ActionBarManager.sCartItemOnClickListener")) {
                    dispatchEvent(R.id.action_cart);
                }
            }
        };

    private final View.OnClickListener mAlertItemOnClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(App.guardedAction("ActionBarManager.mAlertItemOnClickListener")) {
                    dispatchEvent(R.id.action_alert);
                }
            }
            
        };

    /**
     * Click handler for the scan icon inside the expanded search field; it sends the scan action
     * id through the same event chain.
     */
    private final View.OnClickListener mScanItemOnClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(App.guardedAction("ActionBarManager.mScanItemOnClickListener")) {
                    dispatchEvent(R.id.action_scan);
                }
            }
        };

    private boolean dispatchEvent(int resourceId) {
        // Walks listeners from highest priority down and stops at the first one that returns true;
        // with no listeners the result is false. The loop runs over an array copy, so a listener
        // can add or remove listeners, itself included, during its callback without a
        // ConcurrentModificationException. The lock is reentrant, so such calls on the same thread
        // do not block.
        boolean eventConsumed = false;
        synchronized(mActionBarEventListenerSet) {
            for(ActionBarEventListener listener : mActionBarEventListenerSet
                                                      .toArray(new ActionBarEventListener[0])) {
                if(listener.onActionBarEvent(resourceId)) {
                    eventConsumed = true;
                    break;
                }
            }
        }
        return eventConsumed;
    }

    /**
     * Arms the one-shot scale-in of the cart badge for the next addActionItemCart() call.
     */
    public void animateNextCartDisplay() {
        mShouldAnimateNextCartDisplay = true;
    }

    private boolean shouldAnimateNextCartDisplay() {
        // Reads and clears the flag in one step, so only the first cart display after arming
        // animates.
        final boolean retVal = mShouldAnimateNextCartDisplay;
        mShouldAnimateNextCartDisplay = false;
        return retVal;
    }

    //================================================================
    // UTILS
    //================================================================
    private ActionBar getActionBar() {
        final Activity activity = App.currentActivity();
        // Null when there is no current activity or it is not an AppCompatActivity. Every caller
        // checks for null.
        return activity != null && activity instanceof AppCompatActivity ?
                ((AppCompatActivity) activity).getSupportActionBar() :
                null;
    }

    private Activity getActivity() {
        return App.currentActivity();
    }

    /**
     * True only while the drawer rests fully open; the toggle callbacks below set and clear it.
     */
    public boolean isDrawerFullyExpanded() {
        return mDrawerFullyExpanded;
    }

    public void setSelectedNavigationItem(final int index) {
        // Changes the selection only in tab mode and only for an index within 0..tabCount-1.
        // Anything else is ignored without error; for example, index 3 with three tabs does
        // nothing.
        final ActionBar actionBar = getActionBar();
        if(actionBar != null &&
           actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            if(index >= 0 && index < actionBar.getTabCount()) {
                actionBar.setSelectedNavigationItem(index);
            }
        }
    }

    public int getSelectedTabIndex() {
        return mSelectedTabIndex;
    }

    /**
     * Skipped when the current activity is not an AppCompatActivity.
     */
    public void invalidateOptionsMenu() {
        final Activity activity = getActivity();
        if(activity != null && activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).supportInvalidateOptionsMenu();
        }
    }

    public void notifyTradeCountUpdated() {
        // Runs only when the bar has exactly three tabs, the count that withTabsInternal()
        // creates, and relies on the trade tab sitting at index 1.
        final Activity activity = getActivity();
        final ActionBar actionBar = getActionBar();
        if(activity != null && actionBar != null &&
           actionBar.getTabCount() == 3) {
            // The cap at 99 only decides whether a suffix is added; the suffix itself shows the
            // full total. For example, 150 trades give "TRADE  (150)" for an upper-cased base
            // title, and 0 trades give the bare title.
            final int tradeCount = Math.min(99, App.getTradesTotalCount());
            // Upper-casing with App.LOCALE gives the same result whatever the device's default
            // locale is.
            final String baseTradeTabTitle = activity.getString(R.string.trade).toUpperCase(App.LOCALE);
            String tradeTabTitle;
            if(tradeCount > 0) {
                tradeTabTitle = baseTradeTabTitle +
                                "  (" + App.getTradesTotalCount() + ")";
            }
            else {
                tradeTabTitle = baseTradeTabTitle;
            }

            final Typeface tabTitleTypeface = 
                TextViewCustomFont.getTypeface(activity, "Solido-Bold");
            if(tabTitleTypeface == null) {
                Log.e(TAG, "notifyTradeCountUpdated problem: " +
                                  "could not load custom typeface for tabs");
            }

            // LG devices running 4.1.x get the plain title without the custom font
            Spannable sbTrade = new SpannableString(tradeTabTitle);
            // One font span covers the whole title.
            sbTrade.setSpan (new SpanCustomFont(tabTitleTypeface), 0 , tradeTabTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            actionBar.getTabAt(1).setText(App.isLGDeviceRunning4_1_x() ? tradeTabTitle : sbTrade);
        }
    }

    public void notifyCreditUpdated() {
        // Only a custom view tagged "view_credit" is touched, the one the profile and sign-in home
        // modes install; other custom views are left alone.
        final ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            final View customView = actionBar.getCustomView();
            if(customView != null &&
               ((String) customView.getTag()).equals("view_credit")) {
                // Shows the formatted credit when it is known and positive; unknown, zero or
                // negative credit hides the view.
                final float userCredit = App.getUser_2().getStoreCredit();
                if(userCredit != User.STORE_CREDIT_UNKNOWN &&
                   userCredit > 0) {
                    customView.setVisibility(View.VISIBLE);
                    ((TextView) customView.findViewById(R.id.credit_value_textview)).setText(App.makeCurrencyFormattedString(userCredit));
                }
                else {
                    customView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * gets the height of the action bar, plus the tab row height when tabs are shown
     * or, while configuring, are about to be shown.
     *
     * @param includeStatusBarHeight add the height of the top status bar if it is translucent
     * @return the height in pixels, or 0 if the actionBar or activity is null
     */
    public int getActionBarHeight(boolean includeStatusBarHeight) {
        int height = 0;
        final Activity activity = getActivity();
        final ActionBar actionBar = getActionBar();
        if(activity != null && actionBar != null) {
            final TypedValue tv = new TypedValue();
            // Uses the theme's actionBarSize converted to pixels for this display, so 56dp at
            // density 2.0 becomes 112 px. If the theme lacks the attribute,
            // standard_vertical_increment is used instead.
            if(activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data,
                                                                activity.getResources().getDisplayMetrics());
            }
            else {
                height = activity.getResources().getDimensionPixelSize(R.dimen.standard_vertical_increment);
            }
            // Adds one tab row when the bar is in tab mode or tabs are pending. The inner test
            // drops the row when a configuration in progress has tabs pending hidden, so the
            // pending choice wins over what is on screen. Example: tabs on screen with
            // withoutTabs() pending gives the bare bar height.
            if((actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) ||
               (mConfiguring && mConfiguringTabsMode == TABS_SHOWN)) {
                if(!mConfiguring || mConfiguringTabsMode != TABS_HIDDEN) {
                    height += activity.getResources().getDimensionPixelSize(R.dimen.standard_vertical_increment);
                }
            }

            if(includeStatusBarHeight) {
                height += App.getStatusHeightIfTranslucent();
            }

        }
        return height;
    }

    //================================================================
    // SEARCH EDITTEXT
    //================================================================
    public boolean searchHasFocus() {
        // False when no search field is registered.
        final EditText et = mSearchEditTextRef.get();
        return et != null ? et.hasFocus() : false;
    }

    public String getSearchText() {
        final EditText et = mSearchEditTextRef.get();
        // Returns the trimmed text, so "  foo " gives "foo" and all-space text gives an empty
        // string. Null means no search field is registered.
        return et != null ? et.getText().toString().trim() : null;
    }

    public void setSearchOnEditorActionListener(TextView.OnEditorActionListener listener) {
        // A null listener or a missing search field makes this a silent no-op.
        if(listener != null) {
            final EditText et = mSearchEditTextRef.get();
            if(et != null) {
                et.setOnEditorActionListener(listener);
            }
        }
    }

    /**
     * Watchers attach only to the current EditText. After clearMenu() or a new expanded search
     * item, a different field exists and watchers must be added again.
     */
    public void addSearchTextWatcher(TextWatcher textWatcher) {
        if(textWatcher != null) {
            final EditText et = mSearchEditTextRef.get();
            if(et != null) {
                et.addTextChangedListener(textWatcher);
            }
        }
    }

    /**
     * Removes only from the current field; a watcher added to an earlier field stays on that
     * field.
     */
    public void removeSearchTextWatcher(TextWatcher textWatcher) {
        if(textWatcher != null) {
            final EditText et = mSearchEditTextRef.get();
            if(et != null) {
                et.removeTextChangedListener(textWatcher);
            }
        }
    }

    /**
     * Does nothing when no search field is registered.
     */
    public void requestFocusForSearchEditText() {
        final EditText et = mSearchEditTextRef.get();
        if(et != null) {
            et.requestFocus();
        }
    }

    //================================================================
    // ACTION BAR
    //================================================================
    public ActionBarManager showActionBar() {
        // Returns null instead of this when there is no action bar, so chained calls on the result
        // need a null check. show() is called only when the bar is hidden.
        ActionBarManager resultMgr = this;
        final ActionBar actionBar = getActionBar();
        if(actionBar == null) {
            Log.e(TAG, "showActionBar failed: actionBar is null");
            resultMgr = null;
        }
        else {
            if(!actionBar.isShowing()) {
                actionBar.show();
            }
        }
        return resultMgr;
    }

    /**
     * Same contract as showActionBar(), but without the log line.
     */
    public ActionBarManager hideActionBar() {
        ActionBarManager resultMgr = this;
        final ActionBar actionBar = getActionBar();
        if(actionBar == null) {
            resultMgr = null;
        }
        else {
            if(actionBar.isShowing()) {
                actionBar.hide();
            }
        }
        return resultMgr;
    }

    //================================================================
    // DRAWER TOGGLING
    //================================================================
    private class InternalActionBarDrawerToggle extends ActionBarDrawerToggle {
        /**
         * Passes the drawer icon and both content-description strings straight to the support
         * toggle.
         */
        public InternalActionBarDrawerToggle(Activity activity,
                                             DrawerLayout drawerLayout,
                                             int drawerImageRes,
                                             int openDrawerContentDescRes,
                                             int closeDrawerContentDescRes) {
            super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes,
                  closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // After closing, this clears the expanded flag, stops DrawerFragment's orientation
            // listening, recomputes its height, then repads the drawer container and scrolls it to
            // the top.
            super.onDrawerClosed(drawerView);
            mDrawerFullyExpanded = false;
            DrawerFragment.setListeningForOrientation(false);
            DrawerFragment.updateHeight();

            final Activity activity = getActivity();
            if(activity != null) {
                updateDrawerTopPadding();

                // scroll the drawer back to the top
                View drawerScrollView = activity.findViewById(R.id.container_drawer);
                if(drawerScrollView != null) {
                    drawerScrollView.scrollTo(0, 0);
                }
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // The expanded flag is set before the analytics event and the tutorial, so
            // isDrawerFullyExpanded() already returns true while they run.
            super.onDrawerOpened(drawerView);
            mDrawerFullyExpanded = true;
            // Each open sends a menu-opened analytics event carrying the user's card number and
            // email address.
            new AnalyticsEventMenuOpened(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress()).send();
            DrawerFragment.setListeningForOrientation(true);
            updateDrawerTopPadding();

            // the dash tutorial is only shown to signed-in users
            if(App.getUser_2().getType() != User.Type.GUEST) {
                TutorialDashDialogFragment.showNewInstanceIfNeverViewed(MainActivity.instance());
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            // Any dragging or settling state clears the flag; the idle report leaves it alone. An
            // open reports settling (false), then onDrawerOpened (true), then idle (stays true),
            // so the flag ends true only when the drawer rests open.
            if(newState != DrawerLayout.STATE_IDLE) {
                mDrawerFullyExpanded = false;
            }
            // Refreshing the padding on every state change keeps the drawer top in step with the
            // current bar height at each transition.
            updateDrawerTopPadding();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            // The drawer padding is refreshed only when the toggle handled the item, the home
            // click; other items pass through with false.
            final boolean drawerToggleHandledEvent = super.onOptionsItemSelected(item);
            if(drawerToggleHandledEvent) {
                updateDrawerTopPadding();
            }
            return drawerToggleHandledEvent;
        }
    } // InternalActionBarDrawerToggle

    /**
     * Sets the drawer container's top padding to the full bar height, status bar included, so its
     * content starts below the bar. With no action bar the height is 0 and so is the padding.
     * setPadding is skipped when the value already matches.
     */
    public void updateDrawerTopPadding() {
        final Activity activity = getActivity();
        if(activity != null) {
            final DrawerLayout layout =
                (DrawerLayout) activity.findViewById(R.id.drawer_layout);

            final View drawerFragmentRoot =
                 activity.findViewById(R.id.container_drawer);

            final int actionBarHeight = getActionBarHeight(true);

            if(layout != null && drawerFragmentRoot != null) {
                if(drawerFragmentRoot.getPaddingTop() != actionBarHeight) {
                    drawerFragmentRoot.setPadding(drawerFragmentRoot.getPaddingLeft(),
                                                  actionBarHeight,
                                                  drawerFragmentRoot.getPaddingRight(),
                                                  drawerFragmentRoot.getPaddingBottom());
                }
            }
        }
    }

    public ActionBarDrawerToggle makeDrawerToggle() {
        // Builds a toggle for the current activity's drawer_layout and makes it the drawer's
        // listener, so the callbacks above fire; setDrawerListener replaces any earlier listener.
        // Only a weak reference is kept here. If nothing else holds the toggle and it is
        // collected, the open, close, lock and home-mode methods skip their drawer steps. Returns
        // null when there is no current activity.
        ActionBarDrawerToggle drawerToggle = null;
        final Activity activity = getActivity();
        if(activity != null) {
            final DrawerLayout layout =
                (DrawerLayout) activity.findViewById(R.id.drawer_layout);

            drawerToggle =
                new InternalActionBarDrawerToggle(activity,
                                                  layout,
                                                  R.drawable.ic_drawer,
                                                  R.string.app_name,
                                                  R.string.app_name);
            layout.setDrawerListener(drawerToggle);
            mDrawerToggleRef = new WeakReference<ActionBarDrawerToggle>(drawerToggle);
        }
        return drawerToggle;
    }

    public void closeDrawer() {
        final Activity activity = getActivity();
        if(activity != null) {
            final DrawerLayout layout =
                (DrawerLayout) activity.findViewById(R.id.drawer_layout);

            final ActionBarDrawerToggle toggle =
                mDrawerToggleRef.get();

            // Needs both the layout and a live toggle; syncState() afterwards brings the indicator
            // in line with the drawer.
            if(layout != null && toggle != null) {
                layout.closeDrawers();
                toggle.syncState();
            }
        }
    }

    public void openDrawer() {
        final Activity activity = getActivity();
        if(activity != null) {
            final DrawerLayout layout =
                (DrawerLayout) activity.findViewById(R.id.drawer_layout);

            final ActionBarDrawerToggle toggle =
                mDrawerToggleRef.get();

            if(layout != null && toggle != null) {
                // Opens the drawer on the start edge, the left one in left-to-right layouts.
                layout.openDrawer(Gravity.START);
                toggle.syncState();
            }
        }
    }

    public void lockDrawer() {
        final Activity activity = getActivity();
        if(activity != null) {
            final DrawerLayout layout =
                (DrawerLayout) activity.findViewById(R.id.drawer_layout);

            final ActionBarDrawerToggle toggle =
                mDrawerToggleRef.get();

            if(layout != null && toggle != null) {
                // Recording the lock mode lets a later withUpNavigationInternal() with a different
                // drawerMode see a change and reapply. Turning the indicator off stops the home
                // button from showing the drawer icon.
                mDrawerLockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
                layout.setDrawerLockMode(mDrawerLockMode);
                toggle.setDrawerIndicatorEnabled(false);
                toggle.syncState();
            }
        }
    }

    //================================================================
    // DISPATCHING
    //================================================================
    public boolean dispatchHomeClickedEvent() {
        // Home presses reach listeners under android.R.id.home, the id the platform gives the home
        // item.
        return dispatchEvent(android.R.id.home);
    }

    /**
     * Sign-out, sign-in and search go through the same chain as menu taps, so a listener cannot
     * tell a programmatic dispatch from a tap.
     */
    public boolean dispatchSignoutEvent() {
        return dispatchEvent(R.id.action_signout);
    }

    public boolean dispatchSigninEvent() {
        return dispatchEvent(R.id.action_signin);
    }

    public boolean dispatchSearchEvent() {
        return dispatchEvent(R.id.action_search);
    }

    //================================================================
    // OBSERVERS
    //================================================================
    public void addActionBarTabListener(ActionBar.TabListener listener) {
        // Null is rejected with an unchecked exception; adding a listener that is already present
        // has no effect.
        if(listener == null) {
            throw new RuntimeException("ActionBarManager.addActionBarTabListener error: " +
                                       "cannot accept null listener");
        }
        synchronized(mActionBarTabListenerSet) {
            mActionBarTabListenerSet.add(listener);
        }
    }

    public void removeActionBarTabListener(ActionBar.TabListener listener) {
        if(listener == null) {
            throw new RuntimeException("ActionBarManager.removeActionBarTabListener error: " +
                                       "cannot accept null listener");
        }
        synchronized(mActionBarTabListenerSet) {
            // Removing a listener that is not present does nothing.
            mActionBarTabListenerSet.remove(listener);
        }
    }

    public void addActionBarEventListener(ActionBarEventListener listener) {
        if(listener == null) {
            throw new RuntimeException("ActionBarManager.addActionBarEventListener error: " +
                                       "cannot accept null listener");
        }
        // TreeSet.add places the listener by its priority, so getActionBarEventPriority() must
        // return the same value while the listener is registered. A changed value can make
        // remove() fail to find it.
        synchronized(mActionBarEventListenerSet) {
            mActionBarEventListenerSet.add(listener);
        }
    }

    public void removeActionBarEventListener(ActionBarEventListener listener) {
        if(listener == null) {
            throw new RuntimeException("ActionBarManager.removeActionBarEventListener error: " +
                                       "cannot accept null listener");
        }
        synchronized(mActionBarEventListenerSet) {
            // Removal searches by the comparator, not by identity alone.
            mActionBarEventListenerSet.remove(listener);
        }
    }

    //================================================================
    // MENU FACTORY AND SETUP
    //================================================================
    public ActionBarManager clearMenu(Menu menu) {
        // The search field goes with the menu, so later search calls do nothing until a new
        // expanded search item is added.
        menu.clear();
        mSearchEditTextRef = new WeakReference<EditText>(null);
        return this;
    }
    
    public ActionBarManager addActionItemSearchExpanded(Menu menu, MenuInflater menuInflater) {
        // Default overload: standard hint, scan button shown, entry animation on.
        return addActionItemSearchExpanded(menu, menuInflater, null, true, true);
    }

    public ActionBarManager addActionItemSearchExpanded(Menu menu, MenuInflater menuInflater,
                                                        String customHintText, boolean withScanButton, boolean shouldAnimateBuildUp) {
        ActionBarManager retMgr = this;
        final Activity activity = getActivity();
        // Without a current activity, nothing is added and null is returned instead of this.
        if(activity == null) {
            retMgr = null;
        }
        else {
            // R.menu.search_expanded must contain action_search with an action view that holds the
            // scan image and the edit text; the lookups below rely on those views.
            menuInflater.inflate(R.menu.search_expanded, menu);

            // this root actionview references the snippet layout
            final View rootActionView =
                menu.findItem(R.id.action_search).getActionView();

            final View scanImageView = rootActionView.findViewById(R.id.actionlayout_search_scanimageview);
            final EditText editText =
                (EditText) rootActionView.findViewById(R.id.actionlayout_search_edittext);

            if(withScanButton) {
                // Modify the margin of the edittext to make room for
                // the scanImageView.
                ((ViewGroup.MarginLayoutParams) editText.getLayoutParams()).rightMargin = 0;
                scanImageView.setVisibility(View.VISIBLE);
                scanImageView.setOnClickListener(mScanItemOnClickListener);
            }
            else {
                // Without the scan button, a 16dp right margin, converted by App.dpToPx, takes its
                // place.
                final int SCAN_TO_SEARCH_MARGIN_DP = 16;
                ((ViewGroup.MarginLayoutParams) editText.getLayoutParams()).rightMargin = App.dpToPx(SCAN_TO_SEARCH_MARGIN_DP);
                scanImageView.setVisibility(View.GONE);
            }

            if(shouldAnimateBuildUp) {
                final long MENU_SCROLL_MILLIS = 300;
                final int MENU_SCROLL_FRACTION_DIVISOR = 6;
                float actionBarContentMenuWidth = App.getActivityContentWidth();
                // The field slides in from one sixth of the content width. For example, 1080 px of
                // content gives a 180 px start offset, animated to 0 over 300 ms.
                float fadeStartX = actionBarContentMenuWidth / (float) MENU_SCROLL_FRACTION_DIVISOR;
                AnimUtil.translateAndFadeIn(rootActionView,
                                            fadeStartX,
                                            0,
                                            MENU_SCROLL_MILLIS,
                                            null,
                                            -3,
                                            true);
                if(withScanButton) {
                    // The scan icon fades in alongside the field only when it is shown.
                    AnimUtil.fadeIn(scanImageView, null, MENU_SCROLL_MILLIS, null, true);
                }
            }
            // The hint starts with three spaces. The ImageSpan below replaces index 1, the middle
            // space, with the search icon, leaving one space on each side before the hint text.
            final SpannableStringBuilder actionbarTitle = new SpannableStringBuilder("   ");
            actionbarTitle.append(customHintText != null ?
                                  customHintText :
                                  activity.getResources().getString(R.string.search_gamestop));
            Drawable searchIcon = activity.getResources().getDrawable(R.drawable.icon_search_light);
            // The icon is sized to 1.4 times the field's text size, so 40 px text gives a 56 px
            // square. The cast truncates, so 41 px text gives 57.
            int textSize = (int) (editText.getTextSize() * 1.4f);
            searchIcon.setBounds(0, 0, textSize, textSize);
            searchIcon.setAlpha(SEARCH_TEXT_ALPHA);
            actionbarTitle.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            editText.setHintTextColor(activity.getResources().getColor(R.color.WhiteSemiTrans));
            editText.setHint(actionbarTitle);

            // The field is registered only after it is fully set up; from here on the search
            // helpers act on this field.
            mSearchEditTextRef = new WeakReference<EditText>(editText);
        }
        return retMgr;
    }

    public ActionBarManager addActionItemSearch(Menu menu, MenuInflater menuInflater) {
        ActionBarManager retMgr = this;
        final Activity activity = getActivity();
        // Without a current activity, nothing is added and null is returned. Otherwise the search
        // item's tap goes to the listener chain under action_search.
        if(activity == null) {
            retMgr = null;
        }
        else {
            Drawable searchIcon = activity.getResources().getDrawable(R.drawable.icon_search_light);
            searchIcon.setAlpha(0xFF);
            menuInflater.inflate(R.menu.search, menu);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        }
        return retMgr;
    }

    /**
     * Each add...Item method inflates one menu resource into the given menu and routes that item's
     * tap through mMenuItemClickDispatchListener, so listeners receive it under the item's id.
     * Each returns this for chaining and relies on the item being present in its resource.
     */
    public ActionBarManager addActionItemProfile(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.profile, menu);
        MenuItem profileItem = menu.findItem(R.id.action_profile);
        profileItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addActionItemAdd(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.add, menu);
        MenuItem addItem = menu.findItem(R.id.action_add);
        addItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addActionItemSettings(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.settings, menu);
        MenuItem addItem = menu.findItem(R.id.action_settings);
        addItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addActionItemShare(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.share, menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        shareItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addActionItemEdit(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.edit, menu);
        MenuItem editItem = menu.findItem(R.id.action_edit);
        editItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addActionItemDone(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.done, menu);
        MenuItem doneItem = menu.findItem(R.id.action_done);
        doneItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addActionItemRefresh(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.refresh, menu);
        MenuItem doneItem = menu.findItem(R.id.action_refresh);
        doneItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addActionItemStores(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.stores, menu);
        MenuItem doneItem = menu.findItem(R.id.action_stores);
        doneItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addActionItemCart(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.cart, menu);
        final MenuItem cartItem = menu.findItem(R.id.action_cart);
        // The badge shows the cart total capped at 99, so 150 shows "99"; zero or less hides it.
        // Visibility is set only when it actually changes.
        final View cartItemView = cartItem.getActionView();
        cartItemView.setOnClickListener(mCartItemOnClickListener);

        final TextView textView = (TextView)
                                  cartItemView.findViewById(R.id.actionlayout_cart_textview);

        final int cartCount = Math.min(App.getUser_2().getCartTotalQuantity(), 99);
        if(cartCount > 0) {
            if(textView.getVisibility() != View.VISIBLE) {
                textView.setVisibility(View.VISIBLE);
            }
            textView.setText(String.valueOf(cartCount));
        }
        else {
            if(textView.getVisibility() != View.GONE) {
                textView.setVisibility(View.GONE);
            }
        }

        // Consumes the one-shot flag: the badge scales in from a quarter of its size over 500 ms
        // with an overshoot, once per animateNextCartDisplay().
        if(shouldAnimateNextCartDisplay()) {
            final float INIT_SCALE = 0.25f;
            final long ANIM_TIME = 500;
            AnimUtil.scaleAndFadeIn(textView,
                                    INIT_SCALE,
                                    ANIM_TIME,
                                    null,
                                    AnimUtil.getOvershootInterp(),
                                    true);
        }

        return this;
    }

    public ActionBarManager addActionItemAlert(final Menu menu, final MenuInflater menuInflater, 
                                               final int alertCount) {
        menuInflater.inflate(R.menu.alert, menu);
        MenuItem alertItem = menu.findItem(R.id.action_alert);
        View alertItemView = alertItem.getActionView();
        alertItemView.setOnClickListener(mAlertItemOnClickListener);

        TextView textView = (TextView) alertItemView.findViewById(R.id.actionlayout_alert_textview);

        // Uses the passed-in count rather than user state, capped at 99; zero or negative counts
        // hide the badge.
        int notificationCount = Math.min(alertCount, 99);
        if(notificationCount > 0) {
            if(textView.getVisibility() != View.VISIBLE) {
                textView.setVisibility(View.VISIBLE);
            }
            textView.setText(String.valueOf(notificationCount));
        }
        else {
            if(textView.getVisibility() != View.GONE) {
                textView.setVisibility(View.GONE);
            }
        }
        return this;
    }

    /**
     * Overflow items follow the same inflate-and-route pattern as the action items above.
     */
    public ActionBarManager addOverflowItemSignin(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.signin, menu);
        MenuItem signinItem = menu.findItem(R.id.action_signin);
        signinItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addOverflowItemSignout(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.signout, menu);
        MenuItem signoutItem = menu.findItem(R.id.action_signout);
        signoutItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addOverflowItemActivateCard(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.activatecard, menu);
        MenuItem activatecardItem = menu.findItem(R.id.action_activatecard);
        activatecardItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addOverflowItemNotifications(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.notifications, menu);
        MenuItem notificationsItem = menu.findItem(R.id.action_notifications);
        notificationsItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addOverflowItemTransactions(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.transactions, menu);
        MenuItem transactionsItem = menu.findItem(R.id.action_transactions);
        transactionsItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    public ActionBarManager addOverflowItemPreorders(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.preorders, menu);
        MenuItem transactionsItem = menu.findItem(R.id.action_preorders);
        transactionsItem.setOnMenuItemClickListener(mMenuItemClickDispatchListener);
        return this;
    }

    //================================================================
    // ACTION BAR CONFIGURATION
    //================================================================
    public ActionBarManager beginConfiguration() {
        // Starts a configuration: every pending field becomes MODE_UNCHANGED, so commit() applies
        // only what the following with...() calls set. A second call before commit() logs, returns
        // null and leaves the first configuration's pending values as they are.
        ActionBarManager configuringMgr = this;
        if(mConfiguring) {
            Log.e(TAG, "beginConfiguration failed: already configuring");
            configuringMgr = null;
        }
        else {
            mConfiguring = true;
            mConfiguringTabsMode = MODE_UNCHANGED;
            mConfiguringHomeMode = MODE_UNCHANGED;
            mConfiguringBackgroundMode = MODE_UNCHANGED;
            mConfiguringTitleResId = MODE_UNCHANGED;
            mConfiguringDrawerLockMode = MODE_UNCHANGED;
        }
        return configuringMgr;
    }

    public void commit() {
        // Outside a configuration, commit() does nothing.
        if(mConfiguring)
        {
            // The flag is cleared before applying, so getActionBarHeight() measures the real bar,
            // not the pending tab mode, during the steps below.
            mConfiguring = false;

            // Parts are applied in a fixed order: tabs, background, then home area. A
            // MODE_UNCHANGED field matches no case, and that part is left as it is.
            switch(mConfiguringTabsMode) {
                case TABS_SHOWN: {
                    withTabsInternal();
                    break;
                }
                case TABS_HIDDEN: {
                    withoutTabsInternal();
                    break;
                }
            }

            switch(mConfiguringBackgroundMode) {
                case BACKGROUND_SOLID: {
                    withSolidBackgroundInternal();
                    break;
                }
                case BACKGROUND_TRANSLUCENT: {
                    withTranslucentBackgroundInternal();
                    break;
                }
            }

            switch(mConfiguringHomeMode) {
                case HOME_SIGNIN: {
                    withSignInButtonInternal();
                    break;
                }
                case HOME_PROFILE: {
                    withProfileIconInternal();
                    break;
                }
                case HOME_UP: {
                    // The pending title and lock mode are used only on this up-navigation path.
                    withUpNavigationInternal(mConfiguringTitleResId, mConfiguringDrawerLockMode);
                    break;
                }
            }
            // The cast throws if the current activity is null or not an AppCompatActivity. Both
            // cases are swallowed, so commit() never throws from this step.
            try {
                ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
            } catch (Exception e) {}
        }
    }

    public ActionBarManager withPaddedView(View textView) {
        // Default overload: the status bar height is included.
        return withPaddedView(textView, true);
    }

    /**
     * shows the action bar and sets the top padding of the given view to the
     * action bar height.
     *
     * @param textView the view to pad; ignored if null
     * @param includeStatusBarHeight  add the height of the top status bar if it is translucent
     * @return this manager
     */
    public ActionBarManager withPaddedView(View textView, boolean includeStatusBarHeight) {
        showActionBar();

        // The height is read before the view is padded; a null view only skips the padding, and
        // the bar is still shown.
        int actionBarHeight = getActionBarHeight(includeStatusBarHeight);

        if(textView != null) {
            textView.setPadding(textView.getPaddingLeft(),
                                actionBarHeight,
                                textView.getPaddingRight(),
                                textView.getPaddingBottom());
        }

        return this;
    }

    /**
     * The builders only record a pending value; nothing changes on screen until commit().
     */
    public ActionBarManager withSolidBackground() {
        mConfiguringBackgroundMode = BACKGROUND_SOLID;
        return this;
    }

    public void withSolidBackgroundInternal() {
        final Activity activity = getActivity();
        final ActionBar actionBar = getActionBar();
        if(actionBar == null || activity == null) {
            Log.e(TAG, "withSolidBackgroundInternal failed: actionBar or activity are null");
        }
        else {
            showActionBar();
            // The drawable is set only when the recorded background differs, so repeated commits
            // do not reload it.
            if(mBackgroundResId != R.drawable.actionbar_background_solid) {
                mBackgroundResId = R.drawable.actionbar_background_solid;
                actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.actionbar_background_solid));
            }
        }
    }

    public ActionBarManager withTranslucentBackground() {
        mConfiguringBackgroundMode = BACKGROUND_TRANSLUCENT;
        return this;
    }

    public void withTranslucentBackgroundInternal() {
        final Activity activity = getActivity();
        final ActionBar actionBar = getActionBar();
        if(actionBar == null) {
            Log.e(TAG, "withTranslucentBackgroundInternal failed: actionBar or activity are null");
        }
        else {
            showActionBar();
            // Same change check as the solid variant, against the translucent drawable.
            if(mBackgroundResId != R.drawable.actionbar_background) {
                mBackgroundResId = R.drawable.actionbar_background;
                actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.actionbar_background));
            }
        }
    }

    public ActionBarManager withTabs() {
        // DrawerFragment.updateHeight() runs only when the pending tab mode actually changes, and
        // before the new value is stored.
        if(mConfiguringTabsMode != TABS_SHOWN) {
            DrawerFragment.updateHeight();
        }
        mConfiguringTabsMode = TABS_SHOWN;
        return this;
    }

    public void withTabsInternal() {
        final Activity activity = getActivity();
        final ActionBar actionBar = getActionBar();
        if(activity == null || actionBar == null) {
            Log.e(TAG, "withTabsInternal failed: actionBar or activity are null");
        }
        else {
            showActionBar();
            // Everything below runs only on a switch into tab mode; when tabs are already shown,
            // only showActionBar() has an effect.
            if(actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

                // Tabs are built once, when the bar has none, and later switches reuse them. The
                // order Home, Trade, Shop puts the trade tab at index 1, which
                // notifyTradeCountUpdated() relies on.
                if(actionBar.getTabCount() == 0) {
                    final String baseHomeTabTitle = activity.getString(R.string.home).toUpperCase(App.LOCALE);
                    String homeTabTitle = baseHomeTabTitle;
                    final String baseShopTabTitle = activity.getString(R.string.shop).toUpperCase(App.LOCALE);
                    String shopTabTitle = baseShopTabTitle;
                    // Same trade title rule as notifyTradeCountUpdated(): the count suffix appears
                    // only when the count is positive.
                    final int tradeCount = Math.min(99, App.getTradesTotalCount());
                    final String baseTradeTabTitle = activity.getString(R.string.trade).toUpperCase(App.LOCALE);
                    String tradeTabTitle;
                    if(tradeCount > 0) {
                        tradeTabTitle = baseTradeTabTitle +
                                        "  (" + App.getTradesTotalCount() + ")";
                    }
                    else {
                        tradeTabTitle = baseTradeTabTitle;
                    }

                    final Typeface tabTitleTypeface = TextViewCustomFont.getTypeface(activity, "Solido-Bold");
                    if(tabTitleTypeface == null) {
                        Log.e(TAG, "withTabs problem: could not load custom typeface for tabs");
                    }

                    // LG devices running 4.1.x get the plain titles without the custom font
                    Spannable sbHome = new SpannableString(homeTabTitle);
                    sbHome.setSpan (new SpanCustomFont(tabTitleTypeface), 0 , homeTabTitle.length(),   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Spannable sbTrade = new SpannableString(tradeTabTitle);
                    sbTrade.setSpan (new SpanCustomFont(tabTitleTypeface), 0 , tradeTabTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Spannable sbShop = new SpannableString(shopTabTitle);
                    sbShop.setSpan (new SpanCustomFont(tabTitleTypeface), 0 , shopTabTitle.length(),   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Each tab uses mActionBarTabListener, which fans events out to the registered
                    // tab listeners; the tag string identifies the tab.
                    ActionBar.Tab tab = actionBar.newTab()
                        .setText(App.isLGDeviceRunning4_1_x() ? homeTabTitle : sbHome)
                        .setIcon(R.drawable.icon_home)
                        .setTabListener(mActionBarTabListener)
                        .setTag("HomeFragment");
                    actionBar.addTab(tab);

                    tab = actionBar.newTab()
                        .setText(App.isLGDeviceRunning4_1_x() ? tradeTabTitle : sbTrade)
                        .setIcon(R.drawable.icon_trade)
                        .setTabListener(mActionBarTabListener)
                        .setTag("TradeFragment");
                    actionBar.addTab(tab);

                    tab = actionBar.newTab()
                        .setText(App.isLGDeviceRunning4_1_x() ? shopTabTitle : sbShop)
                        .setIcon(R.drawable.icon_shop)
                        .setTabListener(mActionBarTabListener)
                        .setTag("ShopFragment");
                    actionBar.addTab(tab);
                }

                // Restores the last selected tab; setSelectedNavigationItem checks the index
                // against the tab count.
                setSelectedNavigationItem(mSelectedTabIndex);
            }
        }
    }

    public ActionBarManager withoutTabs() {
        if(mConfiguringTabsMode != TABS_HIDDEN) {
            // Same change check as withTabs(), for the hidden mode.
            DrawerFragment.updateHeight();
        }
        mConfiguringTabsMode = TABS_HIDDEN;
        return this;
    }

    public void withoutTabsInternal() {
        final ActionBar actionBar = getActionBar();
        if(actionBar == null) {
            Log.e(TAG, "withoutTabsInternal failed: actionBar is null");
        }
        else {
            showActionBar();
            // Standard mode hides the tabs without removing them, so withTabsInternal() finds a
            // nonzero tab count later and skips rebuilding.
            if(actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        }
    }

    public ActionBarManager withProfileIcon() {
        // Guests get the sign-in home mode instead, so commit() calls withSignInButtonInternal().
        if(App.getUser_2().getType() == User.Type.GUEST) {
            mConfiguringHomeMode = HOME_SIGNIN;
        }
        else {
            mConfiguringHomeMode = HOME_PROFILE;
        }
        return this;
    }

    public void withProfileIconInternal() {
        final Activity activity = getActivity();
        final ActionBar actionBar = getActionBar();
        if(activity == null || actionBar == null) {
            Log.e(TAG, "withProfileIconInternal failed: actionBar or activity are null");
        }
        else {
            showActionBar();
            // Skipped entirely when the profile mode is already applied, so a repeated commit does
            // not refresh credit or avatar; notifyCreditUpdated() refreshes the credit.
            if(mHomeState != HOME_PROFILE) {
                mHomeState = HOME_PROFILE;
                // setDisplayOptions(options, mask) changes only the masked bits. Home, home-as-up
                // and custom view are turned on; logo and title are in the mask but not in the
                // options, so they are turned off.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME |
                                            ActionBar.DISPLAY_HOME_AS_UP |
                                            ActionBar.DISPLAY_SHOW_CUSTOM,
                                            ActionBar.DISPLAY_USE_LOGO |
                                            ActionBar.DISPLAY_SHOW_HOME |
                                            ActionBar.DISPLAY_SHOW_TITLE |
                                            ActionBar.DISPLAY_HOME_AS_UP |
                                            ActionBar.DISPLAY_SHOW_CUSTOM);

                View customView = actionBar.getCustomView();
                // Reuses a credit view already installed, recognized by its "view_credit" tag;
                // otherwise it inflates a new one and installs it.
                if(customView == null ||
                   !((String) customView.getTag()).equals("view_credit"))
                {
                    customView = activity.getLayoutInflater().inflate(R.layout.view_credit, null);
                    customView.setTag("view_credit");
                    actionBar.setCustomView(customView);
                }
                if(customView.getVisibility() != View.VISIBLE) {
                    customView.setVisibility(View.VISIBLE);
                }
                // Same visibility rule as notifyCreditUpdated(): the view is shown only for known,
                // positive credit.
                final float userCredit = App.getUser_2().getStoreCredit();
                if(userCredit != User.STORE_CREDIT_UNKNOWN &&
                   userCredit > 0) {
                    customView.setVisibility(View.VISIBLE);
                    ((TextView) customView.findViewById(R.id.credit_value_textview)).setText(App.makeCurrencyFormattedString(userCredit));
                }
                else {
                    customView.setVisibility(View.GONE);
                }

                // The home icon shows the user's avatar resource.
                actionBar.setIcon(App.getUser_2().getProfile().getAvatarResId());

                final DrawerLayout layout =
                    (DrawerLayout) activity.findViewById(R.id.drawer_layout);

                final ActionBarDrawerToggle toggle =
                    mDrawerToggleRef.get();

                // Unlocks the drawer and shows the drawer indicator, undoing lockDrawer() and up
                // navigation; this needs a live toggle.
                if(layout != null && toggle != null) {
                    layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    toggle.setDrawerIndicatorEnabled(true);
                    toggle.syncState();
                }
            }
        }
    }

    /**
     * Same steps as withProfileIconInternal(), except the home icon is R.drawable.gs_icon instead
     * of the avatar.
     */
    private void withSignInButtonInternal() {
        final Activity activity = getActivity();
        final ActionBar actionBar = getActionBar();
        if(activity == null || actionBar == null) {
            Log.e(TAG, "withProfileIconInternal failed: actionBar or activity are null");
        }
        else {
            showActionBar();
            if(mHomeState != HOME_SIGNIN) {
                mHomeState = HOME_SIGNIN;
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME |
                                            ActionBar.DISPLAY_HOME_AS_UP |
                                            ActionBar.DISPLAY_SHOW_CUSTOM,
                                            ActionBar.DISPLAY_USE_LOGO |
                                            ActionBar.DISPLAY_SHOW_HOME |
                                            ActionBar.DISPLAY_SHOW_TITLE |
                                            ActionBar.DISPLAY_HOME_AS_UP |
                                            ActionBar.DISPLAY_SHOW_CUSTOM);
                View customView = actionBar.getCustomView();
                if(customView == null ||
                   !((String) customView.getTag()).equals("view_credit"))
                {
                    customView = activity.getLayoutInflater().inflate(R.layout.view_credit, null);
                    customView.setTag("view_credit");
                    actionBar.setCustomView(customView);
                }
                if(customView.getVisibility() != View.VISIBLE) {
                    customView.setVisibility(View.VISIBLE);
                }

                final float userCredit = App.getUser_2().getStoreCredit();
                if(userCredit != User.STORE_CREDIT_UNKNOWN &&
                   userCredit > 0) {
                    customView.setVisibility(View.VISIBLE);
                    ((TextView) customView.findViewById(R.id.credit_value_textview)).setText(App.makeCurrencyFormattedString(userCredit));
                }
                else {
                    customView.setVisibility(View.GONE);
                }

                actionBar.setIcon(R.drawable.gs_icon);

                final DrawerLayout layout =
                    (DrawerLayout) activity.findViewById(R.id.drawer_layout);

                final ActionBarDrawerToggle toggle =
                    mDrawerToggleRef.get();

                if(layout != null && toggle != null) {
                    layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    toggle.setDrawerIndicatorEnabled(true);
                    toggle.syncState();
                }
            }
        }
    }

    /**
     * No title (id 0 leaves the title empty) and an unlocked drawer.
     */
    public ActionBarManager withUpNavigation() {
        mConfiguringHomeMode = HOME_UP;
        mConfiguringDrawerLockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
        mConfiguringTitleResId = 0;
        return this;
    }

    /**
     * The given title and an unlocked drawer.
     */
    public ActionBarManager withUpNavigation(int titleResId) {
        mConfiguringHomeMode = HOME_UP;
        mConfiguringDrawerLockMode = DrawerLayout.LOCK_MODE_UNLOCKED;
        mConfiguringTitleResId = titleResId;
        return this;
    }

    /**
     * drawerMode is a DrawerLayout lock mode and is applied exactly as given.
     */
    public ActionBarManager withUpNavigation(int titleResId, int drawerMode) {
        mConfiguringHomeMode = HOME_UP;
        mConfiguringDrawerLockMode = drawerMode;
        mConfiguringTitleResId = titleResId;
        return this;
    }

    public void withUpNavigationInternal(int titleResId, int drawerMode) {
        final Activity activity = getActivity();
        final ActionBar actionBar = getActionBar();
        if(activity == null || actionBar == null) {
            Log.e(TAG, "withUpNavigationInternal failed: actionBar or activity are null");
        }
        else {
            showActionBar();
            // Reapplies when any of home mode, title or lock mode differs from what was last
            // applied, such as moving between two up-navigation screens with different titles.
            if(mHomeState != HOME_UP ||
               mTitleResId != titleResId ||
               mDrawerLockMode != drawerMode)
            {
                mHomeState = HOME_UP;
                mTitleResId = titleResId;
                mDrawerLockMode = drawerMode;

                String actionBarTitle = "";
                // Only ids above 0 are looked up, so 0 leaves the title empty.
                if(titleResId > 0) {
                    actionBarTitle = activity.getResources().getString(titleResId).toUpperCase(App.LOCALE);
                }

                final Typeface signInTypeface = TextViewCustomFont.getTypeface(activity, "Solido-Book");
                if(signInTypeface == null) {
                    Log.e(TAG, "showUpNavigationWithTitle problem: could not load " +
                                      "custom typeface for title");
                }

                // LG devices running 4.1.x get the plain title without the custom font
                Spannable spannableTitle = new SpannableString(actionBarTitle);
                spannableTitle.setSpan (new SpanCustomFont(signInTypeface),
                                        0,
                                        actionBarTitle.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Home-as-up, home and title are turned on; custom view and logo are only in the
                // mask, so they are turned off and the credit view disappears.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP |
                                            ActionBar.DISPLAY_SHOW_HOME |
                                            ActionBar.DISPLAY_SHOW_TITLE,
                                            ActionBar.DISPLAY_USE_LOGO |
                                            ActionBar.DISPLAY_SHOW_HOME |
                                            ActionBar.DISPLAY_SHOW_TITLE |
                                            ActionBar.DISPLAY_HOME_AS_UP |
                                            ActionBar.DISPLAY_SHOW_CUSTOM);

                actionBar.setTitle(App.isLGDeviceRunning4_1_x() ? actionBarTitle : spannableTitle);
                actionBar.setIcon(R.drawable.gs_icon);

                final DrawerLayout layout =
                    (DrawerLayout) activity.findViewById(R.id.drawer_layout);

                final ActionBarDrawerToggle toggle =
                    mDrawerToggleRef.get();

                if(layout != null && toggle != null) {
                    // With the drawer indicator off, the toggle shows the up indicator on the home
                    // button; the lock mode is the one passed in.
                    layout.setDrawerLockMode(drawerMode);
                    toggle.setDrawerIndicatorEnabled(false);
                    toggle.syncState();
                }
            }
        }
    }

    //================================================================
    // TAB LISTENER
    //================================================================
    private final ActionBar.TabListener mActionBarTabListener =
        new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
                // The selected position is stored before the fan-out, so listeners that read
                // getSelectedTabIndex() see the new tab. Each fan-out walks a copy of the set
                // under its lock, so listeners may add or remove tab listeners during the
                // callback.
                App.guardedAction("MAINTAB:" + tab.getText().toString());
                mSelectedTabIndex = tab.getPosition();
                synchronized(mActionBarTabListenerSet) {
                    for(ActionBar.TabListener listener : mActionBarTabListenerSet
                                                   .toArray(new ActionBar.TabListener[0])) {
                        listener.onTabSelected(tab, transaction);
                    }
                }
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
                // Reselect and unselect events are forwarded as they are and leave the stored
                // index unchanged.
                synchronized(mActionBarTabListenerSet) {
                    for(ActionBar.TabListener listener : mActionBarTabListenerSet
                                                   .toArray(new ActionBar.TabListener[0])) {
                        listener.onTabReselected(tab, transaction);
                    }
                }
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction){
                synchronized(mActionBarTabListenerSet) {
                    for(ActionBar.TabListener listener : mActionBarTabListenerSet
                                                   .toArray(new ActionBar.TabListener[0])) {
                        listener.onTabUnselected(tab, transaction);
                    }
                }
            }
        };

}
