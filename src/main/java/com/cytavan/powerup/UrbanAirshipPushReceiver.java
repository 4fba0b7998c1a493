/*
 * Turns Urban Airship push broadcasts into analytics events and, for opened notifications, into
 * navigation to MainActivity. A registration-finished broadcast sends a registered event. A
 * notification-opened broadcast sends an acted-on event, then checks whether the payload carries
 * an action from ACTIVITY_ACTIONS. Only when none is present does it route the optional message
 * id, either to a foreground MainActivity or into a fresh launch intent. Both events take the card
 * number and email from App.getUser_2() and the device id from PushManager.shared().getAPID().
 */
package com.cytavan.powerup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytavan.powerup.analytics.AnalyticsEventBase;
import com.cytavan.powerup.analytics.AnalyticsEventPushNotification;
import com.urbanairship.actions.ActionUtils;
import com.urbanairship.push.PushManager;
import com.urbanairship.util.UAStringUtil;
import com.cytavan.utilities.utils.LogUtil.Log;

public class UrbanAirshipPushReceiver extends BroadcastReceiver {
    private static final String TAG = "UrbanAirshipPushReceiver";

    /**
     * Actions that open their own activity, so no MainActivity launch is needed.
     */
    private static String[] ACTIVITY_ACTIONS = {
        "deep_link_action",
        "open_external_url_action",
        "landing_page_action"
    };

    /**
     * The Rich Push message ID key.
     */
    public static final String EXTRA_MESSAGE_ID_KEY = "_uamid";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive: " + intent.getAction());

        if ("com.urbanairship.push.REGISTRATION_FINISHED".equals(intent.getAction())) {
            new AnalyticsEventPushNotification(AnalyticsEventBase.AnalyticsEventType.PUSH_NOTIFICATION_REGISTERED,
                App.getUser_2().getCardNumber(),
                App.getUser_2().getEmailAddress(),
                PushManager.shared().getAPID(),
                true
            ).send();
        }

        if ("com.urbanairship.push.NOTIFICATION_OPENED".equals(intent.getAction())) {
            new AnalyticsEventPushNotification(AnalyticsEventBase.AnalyticsEventType.PUSH_NOTIFICATION_ACTED_ON,
                App.getUser_2().getCardNumber(),
                App.getUser_2().getEmailAddress(),
                PushManager.shared().getAPID(),
                true
            ).send();

            // If none of the registered actions opens its own activity, open MainActivity
            if (!ActionUtils.containsRegisteredActions(intent.getExtras(), ACTIVITY_ACTIONS)) {
                // May be null when no MainActivity instance exists, so each branch below checks it
                // before use.
                MainActivity main = MainActivity.instance();
                Intent i = null;

                final String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID_KEY); // May be null!
                if (UAStringUtil.isEmpty(messageId)) {
                    Log.i(TAG, "Notified of a notification opened with NO id");
                    // Without an id there is nothing to hand over, so a MainActivity already in
                    // the foreground is left alone.
                    if (main != null && main.isInForeground()) {
                        return;
                    }
                    i = new Intent(context, MainActivity.class);
                }
                else {
                    Log.i(TAG, "Notified of a notification opened with id " + messageId);
                    if (main != null && main.isInForeground()) {
                        // The id is written into the activity's existing intent so
                        // handlePendingPushMessage can read it the same way it would from a launch
                        // intent.
                        main.getIntent().putExtra("com.cytavan.powerup.MESSAGE_ID_RECEIVED", messageId);
                        main.handlePendingPushMessage();
                        return; // if MainActivity is already active, assume it can handle push notification.
                    }
                    i = new Intent(context, MainActivity.class);
                    i.putExtra("com.cytavan.powerup.MESSAGE_ID_RECEIVED", messageId);
                }

                // Re-engaged via push notification, clear MainActivity's stack.
                i.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                context.startActivity(i);
            }
        }

    }

}
