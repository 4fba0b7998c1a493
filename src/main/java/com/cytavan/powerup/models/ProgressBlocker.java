/*
 * Shows a full-screen blocking progress dialog over an Activity and hides it again on request, on
 * Back, or after a maximum time. All state is static: a weak reference to the single current
 * dialog and the time of the last show or hide, which both the Back handler and the auto-hide
 * timer consult. Delayed work runs on one main-looper Handler. Callers must pass the same view ids
 * when hiding as when showing, because the hide path looks the views up by those ids.
 */
package com.cytavan.powerup.models;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.cytavan.powerup.MainActivity;
import com.cytavan.utilities.utils.AnimUtil;
import com.cytavan.utilities.utils.AssertUtil;

import java.lang.ref.WeakReference;

public class ProgressBlocker
{
    private static final String TAG = ProgressBlocker.class.getSimpleName();

    public static final String BLOCKING_PROGRESS_DIALOG = "BLOCKING_PROGRESS_DIALOG";

    /**
     * Updated on every show and every hide; a Back press within 1000 ms of it is ignored, and the
     * auto-hide timer compares against it.
     */
    private static long sLastBlockingProgressTimeMs = 0;
    /**
     * Held weakly, so the dialog can be collected; a cleared reference reads as not visible and
     * lets the next show build a new dialog.
     */
    private static WeakReference<Dialog> sDialogRef = new WeakReference<Dialog>(null);

    public interface BlockingProgressHost {
        boolean isBlockingProgressVisible();
        void setBlockingProgressVisible(final boolean toShow);
    }

    private static class HandlerHolder {
        /**
         * Created by class initialization on the first getHandler call and bound to the main
         * looper, so posted runnables run on the UI thread.
         */
        private static final Handler handler = new Handler(Looper.getMainLooper());
    }

    private static Handler getHandler(){
        return HandlerHolder.handler;
    }

    private ProgressBlocker() { } // static class cannot create

    public static boolean isBlockingProgressVisible()
    {
        // Enforce UI thread
        AssertUtil.assertUiThread("ProgressBlocker.isBlockingProgressVisible must be called on UI thread.");

        final Dialog dialog = sDialogRef.get();
        boolean isVisible = false;
        if( dialog != null ) {
            try{
                if(dialog.isShowing()) {
                    isVisible = true;
                }
            }
            catch(Exception ignored) {
            }
        }
        return isVisible;
    }

    public static void setBlockingProgressVisible(
            final Activity context,
            final int themeResourceId,
            final int layoutResourceId,
            final int rootViewResourceId,
            final int spinnerViewResourceId,
            final long showForMaximumTimeMillis,
            final boolean toShow
    )
    {
        // Enforce UI thread
        AssertUtil.assertUiThread("ProgressBlocker.setBlockingProgressVisible must be called on UI thread.");

        if( context == null ) {
            return;
        }

        final Dialog dialog = sDialogRef.get();

        // Are we toggling visibility?
        if( toShow )
        {
            // Create dialog
            if(dialog == null)
            {
                // A show call only builds a dialog when none is current; a second show while one
                // exists does nothing, leaving the existing timer and timestamp as they were.
                final Dialog newDialog = new Dialog(context, themeResourceId) {
                    @Override
                    public void onBackPressed() {
                        // Back is ignored for the first second after the last show or hide; after
                        // that the dialog is dismissed, and the static reference is cleared only
                        // if it still points at this dialog, so a newer dialog stays referenced.
                        if(System.currentTimeMillis() - sLastBlockingProgressTimeMs > 1000)
                        {
                            try{
                                super.onBackPressed();
                                if(sDialogRef.get() == this) {
                                    sDialogRef = new WeakReference<Dialog>(null);
                                }
                            }
                            catch(Exception ignored) {
                            }
                            // Back is also forwarded to the main activity, but only while it is in
                            // the foreground.
                            MainActivity navActivity = MainActivity.instance();
                            if(navActivity != null && navActivity.isInForeground()) {
                                navActivity.onBackPressed();
                            }
                        }
                    }
                };
                sDialogRef = new WeakReference<Dialog>(newDialog);
                // Lets the content lay out behind the navigation bar with stable insets, on
                // Lollipop and later and only when the window exists.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && newDialog.getWindow() != null)
                {
                    final int uiOptions =
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

                    newDialog.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                }
                newDialog.setContentView(layoutResourceId);
                newDialog.setCancelable(true);
                newDialog.setCanceledOnTouchOutside(false);

                final View rootView = newDialog.findViewById(rootViewResourceId);
                final View spinnerView = newDialog.findViewById(spinnerViewResourceId);

                if(rootView != null)
                {
                    rootView.setVisibility(View.VISIBLE);
                    rootView.setAlpha(0.0f);
                }

                final WeakReference<View> blockerViewRef = new WeakReference<View>(rootView);
                final WeakReference<View> spinnerViewRef = new WeakReference<View>(spinnerView);

                // Fade in the blocker after a short delay
                getHandler().postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                                 final View blockerView = blockerViewRef.get();
                                                 final View spinnerView = spinnerViewRef.get();
                                                 // After 600 ms, the spinner and fade-in start only
                                                 // if both views are still alive and the root is
                                                 // still VISIBLE; the hide path sets the root GONE,
                                                 // so a dialog hidden within 600 ms never fades in.
                                                 if (blockerView != null && spinnerView != null && blockerView.getVisibility() == View.VISIBLE)
                                                 {
                                                     AnimUtil.showCustomSpinner(spinnerView, 800);
                                                     AnimUtil.fadeIn(blockerView, 400L, null, 3, true);
                                                 }
                                             }
                                         },
                        600
                );

                try{
                    newDialog.show();
                }
                catch(Exception ignored) {
                }

                // Hide again after the maximum amount of time
                sLastBlockingProgressTimeMs = System.currentTimeMillis();
                final WeakReference<Activity> contextRef = new WeakReference<Activity>(context);
                getHandler().postDelayed(new Runnable() {
                                             @Override
                                             public void run() {
                                                 // Hides only if no show or hide has happened since
                                                 // this timer was posted. With a 10000 ms maximum:
                                                 // shown at 0, the check at 10000 sees 10000 > 9900
                                                 // and hides; hidden at 5000 and shown again at 8000,
                                                 // this old timer sees 2000 and skips, leaving the
                                                 // new timer to fire at 18000.
                                                 if (System.currentTimeMillis() - sLastBlockingProgressTimeMs > showForMaximumTimeMillis - 100) {
                                                     // If the Activity has been collected, contextRef
                                                     // yields null and the early return leaves the dialog
                                                     // showing.
                                                     setBlockingProgressVisible(contextRef.get(), themeResourceId, layoutResourceId, rootViewResourceId, spinnerViewResourceId, showForMaximumTimeMillis, false);
                                                 }
                                             }
                                         },
                        showForMaximumTimeMillis
                );
            }
        }
        // Destroy dialog
        else if(dialog != null)
        {
            final View rootView = dialog.findViewById(rootViewResourceId);
            final View spinnerView = dialog.findViewById(spinnerViewResourceId);

            // Stops the spinner and fade-in animations, then sets the root GONE, which also keeps
            // the pending 600 ms runnable from starting them.
            if(rootView != null){
                AnimUtil.cancelAnimForView(rootView);
            }
            if(spinnerView != null){
                AnimUtil.cancelAnimForView(spinnerView);
            }

            if(rootView != null){
                rootView.setVisibility(View.GONE);
            }

            try{
                dialog.dismiss();
            }
            catch(Exception ignored) {
            }

            // Recording the hide time makes any earlier auto-hide timer skip, and makes Back be
            // ignored for the next second.
            sLastBlockingProgressTimeMs = System.currentTimeMillis();
            sDialogRef = new WeakReference<Dialog>(null);
        }
    }
}
