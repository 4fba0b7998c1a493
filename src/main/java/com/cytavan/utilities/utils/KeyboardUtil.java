/*
 * Shows and hides the soft keyboard and sets how an activity's window reacts to it. Showing relies
 * on the visibility flag the activity reports through KeyboardUtilActivityInterface instead of
 * asking the system. Hiding targets the window that holds the content view. Each delayed variant
 * posts the same work to the main looper after TIME_UNTIL_SYS_KEY_HIDE_SHOW_COMPLETE_MS, so a
 * request made while the system is still showing or hiding the keyboard takes effect afterwards.
 */
package com.cytavan.utilities.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.cytavan.utilities.interfaces.KeyboardUtilActivityInterface;

public class KeyboardUtil {
    /**
     * Both delayed variants wait this 350 ms. Each call posts its own Runnable, so nothing cancels
     * an earlier delayed request.
     */
    private static final int TIME_UNTIL_SYS_KEY_HIDE_SHOW_COMPLETE_MS = 350;

    /**
     * Set the soft input mode to "adjust pan".
     */
    public static void setSoftInputModeAdjustPan(Activity activity) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Set the soft input mode to "adjust resize".
     */
    public static void setSoftInputModeAdjustResize(Activity activity) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Requests that the keyboard be shown for the specified activity right away, unless it is
     * already visible.
     * 
     * @param kbActivity
     */
    public static void showSoftKeyboardImmediately(final KeyboardUtilActivityInterface<? extends Activity> kbActivity) {
        if (kbActivity == null) {
            return;
        }

        // If the keyboard IS NOT already showing, then go ahead and try to present it
        if (!isSoftKeyboardVisible(kbActivity)) {
            InputMethodManager imm = (InputMethodManager) kbActivity.activity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the current state, so the visibility check above is what keeps
            // this call from hiding a keyboard already on screen.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    public static void showSoftKeyboardAfterShortDelay(final KeyboardUtilActivityInterface<? extends Activity> kbActivity) {
        // kbActivity is checked only when the Runnable runs, through showSoftKeyboardImmediately,
        // so a null argument does nothing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboardImmediately(kbActivity);
            }
        }, TIME_UNTIL_SYS_KEY_HIDE_SHOW_COMPLETE_MS);
    }

    public static void hideSoftKeyboardImmediately(final Activity activity) {
        hideSoftKeyboardImmediately(activity, true);
    }

    public static void hideSoftKeyboardImmediately(final Activity activity, final boolean shouldTryForceDismiss) {
        if (activity == null) {
            return;
        }
        IBinder ibWindowToken;
        try {
            // Any failure while finding the content view or its token, such as a window with no
            // decor yet, ends the call without hiding the keyboard.
            ibWindowToken = activity.getWindow().getDecorView().findViewById(android.R.id.content).getWindowToken();
        } catch (Exception e) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard even if it was shown explicitly, while HIDE_IMPLICIT_ONLY
        // leaves an explicitly shown keyboard up.
        imm.hideSoftInputFromWindow(ibWindowToken, shouldTryForceDismiss ? 0 : InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideSoftKeyboardAfterShortDelay(final Activity activity) {
        hideSoftKeyboardAfterShortDelay(activity, true);
    }

    public static void hideSoftKeyboardAfterShortDelay(final Activity activity, final boolean shouldTryForceDismiss) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                IBinder ibWindowToken;

                // The activity is checked when the Runnable runs, so the lookups below use its
                // window as it is at that moment.
                if (activity == null) {
                    return;
                }
                try {
                    ibWindowToken = activity.getWindow().getDecorView().findViewById(android.R.id.content).getWindowToken();
                } catch (Exception e) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ibWindowToken, shouldTryForceDismiss ? 0 : InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }, TIME_UNTIL_SYS_KEY_HIDE_SHOW_COMPLETE_MS);
    }

    public static boolean isSoftKeyboardVisible(final KeyboardUtilActivityInterface<? extends Activity> kbActivity) {
        boolean bKeyboardVisible = false;
        if (kbActivity != null) {
            bKeyboardVisible = kbActivity.isSoftKeyboardVisible();
        }
        return bKeyboardVisible;
    }

}
