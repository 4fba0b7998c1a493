/*
 * Sets up the screen on create: a fresh start adds the drawer and main fragments, shows the splash
 * and sends the start events, while a restore only reruns App's init tasks. Both paths queue the
 * intent, tutorial and push opt-in handling until the splash next hides. Intents go through
 * handleIntent either to DeepLinker, which calls back one of the onDeepLink methods, or to the
 * pending push message. The lifecycle callbacks keep the foreground flag and pause time that the
 * keyboard interface reads, and send the foreground, background and end events. Back presses, menu
 * items and activity results try the drawer, the top BaseFragment or App first, and action-bar
 * events reach this class last.
 */
package com.cytavan.powerup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cytavan.powerup.analytics.Analytics;
import com.cytavan.powerup.analytics.AnalyticsEventAppStart;
import com.cytavan.powerup.analytics.AnalyticsEventBackground;
import com.cytavan.powerup.analytics.AnalyticsEventEnd;
import com.cytavan.powerup.analytics.AnalyticsEventEnroll;
import com.cytavan.powerup.analytics.AnalyticsEventForeground;
import com.cytavan.powerup.tutorial.TutorialHomeDialogFragment;
import com.cytavan.powerup.utils.AlertDialogUtil;
import com.cytavan.powerup.utils.SharedPrefUtil;
import com.cytavan.utilities.interfaces.KeyboardUtilActivityInterface;
import com.cytavan.utilities.utils.AnalyticsUtil;

import java.lang.ref.WeakReference;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * The launcher: hosts the drawer with DrawerFragment and the navigation root MainFragment, shows
 * the splash while App runs the start-up tasks, and takes deep links, push messages, back presses,
 * activity results and the action-bar events no fragment handles.
 */
public class MainActivity extends AppCompatActivity implements DeepLinker.DeepLinkActionHandler,
                                                               ActionBarManager.ActionBarEventListener,
                                                               KeyboardUtilActivityInterface<MainActivity>,
                                                               ActionBarDrawerToggle.DelegateProvider
{
    private static final String TAG = "MainActivity";

    /**
     * Package-private so other code in this package can name the extra; handlePendingPushMessage
     * reads it from the current intent and removes it after use.
     */
    static final String EXTRA_MESSAGE_ID = "com.cytavan.powerup.MESSAGE_ID_RECEIVED";
    /**
     * Preference file and key for the push opt-in; the dialog is offered whenever the key is
     * absent from this file.
     */
    private static final String PREFS_NAME = "MainActivity";
    private static final String PREF_ENABLE_PUSH = "ENABLE_PUSH";

    /**
     * Held weakly so the static slot does not keep a destroyed activity alive; onCreate replaces
     * it and onDestroy clears it only while it still points at that instance.
     */
    private static WeakReference<MainActivity> sInstance = new WeakReference<>(null);

    /**
     * Made by ActionBarManager in onCreate; the callbacks that use it check for null first.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * True from onResume until the next onPause; isPaused reports the opposite.
     */
    private boolean mInForeground = false;
    /**
     * NEVER_PAUSED while resumed, otherwise the wall-clock time of the last pause, which lets
     * onResume tell a return to the front from the first resume after create.
     */
    private long mPauseTimeMs = NEVER_PAUSED;
    /**
     * Built on first use by setBlockingProgressVisible and then reused for every later show and
     * dismiss.
     */
    private Dialog mBlockingProgressDialog;
    /**
     * Added to the content view the first time it is asked to show, then only toggled between
     * VISIBLE and GONE.
     */
    private ProgressBar mIndefiniteProgress;

    /**
     * Null before any onCreate has run and after the current instance's onDestroy.
     */
    public static MainActivity instance() { return sInstance.get(); }

    public boolean isInForeground() { return mInForeground; }

    /**
     * Signs the user out and shows the main screen of a guest.
     */
    public static void forceSignOut()
    {
        // The sign-out runs first, so the cache clear, drawer refresh and navigation reset that
        // follow all run after the user has been signed out.
        App.getUser_2().signOut();
        App.clearCachedLists();
        DrawerFragment.refresh();
        App.resetFragmentNavigation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before the rest of onCreate runs, so any code it calls can already reach this
        // activity through instance().
        sInstance = new WeakReference<>(this);

        setContentView(R.layout.activity_main);

        // The manager is initialised before it makes the drawer toggle and before this activity
        // registers as a listener; onDestroy removes that listener again.
        ActionBarManager.instance().init();
        mDrawerToggle = ActionBarManager.instance().makeDrawerToggle();
        ActionBarManager.instance().addActionBarEventListener(this);
        AnalyticsUtil.registerActivity(this);

        // On a restore the fragment manager brings the saved fragments back itself, so adding them
        // here a second time would duplicate them.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_drawer, new DrawerFragment(), DrawerFragment.class.getName() + ":")
                    .add(R.id.main_container, new MainFragment(), MainFragment.class.getName() + ":")
                    .commit();

            // The splash is shown only on a fresh start; a restore goes straight to the init
            // tasks.
            Splasher.showSplash(this);

            // Sent on every fresh create; the enrolment below depends on a flag stored once per
            // installation.
            new AnalyticsEventAppStart().send();
            // The enrolment goes out once per installation, on its first start.
            if (!com.cytavan.utilities.utils.SharedPrefUtil.getEnrollEventDispatched(this))
            {
                new AnalyticsEventEnroll().send();
                com.cytavan.utilities.utils.SharedPrefUtil.setEnrollEventDispatched(this, true);
            }
        }
        else
        {
            // A restore shows no splash, so only the start-up tasks run again.
            App.doInitTasks(null);
        }

        // Deferred until Splasher hides its splash, so the link or message, the tutorial and the
        // opt-in are handled only once the splash is gone.
        Splasher.runWhenSplashIsNextHidden(new Runnable()
        {
            @Override
            public void run()
            {
                // getIntent is read when the runnable runs, so an intent already replaced through
                // onNewIntent is the one that gets handled.
                handleIntent(getIntent());
                TutorialHomeDialogFragment.showNewInstanceIfNeverViewed(MainActivity.this);
                final SharedPreferences prefs = SharedPrefUtil.getSharedPrefs(MainActivity.this, PREFS_NAME);
                if (!prefs.contains(PREF_ENABLE_PUSH))
                {
                    AlertDialogUtil.showPushOptInDialog(prefs, PREF_ENABLE_PUSH);
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncing after the restored state is applied keeps the drawer indicator in step with
        // whether the drawer is open.
        if (mDrawerToggle != null) { mDrawerToggle.syncState(); }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration on so the toggle can rebuild its indicator for it.
        if (mDrawerToggle != null) { mDrawerToggle.onConfigurationChanged(newConfig); }
    }

    /**
     * The support-v4 drawer toggle and AppCompat both ask for the delegate under this name; one
     * type answers both, handing on to AppCompat's delegate over the support action bar.
     */
    interface DrawerToggleDelegate extends ActionBarDrawerToggle.Delegate,
                                           android.support.v7.app.ActionBarDrawerToggle.Delegate { }

    /**
     * Each call wraps the delegate that AppCompat returns at that moment; every method forwards to
     * it unchanged.
     */
    @Override
    public DrawerToggleDelegate getDrawerToggleDelegate()
    {
        final android.support.v7.app.ActionBarDrawerToggle.Delegate delegate = super.getDrawerToggleDelegate();
        return new DrawerToggleDelegate()
        {
            @Override
            public Drawable getThemeUpIndicator() { return delegate.getThemeUpIndicator(); }

            @Override
            public void setActionBarUpIndicator(Drawable upDrawable, int contentDescRes)
            {
                delegate.setActionBarUpIndicator(upDrawable, contentDescRes);
            }

            @Override
            public void setActionBarDescription(int contentDescRes) { delegate.setActionBarDescription(contentDescRes); }

            @Override
            public Context getActionBarThemedContext() { return delegate.getActionBarThemedContext(); }

            @Override
            public boolean isNavigationVisible() { return delegate.isNavigationVisible(); }
        };
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Storing the new intent means later getIntent calls, such as the one in
        // handlePendingPushMessage, read this intent and not the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set before the check below, so the keyboard interface sees this activity as resumed from
        // here on.
        mInForeground = true;
        // back to the front after a pause
        if (mPauseTimeMs != NEVER_PAUSED)
        {
            // Skipped on the first resume after create, because NEVER_PAUSED is still stored then.
            new AnalyticsEventForeground(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress()).send();
        }
        // Reset so that isPaused and getPauseTimeMs stay consistent while the activity is in
        // front.
        mPauseTimeMs = NEVER_PAUSED;
    }

    @Override
    protected void onPause()
    {
        // The flag and the pause time are updated before super.onPause, ahead of any code that
        // runs during the pause.
        mInForeground = false;
        mPauseTimeMs = System.currentTimeMillis();
        // The user is written to storage at each pause, before the background event is sent.
        App.serializeUserToStorage(false);
        // One pool thread stores the background event, then flushes the buffer with it.
        final AnalyticsEventBackground background =
                new AnalyticsEventBackground(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress());
        // The card number and email are captured on the calling thread when the event is built;
        // the send and the flush then run on Analytics' pool, off this thread, with the flush
        // coming after so it includes the new event.
        Analytics.THREAD_POOL_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                background.send();
                Analytics.flushBufferedEvents();
            }
        });
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Only a real finish sends the end event; a destroy for recreation, such as a
        // configuration change, sends nothing.
        if (isFinishing())
        {
            new AnalyticsEventEnd(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress()).send();
        }
        ActionBarManager.instance().removeActionBarEventListener(this);
        // Dismisses any blocking dialog before the activity goes away.
        setBlockingProgressVisible(false);
        // The identity check keeps an older instance destroyed after a newer one's onCreate from
        // clearing the newer one's slot.
        if (sInstance.get() == this) { sInstance = new WeakReference<>(null); }
        super.onDestroy();
    }

    /**
     * A deep link (DeepLinker.SCHEME) or a push message id.
     */
    private void handleIntent(Intent intent)
    {
        if (intent == null) { return; }

        final Uri uri = intent.getData();
        if (uri != null)
        {
            // The data is cleared before dispatch, so a later call with the same intent takes the
            // push-message branch instead of opening the link again.
            intent.setData(null);
            DeepLinker.dispatchDeepLinkAction(uri, this);
        }
        else
        {
            // A push message is looked for only when the intent carries no link.
            handlePendingPushMessage();
        }
    }

    /**
     * Opens the message whose id the push receiver put into this activity's intent.
     */
    public void handlePendingPushMessage()
    {
        final String messageId = getIntent().getStringExtra(EXTRA_MESSAGE_ID);
        // A missing id and an empty id are both ignored; removing the extra makes each message
        // open only once.
        if (messageId != null && messageId.length() != 0)
        {
            getIntent().removeExtra(EXTRA_MESSAGE_ID);
            // System.nanoTime gives each navigation its own tag string.
            App.navigateToFragment(MessageDetailFragment.newInstance(messageId), false, String.valueOf(System.nanoTime()));
        }
    }

    //================================================================
    // BACK, MENU AND ACTIVITY RESULTS
    //================================================================
    @Override
    public void onBackPressed()
    {
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press before anything else.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        }

        final Fragment top = getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The fragment in the main container comes next and stops the press when its own
        // onBackPressed returns true; only after that does the default handling run.
        if (top instanceof BaseFragment && ((BaseFragment) top).onBackPressed()) { return; }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle takes home while its indicator shows; otherwise home means up.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) { return true; }
        // Home is offered to ActionBarManager's listeners; this activity's own onActionBarEvent
        // handles it last, popping the back stack or opening the drawer.
        if (item.getItemId() == android.R.id.home && ActionBarManager.instance().dispatchHomeClickedEvent()) { return true; }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // App handles product scan results; any other result goes on to the fragments.
        if (App.handleProductScanResult(requestCode, resultCode, data)) { return; }

        // The first BaseFragment that claims the result ends the loop; instanceof is false for
        // null entries in the list.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof BaseFragment &&
                ((BaseFragment) fragment).onActivityResultReceived(requestCode, resultCode, data))
            {
                break;
            }
        }
    }

    //================================================================
    // ACTION BAR EVENTS (after every fragment)
    //================================================================
    @Override
    public long getActionBarEventPriority() { return Long.MIN_VALUE; }

    /**
     * Registered with the lowest possible priority; it returns true for the ids it handles and
     * false for the rest, which leaves them unhandled.
     */
    @Override
    public boolean onActionBarEvent(int resourceId)
    {
        switch (resourceId)
        {
            case R.id.action_signin:
                App.navigateToFragment(new SigninFragment(), true, String.valueOf(System.nanoTime()));
                return true;

            case R.id.action_signout:
                // After the sign-out the first tab is selected and the drawer is closed, so the
                // guest lands on the first tab.
                forceSignOut();
                MainFragment.selectTabAtIndex(0);
                ActionBarManager.instance().closeDrawer();
                return true;

            case R.id.action_search:
                // Opens an empty search, sorted by popularity.
                App.navigateToFragment(SearchFragment.newInstance("", null, SearchFragment.SORTBY_POPULARITY), true,
                                       String.valueOf(System.nanoTime()));
                return true;

            case android.R.id.home:
                // The drawer opens only when there is nothing left on the back stack to pop.
                if (!getSupportFragmentManager().popBackStackImmediate()) { ActionBarManager.instance().openDrawer(); }
                return true;

            default:
                return false;
        }
    }

    //================================================================
    // PROGRESS (through App)
    //================================================================
    void setBlockingProgressVisible(boolean visible)
    {
        if (visible)
        {
            // The dialog is built once: a transparent-themed dialog holding a centred ProgressBar
            // that outside touches do not cancel.
            if (mBlockingProgressDialog == null)
            {
                final FrameLayout content = new FrameLayout(this);
                content.addView(new ProgressBar(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                                    Gravity.CENTER));
                mBlockingProgressDialog = new Dialog(this, R.style.TransparentDialogTheme);
                mBlockingProgressDialog.setContentView(content);
                mBlockingProgressDialog.setCanceledOnTouchOutside(false);
            }
            // A failed show is logged and otherwise ignored.
            try { mBlockingProgressDialog.show(); }
            catch (Exception e) { Log.e(TAG, "setBlockingProgressVisible failed: " + e); }
        }
        else if (mBlockingProgressDialog != null)
        {
            try { mBlockingProgressDialog.dismiss(); }
            catch (Exception e) { }
        }
    }

    void setIndefiniteProgressVisible(boolean visible)
    {
        if (mIndefiniteProgress == null)
        {
            // Asking to hide before the bar has been made does nothing, so no view is created only
            // to be hidden.
            if (!visible) { return; }
            // The bar is added to the window's content view, centred, wrap-size.
            mIndefiniteProgress = new ProgressBar(this);
            ((ViewGroup) findViewById(android.R.id.content)).addView(mIndefiniteProgress,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                                 Gravity.CENTER));
        }
        mIndefiniteProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //================================================================
    // KeyboardUtilActivityInterface
    //================================================================
    @Override
    public MainActivity activity() { return this; }

    @Override
    public long getPauseTimeMs() { return mPauseTimeMs; }

    @Override
    public boolean isPaused() { return !mInForeground; }

    /**
     * The keyboard is taken to be up when it hides more than 100 dp of the window.
     */
    @Override
    public boolean isSoftKeyboardVisible()
    {
        final View root = getWindow().getDecorView();
        final Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // The area below the visible frame is what the keyboard hides; for example, with a decor
        // height of 1920 px, a frame bottom of 1200 px and a density of 3, the 720 px gap is more
        // than the 300 px that 100 dp comes to, so the keyboard counts as up.
        return root.getHeight() - visible.bottom > App.dpToPx(100);
    }

    //================================================================
    // DEEP LINKS
    //================================================================
    @Override
    public void onDeepLinkHome()
    {
        // Navigation is reset first, then the first tab is selected.
        App.resetFragmentNavigation();
        MainFragment.selectTabAtIndex(0);
    }

    @Override
    public void onDeepLinkTradeLanding()
    {
        App.resetFragmentNavigation();
        // Same reset as the home link, landing on the second tab.
        MainFragment.selectTabAtIndex(1);
    }

    /**
     * After a reset the main screen comes back unlaid. Its pager first lays out the pages of the tab
     * it had, then moves to Shop, so no page it keeps is left without a layout (the Home page waits
     * for one).
     */
    @Override
    public void onDeepLinkShop()
    {
        App.resetFragmentNavigation();
        App.runOnGlobalLayout(findViewById(R.id.main_viewpager), new App.LayoutReadyListener()
        {
            @Override
            public void onLayoutReady(View v) { MainFragment.selectTabAtIndex(2); }
        }, true);
    }

    @Override
    public void onDeepLinkTradeValues() { navigate(new TradeValuesFragment()); }

    @Override
    public void onDeepLinkTradeGames(String query, boolean emptyQuery)
    {
        // When emptyQuery is set, an empty string is passed whatever query holds; the other trade
        // links do the same.
        navigate(TradeGamesFragment.newInstanceWithQuery(emptyQuery ? "" : query));
    }

    @Override
    public void onDeepLinkTradeElectronics(String query, boolean emptyQuery)
    {
        navigate(TradeElectronicsFragment.newInstanceWithQuery(emptyQuery ? "" : query));
    }

    @Override
    public void onDeepLinkTradeAccessories(String query, boolean emptyQuery)
    {
        navigate(TradeAccessoriesFragment.newInstanceWithQuery(emptyQuery ? "" : query));
    }

    @Override
    public void onDeepLinkTradeConsoles(String query, boolean emptyQuery)
    {
        navigate(TradeConsolesFragment.newInstanceWithQuery(emptyQuery ? "" : query));
    }

    @Override
    public void onDeepLinkMessages() { navigate(new MessagesFragment()); }

    @Override
    public void onDeepLinkPreorders() { navigate(new PreordersFragment()); }

    @Override
    public void onDeepLinkOffers() { navigate(new OffersFragment()); }

    @Override
    public void onDeepLinkStores(String zipCodeQuery, DeepLinker.StoresType type)
    {
        // Only a LIST type passes true for the list flag; every other type passes false.
        navigate(SetHomeStoreFragment.newInstance(zipCodeQuery, type == DeepLinker.StoresType.LIST, true,
                                                  R.string.store_locator, 0, null, null));
    }

    @Override
    public void onDeepLinkProductDetails(String productId) { App.navigateToProduct(productId); }

    @Override
    public void onDeepLinkSearch(String query, DeepLinker.GlobalSearchSortBy sortBy, String[] filters, boolean emptyQuery)
    {
        // Any other sortBy, including null, falls back to popularity.
        final int sort = sortBy == DeepLinker.GlobalSearchSortBy.RELEASE_DATE ? SearchFragment.SORTBY_RELEASEDATE :
                         sortBy == DeepLinker.GlobalSearchSortBy.PRICE_ASCENDING ? SearchFragment.SORTBY_PRICEASCENDING :
                         sortBy == DeepLinker.GlobalSearchSortBy.PRICE_DESCENDING ? SearchFragment.SORTBY_PRICEDESCENDING :
                         SearchFragment.SORTBY_POPULARITY;
        // An empty query uses its own factory; otherwise a null query becomes an empty string.
        navigate(emptyQuery ? SearchFragment.newInstanceWithEmptyQuery(filters, sort)
                            : SearchFragment.newInstance(query == null ? "" : query, filters, sort));
    }

    private static void navigate(BaseFragment fragment)
    {
        // Every deep-link screen goes through here, with false for the flag and a fresh nanoTime
        // tag.
        App.navigateToFragment(fragment, false, String.valueOf(System.nanoTime()));
    }
}
