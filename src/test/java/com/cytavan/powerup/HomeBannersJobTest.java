/*
 * Checks where the home banners come from: first from the running backend, then, with the backend
 * stopped, from the copies saved on the device, and finally, with those saved copies cleared, from
 * the backups built into the app. Each check looks at the banner count, the page indicators and
 * the first call to action. While the backend is up, the first three banners are tapped; each
 * opens a different screen or link, and `back` returns home between taps. `newProcess` destroys
 * the activity and resets BannerManager's static cache, so the next `launch()` has to load banners
 * again.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.cytavan.powerup.utils.SharedPrefUtil;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Home banners: from the stand-in, then with the stand-in down the saved ones, then the backups. */
public class HomeBannersJobTest extends JobTest {

    @Test
    public void bannersComeFromTheStandInAndFallBackWhenItIsDown() throws Exception {
        launch();
        assertBanners(4, "SHOP NEW RACING GAMES");
        tapBanner(0, SearchFragment.class);
        // The search opened by the first banner must finish loading and report its result count
        // for the banner's query.
        assertTrue(waitFor(() -> text(R.id.fragment_search_numresultstextview).equals("2 for space racer"), 8000));
        back();
        // a screen left is told of window insets no more
        Field insetsListeners = MainDrawerLayout.class.getDeclaredField("sWindowInsetsAvailableListeners");
        insetsListeners.setAccessible(true);
        assertTrue(((Set<?>) insetsListeners.get(null)).stream().noneMatch(listener -> listener instanceof SearchFragment));
        tapBanner(1, ProductFragment.class);
        assertEquals("Star Patrol: Frontier", text(R.id.product_title_textview));
        back();
        tapBanner(2, MainFragment.class);
        // The third banner keeps the main screen and starts an activity for a web link instead;
        // the started intent's data is checked.
        assertEquals("http://localhost:18080/web/trade-offers", shadowOf(activity).getNextStartedActivity().getDataString());

        // the stand-in stops (JobTest stops it again after the class); each launch is a new process
        server.stop();
        // Banner memory is cleared here, so 4 banners after this launch can come only from the
        // saved copies, not from the stopped server.
        newProcess();
        launch();
        assertBanners(4, "SHOP NEW RACING GAMES");
        newProcess();
        // With the saved copies cleared as well, only the built-in backups remain, and there are 3
        // of them.
        SharedPrefUtil.getSharedPrefs(App.context(), "BannerManager").edit().clear().commit();
        launch();
        assertBanners(3, "SHOP NEW GAMES");
    }

    private void assertBanners(int count, String firstCallToAction) {
        settle(500);
        assertEquals(count, ((ViewPager) activity.findViewById(R.id.fragment_home_viewpager)).getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.fragment_home_splashindicator3_view).isShown());
        // The fourth indicator shows only when there are more than 3 banners: 4 banners show it, 3
        // banners hide it.
        assertEquals(count > 3, activity.findViewById(R.id.fragment_home_splashindicator4_view).isShown());
        assertFalse(activity.findViewById(R.id.fragment_home_splashindicator5_view).isShown());
        assertEquals(firstCallToAction, text(R.id.home_promocalloutttextview));
    }

    private void tapBanner(int position, Class<? extends Fragment> opens) {
        ((ViewPager) activity.findViewById(R.id.fragment_home_viewpager)).setCurrentItem(position);
        settle(400);
        click(R.id.home_promocalloutttextview);
        assertTrue(opens.getSimpleName(), waitFor(() -> opens.isInstance(
                activity.getSupportFragmentManager().findFragmentById(R.id.main_container)), 8000));
    }

    private void back() {
        settle(400);
        activity.onBackPressed();
        // The return is complete only when the home pager is back in the view tree.
        assertTrue(waitFor(() -> activity.findViewById(R.id.fragment_home_viewpager) != null, 8000));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A new process: the activity gone and the banner manager's memory empty. */
    private void newProcess() throws ReflectiveOperationException {
        controller.pause().stop().destroy();
        // Clearing the controller keeps the class's @After step from destroying the same activity
        // a second time.
        controller = null;
        Field banners = BannerManager.class.getDeclaredField("sHomeBanners");
        banners.setAccessible(true);
        ((TreeSet<?>) banners.get(null)).clear();
        // A retrieval time of 0, together with the emptied banner set, makes the next launch load
        // banners again instead of using what is held in memory.
        Field time = BannerManager.class.getDeclaredField("sBannerRetrievalTimeMs");
        time.setAccessible(true);
        time.setLong(null, 0);
    }
}
