/*
 * Shows a toast for a host only when the host exists, is not paused and still has an Activity.
 * Otherwise the call silently does nothing. There are two parallel overload chains, one taking a
 * string resource id and one taking literal text. The short forms default to LENGTH_SHORT and to a
 * gravity of Integer.MAX_VALUE, which means "keep the toast's default position". Any exception
 * while building or showing the toast is swallowed.
 */
package com.cytavan.utilities.utils;

import android.app.Activity;
import android.widget.Toast;

import com.cytavan.utilities.interfaces.PausableActivityInterface;

/**
 * Encapsulates properly using the Android Toast API.
 */
public class ToastUtil {
    private ToastUtil() {}

    public static void showToast(final PausableActivityInterface<? extends Activity> pai, final int messageResId) {
        showToast(pai, messageResId, Toast.LENGTH_SHORT);
    }

    public static void showToast(final PausableActivityInterface<? extends Activity> pai, final int messageResId, final int duration) {
        // Integer.MAX_VALUE marks "no gravity", so the 0, 0 offsets passed alongside it are never
        // applied.
        showToast(pai, messageResId, duration, Integer.MAX_VALUE, 0, 0);
    }

    public static void showToast(final PausableActivityInterface<? extends Activity> pai,
                                 final int messageResId,
                                 final int duration,
                                 final int gravity,
                                 final int xOffset,
                                 final int yOffset) {
        // A paused host gets no toast. This covers failure toasts raised from dialog clicks that
        // arrive after the screen has paused.
        if (pai == null || pai.isPaused()) {
            return;
        }

        final Activity activity = pai.activity();
        if (activity == null) {
            return;
        }

        try {
            // The resource id is resolved by the activity. An unknown id throws, and the catch
            // below absorbs it.
            final Toast toast = Toast.makeText(activity, messageResId, duration);
            // Any value other than the sentinel, including 0, is applied together with its
            // offsets.
            if (gravity != Integer.MAX_VALUE) {
                toast.setGravity(gravity, xOffset, yOffset);
            }
            toast.show();
        } catch (Exception e) {
            // toast failures are ignored
        }
    }

    public static void showToast(final PausableActivityInterface<? extends Activity> pai, final String message) {
        showToast(pai, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(final PausableActivityInterface<? extends Activity> pai, final String message, final int duration) {
        showToast(pai, message, duration, Integer.MAX_VALUE, 0, 0);
    }

    public static void showToast(final PausableActivityInterface<? extends Activity> pai,
                                 final String message,
                                 final int duration,
                                 final int gravity,
                                 final int xOffset,
                                 final int yOffset) {
        if (pai == null || pai.isPaused()) {
            return;
        }

        final Activity activity = pai.activity();
        if (activity == null) {
            return;
        }

        try {
            // Same flow as the resource-id version, but the text is shown as given.
            final Toast toast = Toast.makeText(activity, message, duration);
            if (gravity != Integer.MAX_VALUE) {
                toast.setGravity(gravity, xOffset, yOffset);
            }
            toast.show();
        } catch (Exception e) {
            // toast failures are ignored
        }
    }
}
