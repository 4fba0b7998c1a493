/*
 * Holds the app-wide state of a single-activity Android app and sends its UI work to
 * MainActivity.instance(), which most methods read again on each call and skip when it is null.
 * onCreate stores the application context, and anything that reads storage, resources or strings
 * needs it to have run. doInitTasks then registers static listeners with RequestManager, loads the
 * user and requests the list counts. Those listeners keep the counts and the preorder product ids
 * and push each change to the drawer, the main fragment and the action bar. They also finish the
 * fetch-then-open flows of navigateToProduct and navigateToReward by matching the message id
 * stored when each fetch started.
 */
package com.cytavan.powerup;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cytavan.powerup.analytics.AnalyticsEventCallStore;
import com.cytavan.powerup.analytics.AnalyticsEventCheckout;
import com.cytavan.powerup.analytics.AnalyticsEventGetDirections;
import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.utilities.constants.Flags;
import com.cytavan.utilities.constants.Localize;
import com.cytavan.utilities.constants.Strings;
import com.cytavan.utilities.utils.AnalyticsUtil;
import com.cytavan.utilities.utils.DeviceUtil;
import com.cytavan.utilities.utils.ImageUtil;
import com.cytavan.utilities.utils.KeyboardUtil;
import com.cytavan.utilities.utils.LocationUtil;
import com.cytavan.utilities.utils.LogUtil;
import com.cytavan.utilities.utils.NavUtil;
import com.cytavan.utilities.utils.StringFormatter;
import com.cytavan.utilities.utils.ThreadUtil;
import com.cytavan.utilities.utils.Utilities;
import com.cytavan.utilities.utils.ViewUtil;
import com.urbanairship.UAirship;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * The application class and the app-wide static facade: the user, fragment navigation over
 * MainActivity, the start-up tasks, the list counts and the hand-ons to com.cytavan.utilities.
 */
public class App extends Application
{
    /**
     * Tag for every error this class logs.
     */
    private static final String TAG = "App";

    /**
     * Called once per doInitTasks call, from a message posted to the main looper.
     */
    public interface InitCallback
    {
        void onInitComplete();
    }

    /**
     * Adds nothing to ViewUtil's listener; runOnGlobalLayout passes it straight to ViewUtil.
     */
    public interface LayoutReadyListener extends ViewUtil.LayoutReadyListener
    {
    }

    /**
     * Adds nothing to LocationUtil's callback; getLocation passes it straight to LocationUtil.
     */
    public interface LocationAvailableCallback extends LocationUtil.LocationAvailableCallback
    {
    }

    /**
     * Receives the scanned text, or null when no scanner app can be started or the result carries
     * no intent; it is not called at all when the result code is not RESULT_OK.
     */
    public interface CodeScanCallback
    {
        void onCodeScanComplete(String contents);
    }

    /**
     * The locale of the constant resources (LOCALE_CONST); a field because class initialisers use it.
     */
    public static final Locale LOCALE = Locale.US;

    /**
     * Whatever ThreadUtil.mainExecutor() returns; serializeUserToStorage(false) hands its writes
     * to it, so they run on that executor's thread.
     */
    public static final Executor THREAD_POOL_EXECUTOR = ThreadUtil.mainExecutor();

    /**
     * The request code sent with the scan intent; handleProductScanResult claims only results that
     * carry it.
     */
    static final int REQUEST_CODE_PRODUCT_SCAN = 0x5CA1;
    /**
     * Request code handed to LocationUtil when it prompts the user to enable location services.
     */
    private static final int REQUEST_CODE_LOCATION_SERVICES = 0x10CA;
    /**
     * Intent action for a barcode scanner app; when no activity handles it, launchProductScan
     * catches ActivityNotFoundException.
     */
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    /**
     * Extra of the result intent that holds the scanned text.
     */
    private static final String SCAN_RESULT_EXTRA = "SCAN_RESULT";

    /**
     * Navigations closer together than this are throttled, as in FragUtil of the later version, but
     * no longer than the 300 ms after which TradeValuesFragment opens its tutorial over itself.
     */
    private static final long NAVIGATE_GUARD_MS = 300L;
    /**
     * Packed ARGB color, alpha 0x99 (153 of 255) over black; used for the navigation bar only when
     * the decor is translucent and the tint is enabled.
     */
    private static final int NAVIGATION_TINT_COLOR = 0x99000000;

    /**
     * Set in onCreate and null before that, so storage, resource and string lookups here all
     * depend on onCreate having run.
     */
    private static Context sContext;

    /**
     * Guards sUser between getUser_2 on any thread and writeUserToStorage, which may run on the
     * executor.
     */
    private static final Object sUserLock = new Object();
    /**
     * Loaded lazily by getUser_2; onCreate sets it to null so the next read comes from storage.
     */
    private static User sUser;

    /**
     * Delayed navigation retries that have not run yet; while it is non-empty, new navigations are
     * queued behind them or dropped, so a later call cannot overtake a pending one.
     */
    private static final List<Runnable> sNavigateRunnableList = new ArrayList<>();
    /**
     * Time of the last committed navigation, in System.currentTimeMillis() units; it is set only
     * after a commit succeeds.
     */
    private static long sLastNavigateMs = 0;

    /**
     * Both decor flags are only read by applyDecor and the height getters, so they can be set
     * while no activity exists.
     */
    private static boolean sTranslucentDecor = false;
    private static boolean sNavigationTintEnabled = false;

    /**
     * Set by launchProductScan and cleared when the result is handled or the launch fails; a
     * second launch before the first returns replaces it.
     */
    private static CodeScanCallback sCodeScanCallback;
    /**
     * Message id of the pending product fetch; empty when none is pending, so no answer's msgId
     * matches it.
     */
    private static String sGetProductMsgId = "";
    /**
     * Same role as sGetProductMsgId, for reward fetches.
     */
    private static String sGetRewardMsgId = "";

    /**
     * The three counts change only through the list listeners and clearCachedLists.
     */
    private static int sTradesTotalCount = 0;
    private static int sOffersTotalCount = 0;
    private static int sPreordersTotalCount = 0;
    /**
     * Ids are lowercased in LOCALE both when stored and when looked up, so a lookup matches
     * regardless of case.
     */
    private static final HashSet<String> sPreorderProductIds = new HashSet<>();

    @Override
    public void onCreate()
    {
        // The context is stored before Utilities.init and UAirship.takeOff, and the user is only
        // dropped; getUser_2 reloads it from storage on first use.
        super.onCreate();
        sContext = getApplicationContext();
        synchronized (sUserLock) { sUser = null; }

        Utilities.init(this, null);
        UAirship.takeOff(this);
    }

    //================================================================
    // CONTEXT AND THREADS
    //================================================================
    public static Context context() { return sContext; }

    /**
     * Returns MainActivity.instance(), which may be null; the methods below read it again on each
     * call and never keep it.
     */
    public static Activity currentActivity() { return MainActivity.instance(); }

    public static boolean currentThreadIsUIThread() { return ThreadUtil.currentThreadIsUIThread(); }

    public static Integer setThreadPriority(int priority) { return ThreadUtil.setThreadPriority(priority); }

    //================================================================
    // START-UP
    //================================================================
    /**
     * Starts the request manager, restores the stored user (with its profile and session), warms
     * the home banners and the list counts, then calls back on the UI thread.
     */
    public static void doInitTasks(final InitCallback cb)
    {
        // The listeners are added before getUser_2 and precacheLists send any request, so the
        // first answers already update the counts.
        RequestManager.instance().init();
        RequestManager.instance().addGetTradesListener(sGetTradesListener);
        RequestManager.instance().addGetOffersListener(sGetOffersListener);
        RequestManager.instance().addGetPreordersListener(sGetPreordersListener);
        RequestManager.instance().addGetProductListener(sGetProductListener);
        RequestManager.instance().addGetRewardListener(sGetRewardListener);

        // Loads and caches the stored user before the banners and lists are requested; the
        // returned value is not needed here.
        getUser_2();
        BannerManager.getHomeBanners();
        precacheLists();

        // The callback is posted, not run inline, so it runs on the main thread once the current
        // main-thread message ends; nothing here waits for the requests above to be answered.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (cb != null) { cb.onInitComplete(); }
            }
        });
    }

    //================================================================
    // USER
    //================================================================
    /**
     * The one user of the app, read from storage on first use (a guest when nothing is stored).
     * No getUser(): Context.getUser() takes that name on current SDKs.
     */
    public static User getUser_2()
    {
        // Loading under the lock stops two threads from both reading storage; the result is never
        // null, because readUserFromStorage falls back to User.emptyUser(), and the same object is
        // returned until onCreate resets it.
        synchronized (sUserLock)
        {
            if (sUser == null)
            {
                sUser = readUserFromStorage();
            }
            return sUser;
        }
    }

    /**
     * Writes the user, with its profile, session and cart, to private storage.
     */
    public static void serializeUserToStorage(boolean sync)
    {
        // With sync true the write finishes on the calling thread before this returns; with false
        // it is queued, and it writes whatever sUser holds when it finally runs.
        if (sync)
        {
            writeUserToStorage();
        }
        else
        {
            THREAD_POOL_EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run() { writeUserToStorage(); }
            });
        }
    }

    /**
     * A missing file is the first-run case and passes silently; any other failure is logged; both
     * end in User.emptyUser().
     */
    private static User readUserFromStorage()
    {
        User user = null;
        // try-with-resources closes the stream even when readObject throws.
        try (ObjectInputStream in = new ObjectInputStream(sContext.openFileInput(User.SERIALIZED_FILENAME)))
        {
            // A stored object of another class throws ClassCastException, which the general catch
            // below logs.
            user = (User) in.readObject();
        }
        catch (FileNotFoundException e)
        {
            // Nothing stored yet.
        }
        catch (Exception e)
        {
            Log.e(TAG, "readUserFromStorage failed: " + e);
        }
        return (user != null ? user : User.emptyUser());
    }

    private static void writeUserToStorage()
    {
        // Holding sUserLock stops getUser_2 from loading a user during the write; nothing is
        // written while no user is loaded or the context is unset.
        synchronized (sUserLock)
        {
            if (sUser == null || sContext == null) { return; }
            // MODE_PRIVATE replaces the whole file on every write and keeps it private to this
            // app.
            try (ObjectOutputStream out = new ObjectOutputStream(sContext.openFileOutput(User.SERIALIZED_FILENAME, Context.MODE_PRIVATE)))
            {
                out.writeObject(sUser);
            }
            catch (Exception e)
            {
                Log.e(TAG, "writeUserToStorage failed: " + e);
            }
        }
    }

    /**
     * No getDeviceId(): Context.getDeviceId() takes that name on current SDKs.
     */
    public static String getDeviceId_2() { return DeviceUtil.getDeviceId(); }

    public static String getAppDeveloperKey() { return Strings.DEVELOPER_KEY(); }

    /**
     * Depends only on Flags.PRODUCTION().
     */
    public static String getDeploymentType() { return Flags.PRODUCTION() ? "production" : "development"; }

    public static String getSessionId() { return AnalyticsUtil.getSessionId(); }

    public static int getCurrentAnalyticsEventSequenceNumber() { return AnalyticsUtil.getCurrentAnalyticsEventSequenceNumber(); }

    //================================================================
    // LIST COUNTS
    //================================================================
    /**
     * Requests the first page of each list the signed-in user's menu counts; the answers set the
     * counts (and fill the response cache for the screens that show the lists).
     */
    public static void precacheLists()
    {
        // Guests have no lists, so nothing is requested and the counts keep their current values.
        final User user = getUser_2();
        if (user.getType() == User.Type.GUEST) { return; }

        RequestManager.instance().getTrades();
        // Offers, preorders and store credit are requested only when the type's isPur() is true;
        // for other types only trades are requested.
        if (user.getType().isPur())
        {
            // Same offset and page size as the first request of the list screens; the answer's
            // totalResults, not the page, becomes the count.
            RequestManager.instance().getOffers(0, RequestedDataListFragment.ITEMS_PER_REQUEST);
            RequestManager.instance().getPreorders(0, RequestedDataListFragment.ITEMS_PER_REQUEST);
            RequestManager.instance().getStoreCredit();
        }
    }

    public static void clearCachedLists()
    {
        // The counts and ids are zeroed together with ResourceCache, and the observers are told at
        // once rather than after the next answer.
        ResourceCache.clear();
        sTradesTotalCount = 0;
        sOffersTotalCount = 0;
        sPreordersTotalCount = 0;
        sPreorderProductIds.clear();
        notifyCountsUpdated();
    }

    public static int getTradesTotalCount() { return sTradesTotalCount; }

    public static int getOffersTotalCount() { return sOffersTotalCount; }

    public static int getPreordersTotalCount() { return sPreordersTotalCount; }

    public static boolean preorderExists(String productId)
    {
        // A null id gives false instead of throwing; the id is lowercased in the same way the
        // preorders listener stored it.
        return productId != null && sPreorderProductIds.contains(productId.toLowerCase(LOCALE));
    }

    /**
     * Every count change, whether from an answer or a clear, reaches all three observers, even
     * when only one count changed.
     */
    private static void notifyCountsUpdated()
    {
        DrawerFragment.refreshNotificationCounts();
        MainFragment.notifyTradeCountUpdated();
        ActionBarManager.instance().notifyTradeCountUpdated();
    }

    // Every response of a type reaches every listener, so the counts follow the screens' requests too.
    private static final RequestManager.GetTradesListener sGetTradesListener = new RequestManager.GetTradesListener()
    {
        @Override
        public void onGetTradesSuccess(String msgId, ArrayList<Trade> trades)
        {
            // Trades carry no total, so the count is the size of this answer's list; seven trades
            // returned give a count of 7.
            sTradesTotalCount = trades.size();
            notifyCountsUpdated();
        }

        // Errors leave the last count in place; the same holds for offers and preorders.
        @Override
        public void onGetTradesError(String msgId, RequestManager.RequestError error) { }
    };

    private static final RequestManager.GetOffersListener sGetOffersListener = new RequestManager.GetOffersListener()
    {
        @Override
        public void onGetOffersSuccess(String msgId, ArrayList<Offer> offers, int totalResults)
        {
            // totalResults, not offers.size(): a first page of 20 offers with totalResults 53 sets
            // the count to 53.
            sOffersTotalCount = totalResults;
            notifyCountsUpdated();
        }

        @Override
        public void onGetOffersError(String msgId, RequestManager.RequestError error) { }
    };

    private static final RequestManager.GetPreordersListener sGetPreordersListener = new RequestManager.GetPreordersListener()
    {
        @Override
        public void onGetPreordersSuccess(String msgId, ArrayList<PreOrder> preorders, int totalResults)
        {
            sPreordersTotalCount = totalResults;
            // Ids are only added here, never removed, so ids from earlier answers stay until
            // clearCachedLists.
            for (PreOrder preorder : preorders)
            {
                sPreorderProductIds.add(preorder.getProductId().toLowerCase(LOCALE));
            }
            notifyCountsUpdated();
        }

        @Override
        public void onGetPreordersError(String msgId, RequestManager.RequestError error) { }
    };

    //================================================================
    // FRAGMENT NAVIGATION (MainActivity's main_container)
    //================================================================
    public static <T extends BaseFragment> void navigateToFragment(T newFragment, boolean pastMsRequirement)
    {
        // A null unique tag makes the tag end in a bare colon, so a second navigation to the same
        // class removes the first instance before adding the new one.
        navigateToFragment(newFragment, pastMsRequirement, null);
    }

    /**
     * Shows newFragment in main_container on top of the back stack, under the tag
     * "ClassName:uniqueTag". A modal is added over the current screen, any other fragment replaces
     * it. Navigations within NAVIGATE_GUARD_MS of the last one are dropped when pastMsRequirement
     * is true and retried every 100 ms otherwise.
     */
    public static <T extends BaseFragment> void navigateToFragment(final T newFragment, final boolean pastMsRequirement,
                                                                   final String uniqueTag)
    {
        if (newFragment == null) { return; }

        final MainActivity activity = MainActivity.instance();
        if (activity == null)
        {
            Log.e(TAG, "navigateToFragment failed: no valid instance of MainActivity is available");
            return;
        }

        // ProductFragment with uniqueTag 123 gives the tag
        // com.cytavan.powerup.ProductFragment:123; navigateBackToFragment depends on this
        // ClassName-plus-colon prefix.
        final String tag = newFragment.getClass().getName() + ":" + (uniqueTag == null ? "" : uniqueTag);

        final long currentMs = System.currentTimeMillis();
        // Deferred while a retry is pending or within 300 ms of the last commit; a last commit at
        // t=1000 and a call at t=1200 give 200 < 300, so the call waits or is dropped.
        if (!sNavigateRunnableList.isEmpty() || currentMs - sLastNavigateMs < NAVIGATE_GUARD_MS)
        {
            // With pastMsRequirement true a blocked call is dropped, with no retry.
            if (!pastMsRequirement)
            {
                // A retry removes itself and empties the list before calling again, so the other
                // pending retries do not block it; if the guard window is still open it queues a
                // fresh retry, and the others are put back behind that one.
                final Runnable navigateRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sNavigateRunnableList.remove(this);
                        final List<Runnable> waiting = new ArrayList<>(sNavigateRunnableList);
                        sNavigateRunnableList.clear();
                        // Retries always pass false, so a retry keeps coming back until it gets
                        // through rather than being dropped.
                        navigateToFragment(newFragment, false, uniqueTag);
                        sNavigateRunnableList.addAll(waiting);
                    }
                };
                sNavigateRunnableList.add(navigateRunnable);
                // Posted to the main looper, so retries run on the UI thread, where fragment
                // transactions belong.
                new Handler(Looper.getMainLooper()).postDelayed(navigateRunnable, 100);
            }
            return;
        }

        final int enterAnim = newFragment.getEnterAnimResId();
        final int exitAnim = newFragment.getExitAnimResId();
        final int popEnterAnim = newFragment.getPopEnterAnimResId();
        final int popExitAnim = newFragment.getPopExitAnimResId();

        try
        {
            final FragmentManager fm = activity.getSupportFragmentManager();
            // A fragment that already holds this tag is removed, and the removal is executed at
            // once, so the add or replace below never leaves two fragments under one tag.
            final Fragment existing = fm.findFragmentByTag(tag);
            if (existing != null)
            {
                fm.beginTransaction().remove(existing).commit();
                fm.executePendingTransactions();
            }

            final FragmentTransaction ft = fm.beginTransaction();
            // Custom animations are used if any of the four ids is non-zero; when all four are 0,
            // the default open transition is used only for pastMsRequirement calls, and other
            // calls get no animation.
            if (enterAnim == 0 && exitAnim == 0 && popEnterAnim == 0 && popExitAnim == 0)
            {
                if (pastMsRequirement) { ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); }
            }
            else
            {
                ft.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
            }
            // A ModalFragment is added over the current screen, which keeps its view; any other
            // fragment replaces what main_container holds.
            if (newFragment instanceof ModalFragment) { ft.add(R.id.main_container, newFragment, tag); }
            else { ft.replace(R.id.main_container, newFragment, tag); }
            // The back-stack entry is named with the same tag, so navigateBackToFragment can find
            // both the entry and its fragment from one name.
            ft.addToBackStack(tag);
            ft.commit();
            // Executed at once so the new fragment is in place when this method returns.
            fm.executePendingTransactions();

            // The guard clock moves only after a commit succeeds, so a failed transaction lets the
            // next call through at once.
            sLastNavigateMs = currentMs;
            ActionBarManager.instance().closeDrawer();
        }
        catch (Exception e)
        {
            // Any failure is logged in full and swallowed; the caller gets no signal.
            Log.e(TAG, LogUtil.fullThrowableString(e));
        }
    }

    /**
     * Goes back to the oldest back-stack entry of cls and returns its fragment, or null.
     */
    public static BaseFragment navigateBackToOldestFragment(Class<? extends BaseFragment> cls)
    {
        return navigateBackToFragment(cls, true);
    }

    /**
     * Goes back to the newest back-stack entry of cls and returns its fragment, or null.
     */
    public static BaseFragment navigateBackToNewestFragment(Class<? extends BaseFragment> cls)
    {
        return navigateBackToFragment(cls, false);
    }

    /**
     * Walks the back-stack entries from the bottom (oldest) or from the top (newest) and pops to
     * the first one that names a class-and-colon match and whose fragment is still found; flag 0
     * keeps that entry, so its fragment ends up on top.
     */
    private static BaseFragment navigateBackToFragment(Class<? extends BaseFragment> cls, boolean oldest)
    {
        final MainActivity activity = MainActivity.instance();
        if (activity == null || cls == null) { return null; }

        final FragmentManager fm = activity.getSupportFragmentManager();
        final int count = fm.getBackStackEntryCount();
        for (int i = 0; i < count; i++)
        {
            final String name = fm.getBackStackEntryAt(oldest ? i : count - 1 - i).getName();
            // The colon keeps com.x.Foo from matching entries of com.x.FooBar.
            if (name == null || !name.startsWith(cls.getName() + ":")) { continue; }

            final Fragment fragment = fm.findFragmentByTag(name);
            // instanceof is false for null, so entries whose fragment is no longer found by tag
            // are skipped too.
            if (!(fragment instanceof BaseFragment)) { continue; }

            // The fragment is returned even when the pop throws, since the error is only logged.
            try { fm.popBackStackImmediate(name, 0); }
            catch (Exception e) { Log.e(TAG, "navigateBackToFragment failed: " + e); }
            return (BaseFragment) fragment;
        }
        return null;
    }

    /**
     * True when a fragment of cls (searched through the child fragments too) has its view.
     */
    public static boolean fragmentExistsWithViewCreated(Class<? extends BaseFragment> cls)
    {
        final MainActivity activity = MainActivity.instance();
        return activity != null && fragmentExistsWithViewCreated(activity.getSupportFragmentManager(), cls);
    }

    /**
     * Only fragments that are BaseFragments and are added are searched into, since
     * getChildFragmentManager of a fragment that is not attached throws; instanceof also skips
     * null entries.
     */
    private static boolean fragmentExistsWithViewCreated(FragmentManager fm, Class<? extends BaseFragment> cls)
    {
        if (fm == null || cls == null) { return false; }
        for (Fragment frag : fm.getFragments())
        {
            if (frag instanceof BaseFragment)
            {
                if (cls.isInstance(frag) && ((BaseFragment) frag).viewCreated()) { return true; }
                if (frag.isAdded() && fragmentExistsWithViewCreated(frag.getChildFragmentManager(), cls)) { return true; }
            }
        }
        return false;
    }

    /**
     * Pops every back stack, child ones included, so that MainFragment is shown again.
     */
    public static void resetFragmentNavigation()
    {
        final MainActivity activity = MainActivity.instance();
        if (activity == null)
        {
            Log.e(TAG, "resetFragmentNavigation failed: no valid instance of MainActivity is available");
            return;
        }
        resetFragmentNavigation(activity.getSupportFragmentManager());
    }

    private static void resetFragmentNavigation(FragmentManager fm)
    {
        // The whole stack is popped inclusively before the fragments are walked, so the walk sees
        // only what remains; if the pop throws, this manager's children are not visited.
        try { fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); }
        catch (Exception e) { return; }

        for (Fragment frag : fm.getFragments())
        {
            if (frag != null && frag.isAdded()) { resetFragmentNavigation(frag.getChildFragmentManager()); }
        }
    }

    /**
     * Fetches the product, then opens its page.
     */
    public static void navigateToProduct(String productId)
    {
        // The returned id is stored so that the shared listener acts only on this request's
        // answer; a null id means no request went out, so no progress is shown. A newer call
        // replaces the id, so only the latest of overlapping fetches opens a page.
        final String msgId = RequestManager.instance().getProduct(productId);
        if (msgId != null)
        {
            sGetProductMsgId = msgId;
            setBlockingProgressVisible(true);
        }
    }

    /**
     * Fetches the reward, then opens its page.
     */
    public static void navigateToReward(String rewardId)
    {
        final String msgId = RequestManager.instance().getReward(rewardId);
        if (msgId != null)
        {
            sGetRewardMsgId = msgId;
            setBlockingProgressVisible(true);
        }
    }

    private static final RequestManager.GetProductListener sGetProductListener = new RequestManager.GetProductListener()
    {
        @Override
        public void onGetProductSuccess(String msgId, Product product)
        {
            // Answers to other getProduct callers, or to a fetch that a newer one replaced, are
            // ignored; the id is cleared first, so a repeated answer cannot open the page twice.
            if (!msgId.equals(sGetProductMsgId)) { return; }
            sGetProductMsgId = "";
            setBlockingProgressVisible(false);
            // nanoTime as the unique tag gives each product page its own tag, so opening a second
            // product does not remove the first; false makes a throttled open retry instead of
            // vanishing.
            navigateToFragment(ProductFragment.newInstance(product), false, String.valueOf(System.nanoTime()));
        }

        @Override
        public void onGetProductError(String msgId, RequestManager.RequestError error)
        {
            if (!msgId.equals(sGetProductMsgId)) { return; }
            sGetProductMsgId = "";
            setBlockingProgressVisible(false);
            ToastUtil.showToast(R.string.product_not_available);
        }
    };

    private static final RequestManager.GetRewardListener sGetRewardListener = new RequestManager.GetRewardListener()
    {
        @Override
        public void onGetRewardSuccess(String msgId, Reward reward)
        {
            if (!msgId.equals(sGetRewardMsgId)) { return; }
            sGetRewardMsgId = "";
            setBlockingProgressVisible(false);
            // Same handling as products: a unique tag per page and retry-on-throttle.
            navigateToFragment(RewardFragment.newInstance(reward), false, String.valueOf(System.nanoTime()));
        }

        @Override
        public void onGetRewardError(String msgId, RequestManager.RequestError error)
        {
            if (!msgId.equals(sGetRewardMsgId)) { return; }
            sGetRewardMsgId = "";
            setBlockingProgressVisible(false);
            ToastUtil.showToast(R.string.reward_not_available);
        }
    };

    //================================================================
    // OUTSIDE ACTIONS
    //================================================================
    /**
     * Hands the items to the web checkout in the browser.
     */
    public static void checkout(boolean fromProductPage, CartItem[] items)
    {
        // Null or empty input sends no analytics event and opens no browser.
        if (items == null || items.length == 0) { return; }

        // Builds comma-joined sku:quantity pairs; items ABC with quantity 2 and XYZ with quantity
        // 1 give ABC:2,XYZ:1 and numItems 3.
        int numItems = 0;
        final StringBuilder itemList = new StringBuilder();
        for (CartItem item : items)
        {
            numItems += item.getQuantity();
            if (itemList.length() != 0) { itemList.append(','); }
            itemList.append(item.getSku()).append(':').append(item.getQuantity());
        }

        // The event is sent before the browser is launched, so it is recorded whatever the launch
        // does.
        new AnalyticsEventCheckout(getUser_2().getCardNumber(), getUser_2().getEmailAddress(), numItems, fromProductPage).send();
        // Uri.encode escapes the colons and commas (as %3A and %2C) before the list goes into the
        // checkout_uri format string.
        launchBrowserToURL(sContext.getString(R.string.checkout_uri, Uri.encode(itemList.toString())));
    }

    /**
     * Asks a scanner app for a code; MainActivity.onActivityResult brings the answer back.
     * Without a scanner app the callback gets null at once.
     */
    public static void launchProductScan(CodeScanCallback cb)
    {
        final MainActivity activity = MainActivity.instance();
        if (activity == null || cb == null) { return; }

        // Stored before launching so that handleProductScanResult can find it.
        sCodeScanCallback = cb;
        try
        {
            activity.startActivityForResult(new Intent(SCAN_ACTION), REQUEST_CODE_PRODUCT_SCAN);
        }
        catch (ActivityNotFoundException e)
        {
            // Cleared before the call back so a failed launch leaves no stored callback.
            sCodeScanCallback = null;
            cb.onCodeScanComplete(null);
        }
    }

    /**
     * Returns false for a request code that is not the scan's.
     */
    static boolean handleProductScanResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes are left for the caller to handle.
        if (requestCode != REQUEST_CODE_PRODUCT_SCAN) { return false; }

        // Taken and cleared before the result code is checked, so a cancelled scan also drops the
        // callback and no callback can run twice.
        final CodeScanCallback cb = sCodeScanCallback;
        sCodeScanCallback = null;
        if (cb != null && resultCode == Activity.RESULT_OK)
        {
            cb.onCodeScanComplete(data != null ? data.getStringExtra(SCAN_RESULT_EXTRA) : null);
        }
        return true;
    }

    public static void launchActivityForPhoneNumber(String phoneNumber, String phoneNumberFormatted, final String storeNumber)
    {
        // The call-store event is sent only from NavUtil's success callback, never when the launch
        // fails.
        NavUtil.launchActivityForPhoneNumber(MainActivity.instance(), phoneNumber, phoneNumberFormatted,
                                             R.string.failed_to_launch_dialer, R.string.call_store_confirm,
                                             new NavUtil.NavSuccessCallback()
                                             {
                                                 @Override
                                                 public void onNavSuccess()
                                                 {
                                                     new AnalyticsEventCallStore(getUser_2().getCardNumber(), getUser_2().getEmailAddress(), storeNumber).send();
                                                 }
                                             });
    }

    public static void launchActivityForDirections(String destination, final String storeNumber)
    {
        // The directions event, like the call-store one, is sent only from NavUtil's success
        // callback.
        NavUtil.launchActivityForDirections(MainActivity.instance(), destination,
                                            R.string.failed_to_launch_maps, R.string.get_directions_confirm,
                                            new NavUtil.NavSuccessCallback()
                                            {
                                                @Override
                                                public void onNavSuccess()
                                                {
                                                    new AnalyticsEventGetDirections(getUser_2().getCardNumber(), getUser_2().getEmailAddress(), storeNumber).send();
                                                }
                                            });
    }

    public static void launchBrowserToURL(String url)
    {
        NavUtil.launchBrowserToURL(MainActivity.instance(), url, R.string.failed_to_launch_browser);
    }

    //================================================================
    // LOCATION
    //================================================================
    public static Location getLocation(LocationAvailableCallback cb, int timeoutMs) { return LocationUtil.getLocation(cb, timeoutMs); }

    public static Location getMostRecentBestLocation() { return LocationUtil.getMostRecentBestLocation(); }

    public static boolean locationServicesAreAvailable() { return LocationUtil.locationServicesAreAvailable(); }

    public static void promptUserToEnableLocationServices()
    {
        // Uses REQUEST_CODE_LOCATION_SERVICES and this app's title and message strings for the
        // prompt.
        LocationUtil.promptUserToEnableLocationServices(MainActivity.instance(), REQUEST_CODE_LOCATION_SERVICES,
                                                        R.string.enable_location_services_title,
                                                        R.string.enable_location_services_msg);
    }

    /**
     * The maps stand-in is always present; the debug flag simulates its absence.
     */
    public static boolean googlePlayServicesAreAvailable() { return !Flags.DEBUG_SIMULATE_GOOGLE_PLAY_SERVICES_ERROR(); }

    //================================================================
    // KEYBOARD
    //================================================================
    public static void hideSoftKeyboardAfterShortDelay() { KeyboardUtil.hideSoftKeyboardAfterShortDelay(MainActivity.instance()); }

    public static void hideSoftKeyboardAfterShortDelay(boolean shouldTryForceDismiss)
    {
        KeyboardUtil.hideSoftKeyboardAfterShortDelay(MainActivity.instance(), shouldTryForceDismiss);
    }

    public static void hideSoftKeyboardImmediately() { KeyboardUtil.hideSoftKeyboardImmediately(MainActivity.instance()); }

    public static void showSoftKeyboardAfterShortDelay() { KeyboardUtil.showSoftKeyboardAfterShortDelay(MainActivity.instance()); }

    public static void setSoftInputModeAdjustResize() { KeyboardUtil.setSoftInputModeAdjustResize(MainActivity.instance()); }

    public static void setSoftInputModeAdjustPan() { KeyboardUtil.setSoftInputModeAdjustPan(MainActivity.instance()); }

    //================================================================
    // WINDOW, DECOR AND PROGRESS
    //================================================================
    /**
     * Lets the content draw behind the status and navigation bars (true) or below them (false).
     */
    public static void requestSetTranslucentDecor(boolean translucent)
    {
        // The flag is stored before applyDecor so that it, and the height getters, read the new
        // value; with no activity the flag is still kept.
        sTranslucentDecor = translucent;
        applyDecor();
    }

    public static boolean isTranslucentDecor() { return sTranslucentDecor; }

    /**
     * With a translucent decor, a tint keeps the navigation bar readable over the content.
     */
    public static void setNavigationTintEnabled(boolean enabled)
    {
        sNavigationTintEnabled = enabled;
        applyDecor();
    }

    /**
     * Rebuilds the decor from both flags on every call, so the same flags give the same result in
     * any call order; with no activity it does nothing.
     */
    static void applyDecor()
    {
        final MainActivity activity = MainActivity.instance();
        if (activity == null) { return; }

        final Window window = activity.getWindow();
        final View decor = window.getDecorView();
        final int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        // Only the three layout flags are set or cleared; other system UI bits already on the
        // decor are kept.
        decor.setSystemUiVisibility(sTranslucentDecor ? decor.getSystemUiVisibility() | layoutFlags
                                                      : decor.getSystemUiVisibility() & ~layoutFlags);
        // Needed for the status and navigation bar colors set below to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(sTranslucentDecor ? Color.TRANSPARENT : Color.BLACK);
        // Opaque black when not translucent; when translucent, the tint color if enabled,
        // otherwise transparent.
        window.setNavigationBarColor(!sTranslucentDecor ? Color.BLACK
                                                        : (sNavigationTintEnabled ? NAVIGATION_TINT_COLOR : Color.TRANSPARENT));
    }

    /**
     * Zero unless translucent, since only then does content draw under the bar and need that much
     * offset.
     */
    public static int getStatusHeightIfTranslucent() { return sTranslucentDecor ? getSystemBarHeight("status_bar_height") : 0; }

    public static int getNavigationHeightIfTranslucent() { return sTranslucentDecor ? getSystemBarHeight("navigation_bar_height") : 0; }

    /**
     * Looks up the framework dimension by name; getIdentifier returns 0 for an unknown name, which
     * gives 0 px.
     */
    private static int getSystemBarHeight(String dimenName)
    {
        final Resources res = sContext.getResources();
        final int id = res.getIdentifier(dimenName, "dimen", "android");
        return (id > 0 ? res.getDimensionPixelSize(id) : 0);
    }

    /**
     * Does nothing when no activity exists, as does setIndefiniteProgressVisible.
     */
    public static void setBlockingProgressVisible(boolean visible)
    {
        final MainActivity activity = MainActivity.instance();
        if (activity != null) { activity.setBlockingProgressVisible(visible); }
    }

    public static void setIndefiniteProgressVisible(boolean visible)
    {
        final MainActivity activity = MainActivity.instance();
        if (activity != null) { activity.setIndefiniteProgressVisible(visible); }
    }

    /**
     * Gives 0 when no activity exists, as does getActivityContentHeight.
     */
    public static int getActivityContentWidth()
    {
        final MainActivity activity = MainActivity.instance();
        return (activity != null ? ViewUtil.getActivityContentWidth(activity) : 0);
    }

    public static int getActivityContentHeight()
    {
        final MainActivity activity = MainActivity.instance();
        return (activity != null ? ViewUtil.getActivityContentHeight(activity) : 0);
    }

    public static int getDeviceNaturalOrientation() { return DeviceUtil.getDeviceNaturalOrientation(sContext); }

    /**
     * Android 4.1.x (the maker check of the name is left out; never true at minSdk 21).
     */
    public static boolean isLGDeviceRunning4_1_x() { return Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN; }

    //================================================================
    // VIEWS AND FORMATTING
    //================================================================
    public static boolean guardedAction(String key) { return ViewUtil.guardedAction(key); }

    public static int dpToPx(int dp) { return ViewUtil.dpToPx(dp); }

    public static void runOnGlobalLayout(View view, LayoutReadyListener listener, boolean forceLayout)
    {
        ViewUtil.runOnGlobalLayout(view, listener, forceLayout);
    }

    /**
     * Applies layout parameters changed on the view.
     */
    public static void doneLayout(View view) { view.requestLayout(); }

    public static String makeCurrencyFormattedString(float money) { return StringFormatter.makeCurrencyFormattedString(money); }

    public static String getCurrencySymbol() { return Localize.CURRENCY_SYMBOL(); }

    /**
     * Loads the app's font from the assets (pages are loaded with base URL file:///android_asset/).
     */
    public static String injectCustomFontStyleIntoHTML(String html)
    {
        return StringFormatter.injectCustomFontStyleIntoHTML(html, "Solido-Book", "fonts/Solido-Book.otf", "opentype");
    }

    /**
     * A relative image path is served by the host of base_uri.
     */
    public static String makeImageURL(String remoteUrl)
    {
        final Uri base = Uri.parse(sContext.getString(R.string.base_uri));
        // The path of base_uri is dropped: only its scheme, ://, its encoded authority and a
        // trailing slash form the prefix for relative image paths.
        return ImageUtil.makeImageURL(remoteUrl, "", base.getScheme() + "://" + base.getEncodedAuthority() + "/");
    }

    public static int getGradientResIdForPlatform(String platform)
    {
        // Gives one drawable per platform argument of ImageUtil's method; the four Nintendo
        // arguments share one drawable, the two Xbox arguments share another, and the first and
        // last arguments use the default.
        return ImageUtil.getGradientResIdForPlatform(platform,
                                                     R.drawable.gradient_platform_default,
                                                     R.drawable.gradient_platform_nintendo,
                                                     R.drawable.gradient_platform_nintendo,
                                                     R.drawable.gradient_platform_nintendo,
                                                     R.drawable.gradient_platform_nintendo,
                                                     R.drawable.gradient_platform_playstation,
                                                     R.drawable.gradient_platform_xbox,
                                                     R.drawable.gradient_platform_xbox,
                                                     R.drawable.gradient_platform_pc,
                                                     R.drawable.gradient_platform_default);
    }
}
