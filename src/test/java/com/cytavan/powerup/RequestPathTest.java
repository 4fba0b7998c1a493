/*
 * Tests account-level rules on top of MemberJobTest's sign-in and drawer helpers, against the
 * BackendServer on port 18080. The server is restarted mid-test to make it forget a session.
 * Card-activity pages are read through a listener registered on RequestManager. The last test
 * bypasses the app backend entirely: a local socket serves hand-written HTTP replies to a
 * RestClient, and the receiver callback collects what the client makes of them.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/** The rules the account jobs rest on: sign-in errors, the token and 401, paging totals, the member kinds. */
public class RequestPathTest extends MemberJobTest {

    @Test
    public void signInRefusesAnEmptyFieldAndAWrongPassword() {
        launch();
        // An empty password leaves the Sign in button disabled. Submitting through the keyboard's
        // Done action still goes through and ends in the generic sign-in error alert.
        typeCredentials("pro@example.com", "");
        assertFalse("Sign in is off", activity.findViewById(R.id.signin_signin_textview).isEnabled());
        ((EditText) activity.findViewById(R.id.signin_pass_edittext)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        pump();
        assertEquals(activity.getString(R.string.error_signin_unknown), alert());
        // The alert is dismissed so that alert() returns null until the next alert shows;
        // otherwise the old one would satisfy the wait below.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) activity.findViewById(R.id.signin_pass_edittext)).setText("wrong");
        settle(400);
        click(R.id.signin_signin_textview);
        assertTrue(waitFor(() -> alert() != null, 5000));
        // a 401 on sign-in is the sign-in's own error, not a forced sign-out
        settle(800);
        // After the wait, the alert must still be the sign-in error, and the user must still be a
        // guest on the sign-in screen.
        assertEquals(activity.getString(R.string.error_signin_unknown), alert());
        assertEquals(User.Type.GUEST, App.getUser_2().getType());
        assertTrue(activity.findViewById(R.id.signin_email_edittext).isShown());
    }

    @Test
    public void staleTokenSignsOutAndAsksForCredentials() throws Exception {
        launch();
        signIn("pro@example.com", "pro12345");
        openDrawer();
        // Seeing the Pro member's credit of $25.50 shows the session works before the server
        // restart.
        assertTrue(waitFor(() -> text(R.id.dashboard_top_tradecredit_textview).equals("$25.50"), 5000));
        // the stand-in restarts and no longer knows the session
        server.stop();
        server = BackendServer.start(18080);
        // The refresh is the next authorised request. Its failure must drop the user to guest with
        // an empty main token and raise the verify-credentials alert.
        click(R.id.dashboard_top_refreshcredit_imageview);
        String verify = activity.getString(R.string.please_verify_your_credentials_to_continue);
        assertTrue(waitFor(() -> verify.equals(alert()), 5000));
        assertEquals(User.Type.GUEST, App.getUser_2().getType());
        assertEquals("", App.getUser_2().getMainToken());
        // The alert's positive button must lead to the sign-in screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> activity.findViewById(R.id.signin_email_edittext) != null, 5000));
    }

    @Test
    public void pageTotalsComeFromTheContentRange() {
        launch();
        signIn("pro@example.com", "pro12345");
        ArrayList<Integer> pages = new ArrayList<>();
        // Records a pair for each reply: the number of events and the total, or -1 and the error
        // code on failure.
        RequestManager.instance().addGetCardActivityListener(new RequestManager.GetCardActivityListener() {
            @Override
            public void onGetCardActivitySuccess(String msgId, ArrayList<CardActivityEvent> events, int totalResults) {
                pages.addAll(Arrays.asList(events.size(), totalResults));
            }

            @Override
            public void onGetCardActivityError(String msgId, RequestManager.RequestError error) {
                pages.addAll(Arrays.asList(-1, error.errorCode));
            }
        });
        // The first call gets 3 events of 10. getCardActivity(9, 3) gets only 1 event, yet the
        // total stays 10, so the total does not come from the number of events returned.
        RequestManager.instance().getCardActivity(0, 3);
        assertTrue(waitFor(() -> pages.size() == 2, 5000));
        RequestManager.instance().getCardActivity(9, 3);
        assertTrue(waitFor(() -> pages.size() == 4, 5000));
        assertEquals(Arrays.asList(3, 10, 1, 10), pages);
    }

    @Test
    public void memberKindsShapeTheDrawer() {
        launch();
        openDrawer();
        // A guest sees no top section, only the sign-in row.
        assertFalse("guest: no top section", shown(R.id.drawer_top_layout));
        assertTrue(shown(R.id.drawer_bottomview_nonpur_signintextview));

        // An unactivated account gets the top section without trade credit or check-in, and saved
        // trades without offers.
        signIn("unactivated@example.com", "welcome123");
        assertEquals(User.Type.UNACTIVATED, App.getUser_2().getType());
        openDrawer();
        assertTrue(shown(R.id.drawer_top_layout));
        assertFalse("no credit", shown(R.id.dashboard_top_tradecredit_layout));
        assertFalse("no check-in", shown(R.id.dashboard_top_checkin_imageview));
        assertTrue(shown(R.id.drawer_bottomview_nonpur_savedtradestextview));
        assertFalse(shown(R.id.drawer_bottomview_offerstextview));
        // Signing out must return the user to guest before the next account signs in.
        click(R.id.drawer_bottomview_nonpur_signouttextview);
        assertTrue(waitFor(() -> App.getUser_2().getType() == User.Type.GUEST, 3000));

        signIn("lapsed@example.com", "lapsed123");
        // A lapsed Pro is typed BASIC with isLapsedPro true. It still gets credit, check-in,
        // offers and the game library.
        assertEquals(User.Type.BASIC, App.getUser_2().getType());
        assertTrue(App.getUser_2().isLapsedPro());
        openDrawer();
        assertTrue(shown(R.id.dashboard_top_tradecredit_layout));
        assertTrue(shown(R.id.dashboard_top_checkin_imageview));
        assertTrue(shown(R.id.drawer_bottomview_offerstextview));
        assertTrue(shown(R.id.drawer_bottomview_gamelibrarytextview));
    }

    /** A server's reply as the client gets it: a status without its reason phrase, a body cut short, an answer after the client's last deadlines. */
    @Test
    public void clientKeepsABareStatusRefusesACutBodyAndMeetsNoOldDeadline() throws Exception {
        launch();
        // Port 0 lets the system choose a free port, which is read back for the base URL.
        try (ServerSocket socket = new ServerSocket(0)) {
            Thread serving = new Thread(() -> {
                // Serves one connection at a time until the socket closes. Leaving the try block
                // closes the socket, accept then throws, the catch absorbs it, and the loop ends.
                while (!socket.isClosed()) {
                    try (Socket connection = socket.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
                        // Only the path from the request line is used. The header lines are read
                        // through to the blank line that ends them.
                        String path = request.readLine().split(" ")[1];
                        while (!request.readLine().isEmpty()) { }
                        OutputStream reply = connection.getOutputStream();
                        if (path.equals("/bare")) {
                            // The status line has no reason phrase, and the client must still
                            // report 200 with the two-byte body.
                            reply.write("HTTP/1.1 200\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                        } else {
                            // Sends one two-byte chunk, never the zero-length closing chunk, and
                            // then closes. The client must report this as 499 with an empty body.
                            reply.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n2\r\nok\r\n".getBytes(StandardCharsets.US_ASCII));
                        }
                        reply.flush();
                    } catch (Exception e) {
                        // closed
                    }
                }
            });
            // As a daemon, a thread blocked in accept cannot keep the JVM running.
            serving.setDaemon(true);
            serving.start();
            String base = "http://localhost:" + socket.getLocalPort();
            List<String> replies = new ArrayList<>();
            // Records each reply as its code and body joined by a space, for example "200 ok".
            RestClient.ResponseReceiver receiver = (code, message, tag, keys, values, body, lifespan, cached) -> replies.add(code + " " + body);
            RestClient client = new RestClient();

            // execute's return value is asserted at once, but the reply arrives later through the
            // receiver, so each check waits on the list size.
            assertTrue(client.execute(receiver, "bare", RestClient.RequestMethod.GET, base + "/bare", new ArrayList<>(), new ArrayList<>(), null, 0, 0, true));
            assertTrue(waitFor(() -> replies.size() == 1, 5000));
            assertEquals("200 ok", replies.get(0));
            assertTrue(client.execute(receiver, "cut", RestClient.RequestMethod.GET, base + "/cut", new ArrayList<>(), new ArrayList<>(), null, 0, 0, true));
            assertTrue(waitFor(() -> replies.size() == 2, 5000));
            assertEquals("499 ", replies.get(1));

            // the same client again, once the earlier requests' 15 s deadlines have passed
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            // Once the looper has run past the earlier deadlines, the same client must still
            // deliver this new reply, with no stale timeout taking its place.
            assertTrue(client.execute(receiver, "again", RestClient.RequestMethod.GET, base + "/bare", new ArrayList<>(), new ArrayList<>(), null, 0, 0, true));
            assertTrue(waitFor(() -> replies.size() == 3, 5000));
            assertEquals("200 ok", replies.get(2));
        }
    }
}
