/*
 * Launches other apps (map directions, a map location, the dialer, a browser) on behalf of a
 * PausableActivityInterface host, and provides small builders for the Intents involved. The three
 * launchActivityFor methods first show an OK/Cancel dialog through AlertDialogUtil, and only the
 * OK listener builds and starts the Intent. That listener reaches the host through a
 * WeakReference, resolved at click time, and does nothing if the host has been collected. A launch
 * failure is reported as a toast using failStrResId, which ToastUtil drops while the host is
 * paused. safeLaunchIntent instead logs the failure and reports the outcome as a boolean.
 */
package com.cytavan.utilities.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.cytavan.utilities.interfaces.PausableActivityInterface;

import java.lang.ref.WeakReference;

public class NavUtil {
    /**
     * Used only as the log tag in safeLaunchIntent.
     */
    private static final String TAG = "NavUtil";

    // continue after the called activity has been launched
    public interface NavSuccessCallback {
        /**
         * Invoked only after startActivity returned without throwing. It is never called on Cancel
         * or on a failed launch.
         */
        void onNavSuccess();
    }

    public static void launchActivityForDirections(
      final PausableActivityInterface<? extends Activity> pai,
      final String destination,
      final int failStrResId,
      final int messageResId,
      final NavSuccessCallback navSuccess) {
        if (pai == null) {
            return;
        }
        // An empty or null destination toasts the failure at once and never shows the dialog.
        if (destination == null || destination.length() == 0) {
            ToastUtil.showToast(pai, failStrResId);
            return;
        }

        // The listener keeps only a weak reference, so a dialog outliving its screen does not keep
        // the host reachable.
        final WeakReference<PausableActivityInterface<? extends Activity>> pRef =
          new WeakReference(pai);
        final DialogInterface.OnClickListener onOkay = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                final PausableActivityInterface<? extends Activity> whileResumed = pRef.get();
                if (whileResumed == null) {
                } else {
                    try {
                        // forceGoogleMaps pins an explicit component. If that app is not
                        // installed, startActivity throws ActivityNotFoundException, which the
                        // catch turns into the failure toast.
                        final Intent intent =
                          new DirectionsIntent.Builder(destination).forceGoogleMaps().build();
                        whileResumed.activity().startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.showToast(whileResumed, failStrResId);
                        // Returning here skips the success callback.
                        return;
                    }

                    // success if whileResumed is still here
                    if (navSuccess != null && pRef.get() != null) {
                        navSuccess.onNavSuccess();
                    }
                }
            }
        };

        // Passing a null title shows only the message. Cancel has no listener, so only OK can
        // launch anything.
        AlertDialogUtil.showAlertDialog(
          pai,
          null,
          messageResId,
          android.R.string.ok,
          android.R.string.cancel,
          onOkay,
          null);
    }

    /**
     * Unlike the other two dialog launchers, this one does not check lat, lng or label for empty
     * values and takes no success callback.
     */
    public static void launchActivityForMap(
      final PausableActivityInterface<? extends Activity> pai,
      final String label,
      final String lat,
      final String lng,
      final int failStrResId,
      final int messageResId) {
        if (pai == null) {
            return;
        }

        final WeakReference<PausableActivityInterface<? extends Activity>> pRef =
          new WeakReference(pai);
        final DialogInterface.OnClickListener onOkay = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                final PausableActivityInterface<? extends Activity> whileResumed = pRef.get();
                if (whileResumed == null) {
                } else {
                    try {
                        final Intent intent =
                          new MapIntent.Builder().setLatLngLabel(lat, lng, label).build();
                        whileResumed.activity().startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.showToast(whileResumed, failStrResId);
                    }
                }
            }
        };

        AlertDialogUtil.showAlertDialog(
          pai,
          null,
          messageResId,
          android.R.string.ok,
          android.R.string.cancel,
          onOkay,
          null);
    }

    /**
     * Follows the same flow as launchActivityForDirections, but the dialog also shows the given
     * title.
     */
    public static void launchActivityForPhoneNumber(
      final PausableActivityInterface<? extends Activity> pai,
      final String phoneNumber,
      final String title,
      final int failStrResId,
      final int messageResId,
      final NavSuccessCallback navSuccess) {
        if (pai == null) {
            return;
        }

        if (phoneNumber == null || phoneNumber.length() == 0) {
            ToastUtil.showToast(pai, failStrResId);
            return;
        }

        final WeakReference<PausableActivityInterface<? extends Activity>> pRef =
          new WeakReference(pai);
        final DialogInterface.OnClickListener onOkay = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int i) {
                final PausableActivityInterface<? extends Activity> whileResumed = pRef.get();
                if (whileResumed == null) {
                } else {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call. forceCall is not used here.
                        final Intent intent = new CallIntent.Builder(phoneNumber).build();
                        whileResumed.activity().startActivity(intent);
                    } catch (Exception e) {
                        ToastUtil.showToast(whileResumed, failStrResId);
                        return;
                    }

                    // success if whileResumed is still here
                    if (navSuccess != null && pRef.get() != null) {
                        navSuccess.onNavSuccess();
                    }
                }
            }
        };

        AlertDialogUtil.showAlertDialog(
          pai,
          title,
          messageResId,
          android.R.string.ok,
          android.R.string.cancel,
          onOkay,
          null);
    }

    /**
     * Opens the URL directly, with no confirmation dialog. A null host, a missing activity or an
     * empty URL returns silently without any toast.
     */
    public static final void launchBrowserToURL(
      final PausableActivityInterface<? extends Activity> pai,
      final String url,
      final int failStrResId) {
        if (pai != null) {
            final Activity activity = pai.activity();
            if (activity != null && url != null && url.length() != 0) {
                final Intent intent = new BrowserIntent.Builder(url).build();
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    ToastUtil.showToast(pai, failStrResId);
                }
            }
        }
    }

    /**
     * Returns true only when startActivity did not throw. A failure goes to LogUtil.Log.e, so it
     * also reaches CrashLogUtil.
     */
    public static boolean safeLaunchIntent(
      final PausableActivityInterface<? extends Activity> pai, final Intent intent) {
        if (pai != null) {
            final Activity activity = pai.activity();
            if (activity != null) {
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (Exception e) {
                    LogUtil.Log.e(TAG, "ERROR:" + e.getMessage());
                }
            }
        }
        return false;
    }

    public static class BrowserIntent {
        public static class Builder {
            /**
             * Each builder holds one Intent, and build returns that same instance. Setters called
             * after build therefore still change the Intent already handed out.
             */
            private Intent intent;

            public Builder(final String URL) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(URL));
            }

            public Intent build() {
                return intent;
            }
        }
    }

    public static class DirectionsIntent {
        public static class Builder {
            private Intent intent;

            public Builder(String addressOrQuery) {
                intent = new Intent(Intent.ACTION_VIEW);
                // appendQueryParameter encodes the destination, so "1 Main St" becomes
                // daddr=1%20Main%20St.
                String url = "http://maps.google.com/maps";
                Uri uri = Uri.parse(url);
                Uri uriWithDaddr = uri.buildUpon()
                  .appendQueryParameter("daddr", addressOrQuery)
                  .build();
                intent.setData(uriWithDaddr);
            }

            public Intent build() {
                return intent;
            }

            public Builder forceGoogleMaps() {
                // An explicit component bypasses the app chooser and intent resolution.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                return this;
            }
        }
    }

    public static class MapIntent {
        public static class Builder {
            private Intent intent;
            /**
             * Stays null until a setter runs, and each setter replaces the previous one, so the
             * last setter wins. build copies it into the Intent each time it is called.
             */
            private Uri uri;

            public Builder() {
                intent = new Intent(Intent.ACTION_VIEW);
            }

            public Intent build() {
                intent.setData(uri);
                return intent;
            }

            /**
             * Sets the content to display in the maps activity.
             */
            public Builder setLatLng(String lat, String lng) {
                // lat "1.5" and lng "2.5" give geo:1.5,2.5.
                uri = Uri.parse("geo:" + lat + "," + lng);
                return this;
            }

            /**
             * Sets the content to display in the maps activity.
             */
            public Builder setLatLngLabel(String lat, String lng, String label) {
                // The label is concatenated as is, without encoding, before parsing.
                String location = "geo:0,0?q=" + lat + "," + lng + "(" + label + ")";
                uri = Uri.parse(location);
                return this;
            }

            /**
             * Sets the content to display in the maps activity.
             */
            public Builder setLatLngZoom(String lat, String lng, String zoom) {
                // lat "1.5", lng "2.5" and zoom "10" give geo:1.5,2.5?z=10.
                String location = "geo:" + lat + "," + lng + "?z=" + zoom;
                uri = Uri.parse(location);
                return this;
            }

            /**
             * Sets the content to display in the maps activity.
             */
            public Builder setLocationQuery(String locationQuery) {
                // The query text is appended raw, for example geo:0,0?q=coffee.
                String location = "geo:0,0?q=" + locationQuery;
                uri = Uri.parse(location);
                return this;
            }
        }
    }

    public static class CalendarIntent {
        public static class Builder {
            private Intent intent;

            public Builder() {
                intent = new Intent(Intent.ACTION_INSERT);
                // ACTION_INSERT with this event directory type opens the calendar's new-event
                // editor. The setters below only prefill its fields.
                intent.setType("vnd.android.cursor.dir/event");
            }

            public Intent build() {
                return intent;
            }

            public Builder setAllDay(boolean allDay) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
                return this;
            }

            /**
             * CalendarContract expects milliseconds since the epoch for the begin and end extras.
             */
            public Builder setBeginTime(long time) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time);
                return this;
            }

            public Builder setEndTime(long time) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, time);
                return this;
            }

            public Builder setLocation(String location) {
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
                return this;
            }

            public Builder setTitle(String title) {
                intent.putExtra(CalendarContract.Events.TITLE, title);
                return this;
            }
        }
    }

    public static class EmailIntent {
        public static class Builder {
            private Intent intent;

            public Builder() {
                intent = new Intent(Intent.ACTION_VIEW);
                // The mailto URI carries no address. Recipients travel only in EXTRA_EMAIL.
                intent.setData(Uri.fromParts("mailto", "", null));
            }

            public Intent build() {
                return intent;
            }

            public Builder setBody(String body) {
                intent.putExtra(Intent.EXTRA_TEXT, body);
                return this;
            }

            public Builder setRecipient(String recipientEmailAddress) {
                // Wraps the address in a one-element array. Any later call replaces the whole
                // recipient list rather than adding to it.
                return setRecipients(new String[] {recipientEmailAddress});
            }

            public Builder setRecipients(String[] recipientEmailAddresses) {
                intent.putExtra(Intent.EXTRA_EMAIL, recipientEmailAddresses);
                return this;
            }

            public Builder setSubject(String subject) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                return this;
            }
        }
    }

    public static class CallIntent {
        public static class Builder {
            private Intent intent;

            public Builder(String phoneNumber) {
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
            }

            public Intent build() {
                return intent;
            }

            public Builder forceCall() {
                // ACTION_CALL places the call immediately. Without the CALL_PHONE permission,
                // starting it throws a SecurityException.
                intent.setAction(Intent.ACTION_CALL);
                return this;
            }
        }
    }
}
