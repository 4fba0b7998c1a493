// Stand-in for the push SDK's push manager: a per-install id and the push opt-in sent to the backend stand-in.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.urbanairship.UAirship;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

public class PushManager
{
    private static final String TAG = "PushManager";
    private static final String PREFS_NAME = "com.urbanairship.push.PushManager";
    private static final String KEY_APID = "apid";

    private static final PushManager sInstance = new PushManager();

    public static PushManager shared()
    {
        return sInstance;
    }

    /** A stable id for this install, made once and kept in SharedPreferences; null before takeOff. */
    public synchronized String getAPID()
    {
        final Context ctx = UAirship.getApplicationContext();
        if (ctx == null)
            return null;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String apid = prefs.getString(KEY_APID, null);
        if (apid == null) {
            apid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_APID, apid).commit();
        }
        return apid;
    }

    public static void enablePush()
    {
        sendOptIn(true);
    }

    public static void disablePush()
    {
        sendOptIn(false);
    }

    private static void sendOptIn(final boolean optIn)
    {
        UAirship.runInBackground(new Runnable() {
            @Override
            public void run()
            {
                try {
                    final JSONObject body = new JSONObject().put("opt_in", optIn);
                    UAirship.request("POST", "push", body.toString());
                    Log.i(TAG, "push opt-in set to " + optIn);
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "push opt-in " + optIn + " failed", e);
                }
            }
        });
    }
}
