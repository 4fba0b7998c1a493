package com.cytavan.powerup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Test;

/** Links of the scheme DeepLinker names, opened while the app runs, each to its screen. */
public class DeepLinkTest extends JobTest {

    @Test
    public void aLinkOfTheSchemeOpensTheAppAtItsScreen() {
        launch();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme() + "://messages"));
        controller.newIntent(link);
        assertTrue(waitFor(() -> top() instanceof MessagesFragment, 5000));
    }

    /** Host, path and query (any case) choose the screen and what it starts with. */
    @Test
    public void eachLinkOpensItsScreenWithItsQuerySortAndFilters() {
        launch();
        Bundle args = open("search?q=%20mario%20&sortBy=priceAscending&filters=Platform:Console%20X,:bad", SearchFragment.class);
        assertEquals("mario", args.getString("mPendingQueryString"));
        assertEquals(SearchFragment.SORTBY_PRICEASCENDING, args.getInt("mSortPosition"));
        assertArrayEquals(new String[]{"Platform:Console X"}, args.getStringArray("mPendingFilters"));
        assertEquals("mario & luigi", open("search?q=mario%20%26%20luigi", SearchFragment.class).getString("mPendingQueryString"));
        args = open("SEARCH?Q=&sortBy=newest", SearchFragment.class);
        assertTrue(args.getBoolean("launchedWithEmptyQuery"));
        assertEquals(SearchFragment.SORTBY_POPULARITY, args.getInt("mSortPosition"));

        assertEquals("racer", open("trade/games/search?q=racer", TradeGamesFragment.class).getString("mMostRecentQueryString"));
        assertTrue(open("trade/electronics/search?q=", TradeElectronicsFragment.class).getBoolean("launchedWithEmptyQuery"));
        assertNull(open("trade/consoles?q=ignored", TradeConsolesFragment.class));
        open("Trade/Values", TradeValuesFragment.class);

        args = open("stores?zip=76051&type=LIST", SetHomeStoreFragment.class);
        assertEquals("76051", args.getString("mPendingZipSearch"));
        assertTrue(args.getBoolean("SetHomeStoreFragment.INITIALLY_SHOW_LIST_KEY"));

        open("product/100001", ProductFragment.class);
        // two links within the app's guard between navigations are both followed
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme() + "://messages")));
        open("trade/values", TradeValuesFragment.class);
    }

    /**
     * The tab hosts go back to the main screen's tab, from another screen too, and the app goes on
     * answering; another scheme or an unknown host changes nothing.
     */
    @Test
    public void tabLinksAndUnknownLinks() {
        launch();
        open("messages", MessagesFragment.class);
        // a main looper that never comes back fails the test instead of holding it
        java.util.Timer watchdog = new java.util.Timer(true);
        watchdog.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    throw new AssertionError("the app stopped answering");
                });
            }
        }, 20000);
        open("shop", MainFragment.class);
        settle(1000);
        watchdog.cancel();
        assertEquals(2, tab());
        open("trade/values", TradeValuesFragment.class);
        open("trade", MainFragment.class);
        assertEquals(1, tab());
        open("messages", MessagesFragment.class);
        open("home", MainFragment.class);
        assertEquals(0, tab());

        Fragment before = top();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme() + "://nowhere/messages")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("other://messages")));
        settle(800);
        assertSame(before, top());
    }

    /** Opens the link in the running app and returns the arguments of the screen it shows. */
    private Bundle open(String rest, Class<? extends Fragment> screen) {
        Fragment before = top();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme() + "://" + rest)));
        assertTrue(rest, waitFor(() -> screen.isInstance(top()) && (top() != before || screen == MainFragment.class), 5000));
        return top().getArguments();
    }

    private int tab() {
        return ((ViewPager) activity.findViewById(R.id.main_viewpager)).getCurrentItem();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }
}
