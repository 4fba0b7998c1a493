/*
 * Launches the app as a guest and checks the start screen. It confirms the toolbar shows the
 * drawer icon and that tapping the pager's tabs by label moves the current page. It then opens the
 * drawer and checks that the guest entries are visible while the drawer's other bottom view is
 * hidden.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** The start: splash, init tasks, the main screen's tabs and a guest's drawer. */
public class StartTest extends JobTest {

    @Test
    public void startShowsTheTabsAndAGuestsDrawer() {
        launch();
        // the home button shows the drawer indicator, not the up arrow
        Drawable home = ((Toolbar) activity.findViewById(R.id.action_bar)).getNavigationIcon();
        // The navigation icon comes wrapped in an InsetDrawable, so the check unwraps it and
        // compares the resource its inner drawable was made from; a bare drawable fails the
        // instanceof and so the assertion.
        assertTrue(home instanceof InsetDrawable
                && shadowOf(((InsetDrawable) home).getDrawable()).getCreatedFromResId() == R.drawable.ic_drawer);
        ViewPager pages = (ViewPager) activity.findViewById(R.id.main_viewpager);
        // The pager opens on page 0, the page the HOME tab returns to at the end.
        assertEquals(0, pages.getCurrentItem());

        tab("TRADE");
        assertEquals(1, pages.getCurrentItem());
        assertNotNull(findText("Make a trade"));
        tab("SHOP");
        assertEquals(2, pages.getCurrentItem());
        tab("HOME");
        assertEquals(0, pages.getCurrentItem());

        ActionBarManager.instance().openDrawer();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer animates open, so its state is polled for up to 3000 ms rather than read at
        // once.
        assertTrue(waitFor(() -> drawer.isDrawerOpen(Gravity.START), 3000));
        View pane = activity.findViewById(R.id.container_drawer);
        // Each of these four entries must be visible, not just present; a null id lookup would
        // throw instead of failing the assertion.
        for (int id : new int[]{R.id.drawer_bottomview_nonpur_signintextview, R.id.drawer_bottomview_nonpur_rewardstextview,
                R.id.drawer_bottomview_nonpur_messagestextview, R.id.drawer_bottomview_nonpur_abouttextview}) {
            assertTrue(pane.findViewById(id).isShown());
        }
        assertTrue(!pane.findViewById(R.id.drawer_bottomview).isShown());
    }

    private void tab(String name) {
        // The tab strip's first child is the container whose children are the individual tabs.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_tabs)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View t = tabs.getChildAt(i);
            // A tab matches only when its first child's text equals the name exactly, and every
            // match is clicked; non-ViewGroup children are skipped, and if nothing matches no
            // click happens and the caller's page check fails.
            if (t instanceof ViewGroup && name.equals(((TextView) ((ViewGroup) t).getChildAt(0)).getText().toString())) {
                t.performClick();
            }
        }
        // Gives the pager time to finish scrolling before the caller reads getCurrentItem.
        settle(500);
    }
}
