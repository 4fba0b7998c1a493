// Stand-in for the push SDK's entry point: keeps the application context and reaches the backend stand-in.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.urbanairship.richpush.RichPushManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UAirship
{
    private static final String TAG = "UAirship";
    private static final String CONFIG_ASSET = "airshipconfig.properties";
    private static final String KEY_HOST_URL = "hostURL";
    private static final int TIMEOUT_MS = 15000;

    private static Context sContext;
    private static String sHostURL;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    /**
     * Reads the host address from the config asset, keeps the application context and, as the SDK
     * does at take-off, refreshes the rich-push inbox. Each call takes the given application, as a
     * test host makes a new one per test in the same JVM.
     */
    public static synchronized void takeOff(Application app)
    {
        sContext = app.getApplicationContext();
        final Properties props = new Properties();
        try (InputStream in = app.getAssets().open(CONFIG_ASSET)) {
            props.load(in);
        } catch (IOException e) {
            Log.e(TAG, "takeOff: cannot read " + CONFIG_ASSET, e);
        }
        String host = props.getProperty(KEY_HOST_URL);
        if (host != null) {
            host = host.trim();
            if (host.length() == 0)
                host = null;
            else if (!host.endsWith("/"))
                host += "/";
        }
        sHostURL = host;
        Log.i(TAG, "takeOff: host " + sHostURL);
        RichPushManager.shared().refreshMessages();
    }

    /** The application context kept by takeOff, or null before it. */
    public static synchronized Context getApplicationContext()
    {
        return sContext;
    }

    /** The host address from the config asset, ending in '/', or null. */
    public static synchronized String getHostURL()
    {
        return sHostURL;
    }

    /** Runs r on the stand-in's background thread. */
    public static void runInBackground(Runnable r)
    {
        sExecutor.execute(r);
    }

    /** Runs r on the main thread: at once when already there, else posted. */
    public static void runOnMainThread(Runnable r)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            sMainHandler.post(r);
    }

    /**
     * Sends one request to hostURL + path and returns the response body. A JSON body, when given,
     * is sent as application/json. Any status from 400 up, or no host, throws.
     */
    public static String request(String method, String path, String jsonBody) throws IOException
    {
        final String host = getHostURL();
        if (host == null)
            throw new IOException("no hostURL: takeOff has not read " + CONFIG_ASSET);
        final HttpURLConnection conn = (HttpURLConnection) new URL(host + path).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (jsonBody != null) {
                final byte[] bytes = jsonBody.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            final int code = conn.getResponseCode();
            final InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    final byte[] chunk = new byte[4096];
                    int n;
                    while ((n = is.read(chunk)) != -1)
                        buf.write(chunk, 0, n);
                }
            }
            final String body = buf.toString("UTF-8");
            if (code >= 400)
                throw new IOException(method + " " + path + " answered " + code + ": " + body);
            return body;
        } finally {
            conn.disconnect();
        }
    }
}
