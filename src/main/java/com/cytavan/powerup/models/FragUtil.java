package com.cytavan.powerup.models;

import android.os.Handler;
import android.os.Looper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cytavan.powerup.BaseFragment;
import com.cytavan.powerup.MainActivity;
import com.cytavan.powerup.R;
import com.cytavan.utilities.events.ResetFragmentNavigationEvent;
import com.cytavan.utilities.utils.EventUtil;
import com.cytavan.utilities.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for navigation in main_container. Entry names have the form "ClassName:"
 * or "ClassName:uniqueTag". navigateToFragment builds them, and the navigateBack* methods match
 * them by prefix.
 */
@SuppressWarnings("unused")
public class FragUtil {

    private static final String TAG = FragUtil.class.getSimpleName();

    /**
     * Uses the MainActivity instance and returns false when there is none.
     */
    public static boolean fragmentExistsWithViewCreated(Class<? extends BaseFragment> cls) {
        FragmentActivity homeActivity = MainActivity.instance();
        if (homeActivity == null) {
            return false;
        } else {
            return fragmentExistsWithViewCreated(homeActivity.getSupportFragmentManager(), cls);
        }
    }

    /**
     * Depth-first search through this manager's fragments and their child managers. Matching uses
     * isInstance, so subclasses of cls count. Only BaseFragment entries are checked or descended
     * into. A null fm or cls gives false.
     */
    public static boolean fragmentExistsWithViewCreated(FragmentManager fm, Class<? extends BaseFragment> cls) {
        if (fm == null || cls == null) {
            return false;
        }
        List<Fragment> fragList = fm.getFragments();
        if (fragList == null) {
            return false;
        }
        for (Fragment frag : fragList) {
            if (frag != null && frag instanceof BaseFragment) {
                if (cls.isInstance(frag)) {
                    boolean viewCreated = ((BaseFragment)frag).viewCreated();
                    if (viewCreated) {
                        return true;
                    }
                }
                if (!frag.isAdded()) {
                    continue;
                }
                FragmentManager childFragmentManager = frag.getChildFragmentManager();
                if (fragmentExistsWithViewCreated(childFragmentManager, cls)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Get the name of the latest entry on top of the backstack.
    public static String getLatestTopfragment() {
        // Returns an empty string, not null, when there is no MainActivity instance or the back
        // stack is empty.
        if (MainActivity.instance() != null) {
            if (MainActivity.instance().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                return MainActivity.instance().getSupportFragmentManager().getBackStackEntryAt(MainActivity.instance().getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            }
        }
        return "";
    }

    /**
     * Goes back on the FragmentManager's back stack to the newest entry tagged with cls:(some-tag).
     * @param cls               Class name
     * @param activity          Activity calling the method
     * @return The fragment of that entry, or null if none was found.
     */
    public static BaseFragment navigateBackToNewestFragment(FragmentActivity activity, Class<? extends BaseFragment> cls) {
        return navigateBackToNewestFragment(activity, cls, false);
    }

    public static BaseFragment navigateBackToOldestFragment(FragmentActivity activity, Class<? extends BaseFragment> cls) {
        return navigateBackToOldestFragment(activity, cls, false);
    }

    /**
     * Scans from index 0 upward, so the oldest entry whose name starts with "ClassName:" wins.
     * Unlike the Oldest variant, no matching fragment in fragList is required. The result comes
     * from fm.findFragmentByTag(searchTag), read after the try block. Returns null when no entry
     * name matches.
     */
    public static BaseFragment navigateBackToRequestedFragment(FragmentActivity activity, Class<? extends BaseFragment> cls, boolean forceRecreate) {

        if (activity == null) {
            LogUtil.Log.e(TAG, "navigateBackToOldestFragment failed: no valid activity instance available.");
            return null;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm == null) {
            LogUtil.Log.e(TAG, "navigateBackToOldestFragment failed: FragmentManager unavailable.");
            return null;
        }

        List<Fragment> fragList = fm.getFragments();
        if (fragList == null) {
            LogUtil.Log.e(TAG, "navigateBackToOldestFragment failed: fragment list unavailable.");
            return null;
        }

        for (int position = 0; position < fm.getBackStackEntryCount(); position++) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(position);
            if (entry == null) {
                continue;
            }
            String searchTag = entry.getName();
            // The trailing colon stops com.x.Foo from matching entries named for com.x.FooBar.
            if (searchTag == null || !searchTag.startsWith(cls.getName() + ":")) {
                continue;
            }

            if (forceRecreate) {
                BaseFragment toUpdate = (BaseFragment) fm.findFragmentByTag(searchTag);
                if (toUpdate != null) {
                    toUpdate.setToJustCreated();
                }
            }
            try {
                fm.popBackStackImmediate(entry.getName(), 0);
            } catch (Exception e) {
                // ignore
            }
            return (BaseFragment)fm.findFragmentByTag(searchTag);
        }
        return null;
    }

    /**
     * Overload without a unique tag, so the computed tag is "ClassName:".
     */
    public static <T extends BaseFragment> void navigateToFragment(FragmentActivity activity, T newFragment, boolean pastMsRequirement) {
        FragUtil.navigateToFragment(activity, newFragment, pastMsRequirement, null);
    }


    /**
     * Tries to remove all fragments.
     * */
    public static void resetFragmentNavigation(FragmentActivity activity) {
        if (activity == null) {
            LogUtil.Log.e(TAG, ".resetFragmentNavigation failed: no valid instance of Activity is available");
            return;
        }

        // Child managers are cleared too. The event is dispatched only after the whole tree is
        // processed, even when nothing was removed.
        FragUtil.resetFragmentNavigationRec(activity.getSupportFragmentManager());
        EventUtil.dispatch(new ResetFragmentNavigationEvent());
    }

    /**
     * Recursive function called from resetFragmentNavigation.
     * */
    private static void resetFragmentNavigationRec(FragmentManager fm) {
        if (fm == null) {
            return;
        }
        try {
            // Pop the whole back stack (inclusive)
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            // If this call throws, the children of this manager are not visited.
            return;
        }

        List<Fragment> fragList = fm.getFragments();
        if (fragList == null) {
            return;
        }
        for (Fragment frag: fragList) {
            // Only fragments that are added are descended into.
            if (frag == null || !frag.isAdded()) {
                continue;
            }
            FragmentManager childFragmentManager = frag.getChildFragmentManager();
            resetFragmentNavigationRec(childFragmentManager);
        }
    }


    /**
     * Goes back on the back stack to the newest entry tagged with the given fragment class.
     *
     * @param activity The Activity performing the fragment navigation.
     * @param cls The class of the fragment instance to go to.
     * @param force If true, mark the fragment as just created.
     * @return The requested fragment or null if it can't be found.
     * */
    public static BaseFragment navigateBackToNewestFragment(FragmentActivity activity, Class<? extends BaseFragment> cls, boolean force) {

        if (activity == null) {
            LogUtil.Log.e(TAG, "navigateBackToOldestFragment failed: no valid activity instance available.");
            return null;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm == null) {
            LogUtil.Log.e(TAG, "navigateBackToOldestFragment failed: FragmentManager unavailable.");
            return null;
        }

        List<Fragment> fragList = fm.getFragments();
        if (fragList == null) {
            LogUtil.Log.e(TAG, "navigateBackToOldestFragment failed: fragment list unavailable.");
            return null;
        }

        // Scans from the last index down. With matching entries at 1 and 4, this picks 4 and the
        // Oldest variant picks 1.
        for (int position = fm.getBackStackEntryCount()-1; position >= 0; position--) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(position);
            if (entry == null) {
                continue;
            }
            String searchTag = entry.getName();
            if (searchTag == null || !searchTag.startsWith(cls.getName() + ":")) {
                continue;
            }

            // An entry only counts if a BaseFragment in fragList has a tag equal to the entry
            // name. Otherwise the scan moves on to the next entry.
            for (Fragment fragment: fragList) {
                if (fragment == null || !(fragment instanceof BaseFragment)) {
                    continue;
                }
                if (!fragment.getTag().equals(searchTag)) {
                    continue;
                }

                // The flag is set before navigating back, not after.
                if (force) {
                    ((BaseFragment)fragment).setToJustCreated();
                }
                try {
                    fm.popBackStackImmediate(entry.getName(), 0);
                } catch (Exception e) {
                    // ignore
                }
                return (BaseFragment) fragment;
            }
        }
        return null;
    }


    /**
     * Goes back on the back stack to the oldest entry tagged with the given fragment class.
     *
     * @param activity The Activity performing the fragment navigation.
     * @param cls The class of the fragment instance to go to.
     * @param force If true, mark the fragment as just created.
     * @return The requested fragment or null if it can't be found.
     * */
    public static BaseFragment navigateBackToOldestFragment(FragmentActivity activity, Class<? extends BaseFragment> cls, boolean force) {

        if (activity == null) {
            LogUtil.Log.e(TAG, "navigateBackToOldestFragment failed: no valid activity instance available.");
            return null;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm == null) {
            LogUtil.Log.e(TAG, "navigateBackToOldestFragment failed: FragmentManager unavailable.");
            return null;
        }

        List<Fragment> fragList = fm.getFragments();
        if (fragList == null) {
            LogUtil.Log.e(TAG, "navigateBackToOldestFragment failed: fragment list unavailable.");
            return null;
        }

        // Same as the Newest variant, except the scan starts at index 0, so the earliest matching
        // entry wins.
        for (int position = 0; position < fm.getBackStackEntryCount(); position++) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(position);
            if (entry == null) {
                continue;
            }
            String searchTag = entry.getName();
            if (searchTag == null || !searchTag.startsWith(cls.getName() + ":")) {
                continue;
            }

            for (Fragment fragment: fragList) {
                if (fragment == null || !(fragment instanceof BaseFragment)) {
                    continue;
                }
                if (!fragment.getTag().equals(searchTag)) {
                    continue;
                }

                if (force) {
                    ((BaseFragment)fragment).setToJustCreated();
                }
                try {
                    fm.popBackStackImmediate(entry.getName(), 0);
                } catch (Exception e) {
                    // ignore
                }
                return (BaseFragment) fragment;
            }
        }
        return null;
    }


    /**
     * Tries to navigate to the requested fragment. If navigation is currently throttled,
     * the request is dropped or retried shortly.
     *
     * @param activity The Activity performing the fragment navigation.
     * @param newFragment The fragment to navigate to.
     * @param pastMsRequirement If true, this navigation is dropped if performed too fast;
     *                          otherwise it is retried later.
     * @param uniqueTag If present, use this tag in combination with the class name to
     *                  uniquely identify the instance.
     * */
    public static <T extends BaseFragment> void navigateToFragment(FragmentActivity activity, T newFragment, boolean pastMsRequirement, final String uniqueTag) {

        // A null fragment is ignored without logging; a null activity is logged.
        if (newFragment == null) {
            return;
        }

        if (activity == null) {
            LogUtil.Log.e(TAG, ".navigateToFragment failed: no valid instance of Activity is available");
            return;
        }

        // Example: com.x.Foo with uniqueTag "42" gives "com.x.Foo:42", and a null or empty
        // uniqueTag gives "com.x.Foo:". getClass() is the runtime class, so a subclass instance is
        // found only by passing the subclass to navigateBack*.
        final String tag = uniqueTag == null || uniqueTag.length() == 0 ?
                newFragment.getClass().getName() + ":" :
                newFragment.getClass().getName() + ":" + uniqueTag;

        // Protection to prevent multiple navigations happening at the same time
        long currentMs = System.currentTimeMillis();
        // A new call is throttled while any retry is pending; every call is throttled within
        // 350 ms of the last navigation that got through. Example: the last one was at t=1000 and
        // a call comes at t=1200. With pastMsRequirement false it retries at 1300 (still
        // throttled) and at 1400, where it proceeds.
        if ((!sRetryInProgress && !sNavigateRunnableList.isEmpty()) || currentMs - sLastNavigateMs < 350) {
            if (!pastMsRequirement) {
                Runnable navigateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable must remove itself before retrying. Otherwise the list
                        // never empties and every later call stays throttled. Retries always pass
                        // false, so they repeat every 100 ms until one gets through.
                        sNavigateRunnableList.remove(this);
                        sRetryInProgress = true;
                        try {
                            FragUtil.navigateToFragment(activity, newFragment, false, uniqueTag);
                        } finally {
                            sRetryInProgress = false;
                        }
                    }
                };
                sNavigateRunnableList.add(navigateRunnable);
                new Handler(Looper.getMainLooper()).postDelayed(navigateRunnable, 100);
            }
            return;
        }
        int fragmentEnterAnim = newFragment.getEnterAnimResId();
        int fragmentExitAnim = newFragment.getExitAnimResId();
        int fragmentPopEnterAnim = newFragment.getPopEnterAnimResId();
        int fragmentPopExitAnim = newFragment.getPopExitAnimResId();

        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            Fragment existing = fm.findFragmentByTag(tag);
            // A fragment already found under the computed tag is removed in its own step before
            // the new one is added.
            if (existing != null) {
                // Remove an existing fragment with the same tag first
                FragmentTransaction remove = fm.beginTransaction();
                remove.remove(existing);
                remove.commit();
                fm.executePendingTransactions();
            }

            FragmentTransaction ft = fm.beginTransaction();
            // Adds and replaces fragments
            if (fragmentEnterAnim == 0 && fragmentExitAnim == 0 && fragmentPopEnterAnim == 0 && fragmentPopExitAnim == 0) {
                // The default transition applies only when no custom animation is set and
                // pastMsRequirement is true. Retried calls pass false, so they switch without it.
                if (pastMsRequirement) {
                    // Animate the transitions in a simple way (fragment open transition)
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                }
            } else {
                ft.setCustomAnimations(fragmentEnterAnim, fragmentExitAnim, fragmentPopEnterAnim, fragmentPopExitAnim);
            }
            // A fragment that already has its own tag keeps it here, while the computed tag is
            // still used on the next line. navigateBack* finds it only if the two are equal.
            ft.replace(R.id.main_container, newFragment, newFragment.getTag() != null ? newFragment.getTag() : tag);
            ft.addToBackStack(tag);
            ft.commit();

            fm.executePendingTransactions();
            // Set only when nothing above threw, so a logged failure leaves the throttle window
            // unchanged.
            sLastNavigateMs = currentMs;
        } catch (Exception e) {
        	LogUtil.Log.e(TAG, LogUtil.fullThrowableString(e));
        }
    }

    /**
     * Pending retries. While this list is not empty, every new navigateToFragment call is throttled.
     */
    private static final List<Runnable> sNavigateRunnableList = new ArrayList<>();
    /**
     * True while a pending retry is running its navigateToFragment call.
     */
    private static boolean sRetryInProgress = false;
    /**
     * Milliseconds since the epoch. Starting at 0 means the first call is never throttled by time.
     */
    private static long sLastNavigateMs = 0;

    private static int sTransitionBGCounter = 0;

}
