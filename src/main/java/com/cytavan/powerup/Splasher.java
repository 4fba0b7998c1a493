package com.cytavan.powerup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cytavan.powerup.utils.AnimUtil;

import java.util.HashSet;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * Utility to show a splash screen view. The splash screen is shown
 * in a transparent dialog, and its content scales and fades in from 0.9 scale.
 */
public class Splasher {
    private static final String TAG = "Splasher";

    // used to keep track of runnables we are suppose to run when the current splash is hidden
    final static HashSet<Runnable> _runWhenSplashHiddenSet = new HashSet<>();

    // used to keep track of the splash dialog currently showing.
    static Dialog _splashDialog = null;

    // set to true when we determined init tasks have completed
    static boolean _initTasksComplete = false;

    // set to true when we detect that minimum splash time has elapsed
    static boolean _minSplashTimeElapsed = false;

    /** Not used. */
    private Splasher() {
        super();
    }

    private final static Runnable _dismissSplashRunnable = new Runnable() {
        @Override
        public void run() {
            // The splash closes only when init is done and the banner is ready (or the 5 s cap has
            // fired). Whichever comes second triggers it. Resetting the flags makes any later call
            // do nothing.
            if (_initTasksComplete && _minSplashTimeElapsed && _splashDialog != null &&
                    _splashDialog.isShowing()) {
                // reset the flags to make sure we only run once
                _initTasksComplete = false;
                _minSplashTimeElapsed = false;

                // run all runnables submitted for when splash is hidden
                final HashSet<Runnable> toRun = new HashSet<>(_runWhenSplashHiddenSet);
                // clear from set
                _runWhenSplashHiddenSet.clear();
                for (Runnable r : toRun) {
                    // Runnables run while the dialog is still showing, before the fade starts.
                    // HashSet order is not defined.
                    r.run();
                }

                // animate out the splash
                try {
                    // Animation failures are ignored so the dismiss below is still scheduled.
                    final View splashRootView = _splashDialog.findViewById(R.id.splash_root);
                    splashRootView.animate().alpha(0).setDuration(400);
                } catch (Exception ex) {
                    // purposefully left empty
                }

                // dismiss dialog after slight delay so animation shows fully before hiding
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The 500 ms delay outlasts the 400 ms fade. Until this runs,
                            // _splashDialog stays non-null, so runnables added meanwhile wait for
                            // the next splash.
                            _splashDialog.dismiss();
                        } catch (Exception ex) {
                            // purposefully left empty
                        }
                        _splashDialog = null;
                    }
                }, 500);

            }
        }
    };

    /**
     * Shows a top-level splash view dialog. Clients must indicate when it's
     * time to hide the splash by invoking {@link #notifyBannerReady()}.
     *
     * @param parentActivity a non-null activity.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showSplash(final Activity parentActivity) {
        // All static state here is unsynchronized and also touched by main-looper handlers, so it
        // must stay on the UI thread.
        if (parentActivity == null || !App.currentThreadIsUIThread()) {
            throw new RuntimeException("Splasher.showSplash failed: bad param(s) or state");
        }

        if (parentActivity.isFinishing()) {
            Log.e(TAG, "showSplash failed: activity already finishing.");
            // Init tasks still run when the splash is skipped; only the dialog is left out.
            App.doInitTasks(new App.InitCallback() {
                @Override
                public void onInitComplete() {
                    // nothing to do
                }
            });
            return;
        }

        // A splash is already up, so a second one is not stacked on it.
        if (_splashDialog != null) {
            App.doInitTasks(new App.InitCallback() {
                @Override
                public void onInitComplete() {
                    // nothing to do
                }
            });
            return;
        }

        // reset the flags
        _initTasksComplete = false;
        // notifyBannerReady sets _minSplashTimeElapsed even when no splash exists. Without this
        // reset, a stale true would count for this splash.
        _minSplashTimeElapsed = false;

        // create splash dialog with proper view
        _splashDialog = new Dialog(parentActivity, R.style.TransparentDialogTheme);
        _splashDialog.setContentView(R.layout.dialog_splash);
        _splashDialog.setCancelable(false);
        _splashDialog.setCanceledOnTouchOutside(false);

        // if the dialog cannot be shown, skip the splash and just run init tasks
        try {
            _splashDialog.show();
        } catch (Exception e) {
            _splashDialog = null; // clear out
            App.doInitTasks(new App.InitCallback() { // and let app finish setup
                @Override
                public void onInitComplete() {
                    // nothing to do
                }
            });
            return; // nothing futher to do
        }
        final View contentView = _splashDialog.findViewById(R.id.splash_content);
        contentView.setVisibility(View.VISIBLE);

        // scale and fade in the content after a short delay
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Below KITKAT the content is shown at once, without the scale-in.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimUtil.scaleAndFadeIn(contentView, 0.9f, null, null, -3, true);
                }
            }, 50);
        }

        App.doInitTasks(new App.InitCallback() {
            @Override
            public void onInitComplete() {
                // init done; dismiss splash if min splash time has also elapsed
                _initTasksComplete = true;
                _dismissSplashRunnable.run();
            }
        });

        // treat the banner as ready after 5 seconds at the latest
        final Dialog shownDialog = _splashDialog;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // This timer is never cancelled. If this splash is no longer the current one,
                // it does nothing.
                if (_splashDialog == shownDialog) {
                    notifyBannerReady();
                }
            }
        }, 5000);
    }

    /**
     * Called to notify this Splasher that a banner is ready for display. The splash screen
     * is dismissed once init tasks have also completed. This function simply starts that process.
     *
     * @return true if a splash screen was or is being shown before this call, false if it was not.
     */
    public static boolean notifyBannerReady() {
        if (!App.currentThreadIsUIThread()) {
            throw new RuntimeException("Splasher.notifyBannerReady must be called on UI thread!");
        }

        // Read before the dismiss below can change it.
        boolean alreadyShowingSplash = (_splashDialog != null);

        _minSplashTimeElapsed = true;
        _dismissSplashRunnable.run();

        return alreadyShowingSplash;
    }

    /**
     * Runs a runnable object after the next time the splash screen is hidden. If no splash
     * screen exists, the runnable is posted to the UI thread.
     *
     * @param runnable the runnable to run; ignored if null
     */
    public static void runWhenSplashIsNextHidden(Runnable runnable) {
        if (runnable != null) {
            if (_splashDialog == null) {
                // Posted rather than run inline, so it runs after the caller returns.
                new Handler(Looper.getMainLooper()).post(runnable);
            } else {
                // Held in a set, so adding the same runnable twice runs it once.
                _runWhenSplashHiddenSet.add(runnable);
            }
        }
    }
}
