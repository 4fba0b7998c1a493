/*
 * Drives the signed-in member's game library against the local backend: it moves and deletes items
 * between the have, want and had tabs, works the library buttons on the product page, and handles
 * the suggestions list. The helpers read the library from the screen. `list` finds a tab's child
 * fragment and its list, `titles`, `shows` and `row` read the rows that are laid out, `pick` runs
 * a row's popup menu entry, and `toast` waits for the latest toast text. One test changes a list
 * directly on the server over HTTP, so the app's request runs into data that has changed on the
 * server.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The game library's have, want and had lists, the product page's library buttons and the suggestions. */
public class GameLibraryTest extends JobTest {

    /**
     * Signs in as the member, opens the library from the drawer and waits up to 10 s until the
     * have tab shows at least one row.
     */
    private void openLibrary() {
        launch();
        MemberListsTest.signIn(this);
        click(R.id.drawer_bottomview_gamelibrarytextview);
        assertTrue("have list", waitFor(() -> !titles(GameLibraryHaveFragment.class).isEmpty(), 10000));
        settle(400);
    }

    /**
     * Returns null while the tab's fragment or its view has not been created yet; `titles` allows
     * for this, but `row` would fail on it.
     */
    private ListView list(Class<?> tab) {
        Fragment library = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (Fragment f : library.getChildFragmentManager().getFragments()) {
            if (tab.isInstance(f) && f.getView() != null) {
                return f.getView().findViewById(R.id.gamelibrary_child_listview);
            }
        }
        return null;
    }

    /** The titles the tab's list shows, each followed by "|". */
    private String titles(Class<?> tab) {
        StringBuilder titles = new StringBuilder();
        ListView list = list(tab);
        // Only rows that are currently laid out as children are read, so titles scrolled out of
        // view are not seen.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.gamelibrary_listitem_titletextview);
            if (t != null) {
                titles.append(t.getText()).append('|');
            }
        }
        return titles.toString();
    }

    private boolean shows(Class<?> tab, String title) {
        // Adding the "|" makes this a whole-title match: "Racer" matches the text "Racer|" but not
        // "Racer 2|".
        return titles(tab).contains(title + "|");
    }

    /** The row of the tab's list with the title. */
    private View row(Class<?> tab, String title) {
        ListView list = list(tab);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.gamelibrary_listitem_titletextview);
            if (t != null && t.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test with the missing title instead of returning null to the caller.
        throw new AssertionError("no row " + title);
    }

    /** Opens the row's menu and picks the entry whose title holds the words. */
    private void pick(View row, String words) {
        // Tapping the menu area opens a popup menu; Robolectric keeps the latest one so its
        // entries can be read.
        row.findViewById(R.id.gamelibrary_listitem_menulayout).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // The match is case-sensitive and has no break, so every entry whose title contains
            // the words is run, not only the first.
            if (menu.getItem(i).getTitle().toString().contains(words)) {
                Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
        }
        pump();
    }

    private boolean selected(int buttonId) {
        // A library button counts as selected when the text of its first child is drawn in opaque
        // white.
        return ((TextView) ((ViewGroup) activity.findViewById(buttonId)).getChildAt(0)).getCurrentTextColor() == 0xFFFFFFFF;
    }

    private boolean toast(String text) {
        // Compares against the latest toast only, so an earlier toast with the same text can also
        // satisfy the check.
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void listsMoveAndDeleteKeptByTheServer() {
        openLibrary();
        // The had tab is opened and loaded first so that its fragment exists, then the test goes
        // back to have.
        click(R.id.gamelibrary_hadtextview);
        assertTrue("had list", waitFor(() -> shows(GameLibraryHadFragment.class, "Space Racer 2"), 10000));
        click(R.id.gamelibrary_havetextview);
        settle(400);

        pick(row(GameLibraryHaveFragment.class, "Shadow Street"), "had");
        assertTrue(toast("Item moved"));
        assertTrue(waitFor(() -> !shows(GameLibraryHaveFragment.class, "Shadow Street"), 5000));
        click(R.id.gamelibrary_hadtextview);
        // The had list is loaded again from the server, so finding the moved item there confirms
        // the server kept the move.
        assertTrue("moved into had", waitFor(() -> shows(GameLibraryHadFragment.class, "Shadow Street"), 10000));
        settle(400);

        pick(row(GameLibraryHadFragment.class, "Shadow Street"), "Delete");
        assertTrue(toast("Item deleted"));
        assertTrue(waitFor(() -> !shows(GameLibraryHadFragment.class, "Shadow Street"), 5000));
        // The other had item is still listed, which shows that the delete removed only the chosen
        // row.
        assertTrue(shows(GameLibraryHadFragment.class, "Space Racer 2"));
    }

    /** A list the server changed meanwhile: the delete fails, and the list shows the server's. */
    @Test
    public void deleteOfAnItemMovedElsewhereFails() throws Exception {
        openLibrary();
        click(R.id.gamelibrary_wanttextview);
        assertTrue("want list", waitFor(() -> shows(GameLibraryWantFragment.class, "Rally Party"), 10000));
        settle(400);

        // the member moves it on another device
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080/api/user/session").openConnection();
        // Signs in to the server as the same member with Basic credentials; the session token
        // comes back in the x-access-token header.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("pro@example.com:pro12345".getBytes(StandardCharsets.UTF_8)));
        String token = c.getHeaderField("x-access-token");
        c = (HttpURLConnection) new URL("http://localhost:18080/api/user/gamelibrary/100007").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The token is sent Base64-encoded under the "GS" scheme.
        c.setRequestProperty("Authorization", "GS " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        // Adds item 100007 to the CurrentlyOwn list on the server, while the app still shows it in
        // want.
        c.getOutputStream().write("{\"Action\":\"add\",\"List\":\"CurrentlyOwn\"}".getBytes(StandardCharsets.UTF_8));
        // A 200 response confirms the server-side change before the app tries its delete.
        assertEquals(200, c.getResponseCode());

        pick(row(GameLibraryWantFragment.class, "Rally Party"), "Delete");
        assertTrue(toast("Failed to delete the item."));
        // Even though the delete failed, the row still disappears, because the list now shows the
        // server's contents, where the item is no longer in want.
        assertTrue(waitFor(() -> !shows(GameLibraryWantFragment.class, "Rally Party"), 5000));
    }

    /** The product page's buttons change the library, and a product page left open follows changes made in the list. */
    @Test
    public void productPageButtonsAndOpenProductPages() {
        launch();
        MemberListsTest.signIn(this);
        ViewPager banners = activity.findViewById(R.id.fragment_home_viewpager);
        TextView callout = activity.findViewById(R.id.home_promocalloutttextview);
        // Pages through the banners until the callout shows the wanted promotion, stopping after
        // the last one; if none matches, the product-page wait below fails.
        for (int i = 0; i < banners.getAdapter().getCount() && !callout.getText().toString().equalsIgnoreCase("Dragon Keep is here"); i++) {
            banners.setCurrentItem(i);
            pump();
        }
        click(R.id.home_promocalloutttextview);
        assertTrue("product page", waitFor(() -> activity.findViewById(R.id.product_iwant_layout) != null, 10000));
        // The backend data already has this game in want, so that button starts out selected.
        assertTrue(selected(R.id.product_iwant_layout));
        settle(400);

        click(R.id.product_viewmylibrary_textview);
        click(R.id.gamelibrary_wanttextview);
        assertTrue("library", waitFor(() -> shows(GameLibraryWantFragment.class, "Dragon Keep"), 10000));
        settle(400);
        pick(row(GameLibraryWantFragment.class, "Dragon Keep"), "have");
        assertTrue(toast("Item moved"));
        // Going back returns to the product page that was left open, which must now show have
        // selected and want cleared after the move.
        activity.onBackPressed();
        assertTrue(waitFor(() -> activity.findViewById(R.id.product_ihave_layout) != null, 5000));
        assertTrue(selected(R.id.product_ihave_layout));
        assertTrue(!selected(R.id.product_iwant_layout));
        settle(400);

        // Tapping the selected have button takes the game out of the library, so the button is
        // cleared and the have list no longer shows it.
        click(R.id.product_ihave_layout);
        assertTrue(toast("Library updated"));
        assertTrue(!selected(R.id.product_ihave_layout));
        click(R.id.product_viewmylibrary_textview);
        assertTrue("have list", waitFor(() -> shows(GameLibraryHaveFragment.class, "Space Racer 3"), 10000));
        assertTrue(!shows(GameLibraryHaveFragment.class, "Dragon Keep"));
    }

    @Test
    public void suggestionsDismissAddAndOpen() {
        openLibrary();
        // The alert badge starts at 3 suggestions; after one is dismissed and one is added, 3 − 2
        // = 1 remains, as checked at the end.
        assertEquals("3", ((TextView) activity.findViewById(R.id.actionlayout_alert_textview)).getText().toString());
        click(R.id.action_alert);
        assertTrue("suggestions", waitFor(() -> findText("Puzzle Garden") != null, 10000));
        assertTrue(findText("Traded on 06/01/2014") != null);
        settle(400);

        MemberListsTest.rowOf(this, "Puzzle Garden").findViewById(R.id.gamelibrary_alert_listitem_deleteview).performClick();
        assertTrue(toast("Alert dismissed"));
        assertTrue(waitFor(() -> findText("Puzzle Garden") == null, 5000));
        View oceanQuest = MemberListsTest.rowOf(this, "Ocean Quest");
        assertEquals("I HAVE IT", ((TextView) oceanQuest.findViewById(R.id.gamelibrary_alert_listitem_actiontextview)).getText().toString());
        oceanQuest.findViewById(R.id.gamelibrary_alert_listitem_actiontextview).performClick();
        assertTrue(toast("Item added to your library"));
        assertTrue(waitFor(() -> findText("Ocean Quest") == null, 5000));
        settle(400);

        // Tapping a suggestion's image opens that product's page.
        MemberListsTest.rowOf(this, "Wireless Controller").findViewById(R.id.gamelibrary_alert_listitem_mainimageview).performClick();
        assertTrue("product page", waitFor(() -> activity.findViewById(R.id.product_ihave_layout) != null
                && findText("Wireless Controller for Console X") != null, 10000));
        settle(400);
        activity.onBackPressed();
        settle(400);
        // The first back leaves the product page and the second leaves the suggestions, returning
        // to the library.
        activity.onBackPressed();
        assertTrue("have list", waitFor(() -> shows(GameLibraryHaveFragment.class, "Ocean Quest"), 10000));
        assertEquals("1", ((TextView) activity.findViewById(R.id.actionlayout_alert_textview)).getText().toString());
    }
}
