package com.cytavan.powerup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import backend.BackendServer;
import com.cytavan.powerup.analytics.Analytics;

/**
 * Runs the program as a phone would: the backend stand-in on this machine, MainActivity under
 * Robolectric, and the loopers and the started ResourceService driven while answers come.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected static BackendServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private Bitmap frame;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = BackendServer.start(18080);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @After
    public void finishActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the program and waits until the splash has gone and the main screen is shown. */
    protected MainActivity launch() {
        // frames follow the clock that pump() advances, so endless animations don't hold idle()
        ShadowChoreographer.setPaused(true);
        // a new process starts with no RequestManager (its receiver belongs to the old application) or
        // ActionBarManager,
        // no cached preferences, no pending navigation
        com.cytavan.powerup.utils.SharedPrefUtil.clearSharedPrefsCache();
        com.cytavan.utilities.utils.SharedPrefUtil.clearSharedPrefsCache();
        try {
            for (Class<?> singleton : new Class<?>[]{RequestManager.class, ActionBarManager.class}) {
                java.lang.reflect.Field instance = singleton.getDeclaredField("sInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            java.lang.reflect.Field navigations = App.class.getDeclaredField("sNavigateRunnableList");
            navigations.setAccessible(true);
            ((java.util.List<?>) navigations.get(null)).clear();
            // nor an analytics send in flight (its answer went with the old main looper) or just made
            java.lang.reflect.Field waiting = Analytics.class.getDeclaredField("_waitingOnAnalyticsSend");
            waiting.setAccessible(true);
            ((java.util.concurrent.atomic.AtomicBoolean) waiting.get(null)).set(false);
            java.lang.reflect.Field lastSend = Analytics.class.getDeclaredField("_lastSendTimeMs");
            lastSend.setAccessible(true);
            ((java.util.concurrent.atomic.AtomicLong) lastSend.get(null)).set(0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.setup().visible().get();
        assertTrue("main screen", waitFor(() -> Splasher._splashDialog == null && MainFragment.instance() != null
                && MainFragment.instance().getView() != null, 30000));
        return activity;
    }

    /** Idles the main looper and runs the services the app started, until the condition holds. */
    protected boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    /** Lets the program run for a while. */
    protected void settle(long ms) {
        waitFor(() -> false, ms);
    }

    /**
     * Runs what is due on the main looper, with the program's clock following the real one (never
     * ahead of it), and draws the window as the phone's renderer would (scrolling and drawer
     * animations move in draw).
     */
    protected void pump() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        View decor = activity == null ? null : activity.getWindow().getDecorView();
        if (decor != null && decor.getWidth() > 0 && decor.getHeight() > 0) {
            if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            }
            decor.draw(new Canvas(frame));
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ResourceService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(ResourceService.class, started).create().startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scheme of the app's links, as DeepLinker holds it. */
    protected static String scheme() {
        try {
            java.lang.reflect.Field f = DeepLinker.class.getDeclaredField("SCHEME");
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A location fix from the phone's GPS at this place. */
    protected void fixAt(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /** Waits as a user does before the next tap: past the app's 350 ms guards, which read the real clock. */
    protected void userPause() {
        settle(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        pump();
    }

    /** Taps a view at a user's pace: after the app's 350 ms guards against repeated taps. */
    protected void click(int id) {
        userPause();
        View v = activity.findViewById(id);
        assertTrue("view " + activity.getResources().getResourceEntryName(id), v != null);
        v.performClick();
        pump();
    }

    /** The first shown view under the window whose text contains the words. */
    protected TextView findText(String words) {
        return findText(activity.getWindow().getDecorView(), words);
    }

    private static TextView findText(View v, String words) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(words)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), words);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
