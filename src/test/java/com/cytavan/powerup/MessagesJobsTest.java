/*
 * Tests the message inbox against the local BackendServer on port 18080, checking both the app's
 * screens and the server's own inbox. get and post call the server's inbox endpoints directly over
 * HTTP. A test can therefore change state behind the app's back, or read back what the app sent.
 * The UI is driven through the drawer, list item clicks and the action-bar menu found in the decor
 * view. The message page's WebViewClient is called by hand. The server is replaced after each test
 * so the next one starts from the initial inbox.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.ActionMenuView;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavan.powerup.utils.SharedPrefUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/** The push-message inbox, a message's page and a push opened, against the backend stand-in's inbox. */
public class MessagesJobsTest extends JobTest {
    /**
     * Base URL of the server's ua paths. Its port must match the one the server is restarted on
     * below.
     */
    private static final String UA = "http://localhost:18080/ua/";

    /** Each test starts from the stand-in's own inbox (the app fills it before a @Before would run). */
    @After
    public void freshBackend() throws IOException {
        server.stop();
        // server comes from JobTest and is replaced with a freshly started instance on the same
        // port.
        server = BackendServer.start(18080);
    }

    @Test
    public void inboxShowsMessagesWithReadStateRefreshesAndSetsPush() throws IOException {
        openInbox();
        // The inbox holds three messages, and the drawer badge shows 2. Welcome renders as read
        // and Double points as unread.
        assertEquals(3, list().getAdapter().getCount());
        assertTrue(shownAs("Welcome to the app", true));
        assertTrue(shownAs("Double points this weekend", false));
        assertEquals("2", ((TextView) activity.findViewById(R.id.drawer_bottomview_nonpur_messagesnotificationcount)).getText());

        // Marks msg-1002 read on the server only; the app's list picks up the change through the
        // refresh action.
        post("inbox/read", "{\"ids\":[\"msg-1002\"]}");
        tapMenu(R.id.action_refresh);
        assertTrue(waitFor(() -> shownAs("Double points this weekend", true), 5000));

        // The settings action opens a push opt-in dialog. Its negative button must reach the
        // server as opt_in false and also be stored as ENABLE_PUSH false in the MainActivity
        // preferences.
        tapMenu(R.id.action_settings);
        AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
        optIn.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(waitFor(() -> get("push").contains("\"opt_in\":false"), 5000));
        assertFalse(SharedPrefUtil.getSharedPrefs(activity, "MainActivity").getBoolean("ENABLE_PUSH", true));
    }

    @Test
    public void messageShowsItsPageIsMarkedReadAndOpensLinksOutside() {
        openInbox();
        // findText returns the title's text view, and its parent is taken as the list row.
        View row = (View) findText("Star Patrol").getParent();
        userPause();
        list().performItemClick(row, list().getPositionForView(row), 0);
        WebView page = messagePage();
        // The page loads from the server's body path for that message id.
        assertEquals(UA + "inbox/msg-1003/body", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The shadowed WebView loads nothing, so onPageFinished is called by hand. Finishing the
        // page is what the test expects to send the read mark.
        client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // [^}]* cannot cross a closing brace, so "unread":false must follow msg-1003's id within
        // the same JSON object.
        assertTrue(waitFor(() -> get("inbox").matches(".*\"msg-1003\"[^}]*\"unread\":false.*"), 5000));

        // A true return means the WebView does not load the link itself; the app starts an
        // ACTION_VIEW intent for the URL instead.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.example.com/star-patrol"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.example.com/star-patrol"), view.getData());
        // The escaped query, with %20 and %26, must reach the intent exactly as given.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.example.com/search?q=star%20patrol%20%26%20more"));
        assertEquals(Uri.parse("https://www.example.com/search?q=star%20patrol%20%26%20more"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void pushOpenedShowsItsMessageInFrontOrRaisesTheApp() {
        launch();
        settle(500);
        // The notification-opened broadcast carries the message id in the _uamid extra. With the
        // activity in front, it opens that message directly.
        RuntimeEnvironment.getApplication().sendBroadcast(opened("msg-1002"));
        WebView page = messagePage();
        assertEquals(UA + "inbox/msg-1002/body", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(waitFor(() -> get("inbox").matches(".*\"msg-1002\"[^}]*\"unread\":false.*"), 5000));

        // With the activity paused, the same broadcast starts MainActivity with
        // FLAG_ACTIVITY_SINGLE_TOP instead of opening the page.
        controller.pause();
        RuntimeEnvironment.getApplication().sendBroadcast(opened("msg-1003"));
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000));
        Intent raise = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), raise.getComponent().getClassName());
        assertTrue((raise.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        // newIntent hands the raise intent to the running activity, which must then open msg-1003.
        controller.newIntent(raise).resume();
        assertTrue(waitFor(() -> (UA + "inbox/msg-1003/body").equals(shadowOf(messagePage()).getLastLoadedUrl()), 5000));
    }

    /** Edit, tap, select all, back and delete: which messages are selected and what leaves the inbox. */
    @Test
    public void selectionAndDelete() {
        openInbox();
        View welcome = (View) findText("Welcome to the app").getParent();
        // A long press enters edit mode with that row already selected, which gives Delete (1).
        list().getOnItemLongClickListener().onItemLongClick(list(), welcome, list().getPositionForView(welcome), 0);
        settle(100);
        TextView delete = (TextView) activity.findViewById(R.id.messages_deletetextview);
        TextView selectAll = (TextView) activity.findViewById(R.id.messages_selectalltextview);
        assertEquals("Delete (1)", delete.getText().toString());
        // In edit mode a tap toggles a row's selection instead of opening the message.
        findText("Star Patrol").performClick();
        assertEquals("Delete (2)", delete.getText().toString());
        // Select all selects all three rows and switches the label to Deselect all. Pressing it
        // again clears the selection and disables Delete.
        click(R.id.messages_selectalltextview);
        assertEquals("Delete (3)", delete.getText().toString());
        assertEquals("Deselect all", selectAll.getText().toString());
        settle(400);
        click(R.id.messages_selectalltextview);
        assertEquals("Delete", delete.getText().toString());
        assertFalse(delete.isEnabled());

        // Back leaves edit mode but stays on the inbox. The edit action then reopens edit mode
        // with nothing selected.
        activity.onBackPressed();
        assertTrue(top() instanceof MessagesFragment);
        tapMenu(R.id.action_edit);
        assertEquals("Delete", delete.getText().toString());
        settle(400);
        findText("Welcome to the app").performClick();
        click(R.id.messages_deletetextview);
        // The row leaves the list at once, while the server-side delete is awaited separately.
        assertEquals(2, list().getAdapter().getCount());
        assertTrue(waitFor(() -> !get("inbox").contains("msg-1001"), 5000));
        assertTrue(get("inbox").contains("msg-1002"));

        settle(400);
        click(R.id.messages_selectalltextview);
        settle(400);
        click(R.id.messages_deletetextview);
        // Deleting every message shows the empty text, and the Done action must leave the menu.
        assertTrue(findText("You have no messages.").isShown());
        assertTrue(waitFor(() -> menu().findItem(R.id.action_done) == null, 3000));
        assertTrue(waitFor(() -> get("inbox").contains("\"messages\":[]"), 5000));
    }

    private void openInbox() {
        launch();
        ActionBarManager.instance().openDrawer();
        settle(300);
        click(R.id.drawer_bottomview_nonpur_messagestextview);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertTrue(waitFor(() -> findText("Double points this weekend") != null && !drawer.isDrawerOpen(Gravity.START), 5000));
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.messages_listview);
    }

    /** The row is shown, in the bold font of an unread message or the book font of a read one. */
    private boolean shownAs(String title, boolean read) {
        TextView row = findText(title);
        return row != null && row.getTypeface() == TextViewCustomFont.getTypeface(activity, read ? "Solido-Book" : "Solido-Bold");
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private WebView messagePage() {
        // Waits until the main container holds a MessageDetailFragment whose view exists, so the
        // WebView lookup never runs on a null view.
        assertTrue(waitFor(() -> top() instanceof MessageDetailFragment && top().getView() != null, 5000));
        return (WebView) top().getView().findViewById(R.id.message_details_webview);
    }

    private static Intent opened(String messageId) {
        return new Intent("com.urbanairship.push.NOTIFICATION_OPENED").putExtra("_uamid", messageId);
    }

    /** Taps an action-bar item as the user does, from the bar or its overflow. */
    private void tapMenu(int id) {
        // The item may appear only after the current screen has set up its menu, so the lookup is
        // polled first.
        assertTrue(waitFor(() -> menu().findItem(id) != null, 3000));
        assertTrue(menu().performIdentifierAction(id, 0));
        pump();
    }

    private Menu menu() {
        // The action bar's ActionMenuView is found by searching the decor view, and its menu holds
        // the items shown for the current screen.
        return find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        // Depth-first and pre-order: a view is tested before its children, the first match in
        // child order wins, and null means the subtree has none.
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String get(String path) {
        // Reads the whole response as UTF-8 and turns an IOException into an assertion failure, so
        // callers, lambdas included, need not handle it.
        try (InputStream in = new URL(UA + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void post(String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(UA + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request, and any status other than 200 fails the
        // test.
        assertEquals(200, c.getResponseCode());
    }
}
