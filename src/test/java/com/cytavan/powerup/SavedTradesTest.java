/*
 * Checks the saved-trades list of a signed-in basic member through its row views, using
 * TradeJobsTest's static helpers for sign-in, the drawer and reading row texts. A single test
 * follows the whole job: tapping an expired trade, then selection, where a long press, row taps,
 * Select all, the Done and Edit menu items and Delete each change the footer and the rows' check
 * boxes. footer() joins the Delete and Select-all labels with "|" so that each step is one string
 * comparison, and checked() reads which drawable each row's check view was built from.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/** Saved trades: tapping an expired trade updates its estimate; the selection that Edit, Select all, Done and Delete act on. */
public class SavedTradesTest extends JobTest {

    @Test
    public void theSelectionFollowsTapsSelectAllAndDoneAndIsWhatGetsDeleted() {
        launch();
        TradeJobsTest.signIn(this, "basic@example.com", "basic123");
        TradeJobsTest.openDrawer(this);
        click(R.id.drawer_bottomview_savedtradestextview);
        // rowsStart checks the list's first row texts, given as one "|"-joined string.
        TradeJobsTest.rowsStart(this, R.id.savedtrades_listview, "Active (1)|Shadow Street|");
        ListView list = (ListView) activity.findViewById(R.id.savedtrades_listview);
        // an expired trade asks for a new estimate instead of opening
        View expired = TradeJobsTest.rowAt(this, list, 1);
        // Tapping the expired row must add it to the active count while SavedTradesFragment stays
        // on screen.
        list.performItemClick(expired, 1, 0);
        TradeJobsTest.rowsStart(this, R.id.savedtrades_listview, "Active (2)|");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SavedTradesFragment);

        longPress(list, "Shadow Street");
        // A long press starts selection with that row already ticked, so Delete counts 1.
        assertEquals("Delete (1)|Select all", footer());
        assertEquals(Boolean.TRUE, checked(list, "Shadow Street"));
        assertEquals(Boolean.FALSE, checked(list, "Game Console Y Slim 250GB"));
        tap(list, "Game Console Y Slim 250GB");
        assertEquals("Delete (2)|Deselect all", footer());
        click(R.id.savedtrades_selectalltextview);
        // Select all while every row is selected clears them all: Delete loses its count and is
        // disabled.
        assertEquals("Delete|Select all", footer());
        assertTrue(!activity.findViewById(R.id.savedtrades_deletetextview).isEnabled());
        // Settles before the same button is tapped a second time.
        settle(400);
        click(R.id.savedtrades_selectalltextview);
        assertEquals("Delete (2)|Deselect all", footer());
        // Done ends the selection; Edit starts an empty one
        menuItem(R.id.action_done);
        menuItem(R.id.action_edit);
        assertEquals("Delete|Select all", footer());
        tap(list, "Game Console Y Slim 250GB");
        click(R.id.savedtrades_deletetextview);
        // Deleting the one selected trade leaves a total of 1, and only Shadow Street stays
        // listed.
        assertTrue(waitFor(() -> App.getTradesTotalCount() == 1, 3000));
        TradeJobsTest.rowsStart(this, R.id.savedtrades_listview, "Active (1)|Shadow Street|");
    }

    private String footer() {
        return TradeJobsTest.text(activity.getWindow().getDecorView(), R.id.savedtrades_deletetextview) + "|"
                + TradeJobsTest.text(activity.getWindow().getDecorView(), R.id.savedtrades_selectalltextview);
    }

    private void menuItem(int id) {
        // Runs the toolbar item as a tap would, settling on both sides so the taps are spaced as a
        // user's.
        settle(400);
        ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
        settle(400);
    }

    private void longPress(ListView list, String title) {
        View row = row(list, title);
        int position = list.getPositionForView(row);
        // Calls the list's long-click listener directly, so it throws if the list has none set.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        pump();
    }

    private void tap(ListView list, String title) {
        settle(400);
        View row = row(list, title);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        pump();
    }

    /** Whether the row shows its box as ticked, or null while it shows neither. */
    private Boolean checked(ListView list, String title) {
        // getCreatedFromResId tells which drawable resource the background came from: TRUE for
        // checkbox_checked, FALSE for checkbox_empty, null for anything else.
        int box = shadowOf(row(list, title).findViewById(R.id.savedtrade_listitem_checkview).getBackground()).getCreatedFromResId();
        return box == R.drawable.checkbox_checked ? Boolean.TRUE : box == R.drawable.checkbox_empty ? Boolean.FALSE : null;
    }

    private static View row(ListView list, String title) {
        // Searches only the rows laid out at the moment, so the row must be on screen; if none
        // matches it throws AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(TradeJobsTest.text(list.getChildAt(i), R.id.savedtrade_listitem_titletextview))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }
}
