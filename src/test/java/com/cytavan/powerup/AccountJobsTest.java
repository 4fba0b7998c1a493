/*
 * Runs each account job from a fresh launch and sign-in, then checks what the drawer, the account
 * screens or the user object show afterwards. The dashboard test also changes the member's credit
 * from a second HTTP client, and the analytics test reads the events posted to the server. Helpers
 * match those events by substring, read the resource id an ImageView's drawable was made from, and
 * sign in and order a reward over plain HTTP.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account jobs: sign in, sign out, the drawer dashboard, account details, avatar, consoles, analytics. */
public class AccountJobsTest extends MemberJobTest {

    @Test
    public void signIn() {
        launch();
        signIn("pro@example.com", "pro12345");
        openDrawer();
        assertEquals("Alex Rivera", text(R.id.dashboard_top_username_textview));
        assertTrue(shown(R.id.drawer_bottomview_signouttextview));
        assertFalse(shown(R.id.drawer_bottomview_nonpur_signintextview));
    }

    @Test
    public void signOut() {
        launch();
        signIn("basic@example.com", "basic123");
        openDrawer();
        click(R.id.drawer_bottomview_signouttextview);
        // Sign-out completes asynchronously, so the test waits for the guest type before it
        // reopens the drawer.
        assertTrue(waitFor(() -> App.getUser_2().getType() == User.Type.GUEST, 3000));
        openDrawer();
        assertTrue(shown(R.id.drawer_bottomview_nonpur_signintextview));
        assertFalse(shown(R.id.drawer_top_layout));
        // A signed-out user keeps an empty main token.
        assertEquals("", App.getUser_2().getMainToken());
    }

    @Test
    public void drawerDashboard() throws Exception {
        launch();
        signIn("pro@example.com", "pro12345");
        openDrawer();
        // Each count is shown in parentheses and arrives on its own, so all three are polled
        // together.
        assertTrue("counts arrive", waitFor(() -> text(R.id.drawer_bottomview_savedtradesnotificationcount).equals("(2)")
                && text(R.id.drawer_bottomview_offersnotificationcount).equals("(4)")
                && text(R.id.drawer_bottomview_preordersnotificationcount).equals("(1)"), 5000));
        assertTrue("credit arrives", waitFor(() -> text(R.id.dashboard_top_tradecredit_textview).equals("$25.50"), 5000));
        assertTrue("inbox arrives", waitFor(() -> text(R.id.dashboard_top_messagecount_textview).equals("2"), 5000));
        assertEquals(R.drawable.avatar_default, resourceOf(R.id.dashboard_top_avatar_imageview));

        // the member redeems $5 of store credit elsewhere; the refresh shows it
        redeemElsewhere("pro@example.com", "pro12345", "Coupon", "R-2001-5");
        click(R.id.dashboard_top_refreshcredit_imageview);
        // The refreshed credit is the earlier 25.50 plus the 5.00 from the other client's order,
        // 30.50.
        assertTrue(waitFor(() -> text(R.id.dashboard_top_tradecredit_textview).equals("$30.50"), 5000));
    }

    @Test
    public void accountDetails() {
        launch();
        signIn("pro@example.com", "pro12345");
        openDrawer();
        click(R.id.drawer_bottomview_rewardstextview);
        // The profile action has to exist and the drawer has to be fully closed before the action
        // is tapped.
        assertTrue(waitFor(() -> activity.findViewById(R.id.action_profile) != null
                && !drawer().isDrawerVisible(android.view.Gravity.START), 5000));
        click(R.id.action_profile);
        assertTrue(waitFor(() -> activity.findViewById(R.id.accountdetails_nametextview) != null, 5000));
        assertEquals("Alex Rivera", text(R.id.accountdetails_nametextview));
        assertEquals("12 ELM STREET APT 4", text(R.id.accountdetails_addressline1textview));
        assertEquals("SPRINGFIELD, TX 75001", text(R.id.accountdetails_addressline2textview));
        assertEquals("(555) 010-0001", text(R.id.accountdetails_phonetextview));
        assertEquals("12,500", text(R.id.accountdetails_pointstextview));
        assertEquals("40,000", text(R.id.accountdetails_lifetimepointstextview));
        assertEquals("6000000000033", text(R.id.accountdetails_idtextview));
        assertEquals(activity.getString(R.string.pro_notupper), text(R.id.accountdetails_tiertextview));
        assertEquals("12/31/2030", text(R.id.accountdetails_expirationdatetextview));
    }

    @Test
    public void setAvatar() {
        launch();
        signIn("pro@example.com", "pro12345");
        openDrawer();
        click(R.id.dashboard_top_avatar_layout);
        assertTrue(waitFor(() -> activity.findViewById(R.id.setavatar_update) != null, 5000));
        ((ViewGroup) activity.findViewById(R.drawable.avatar_5)).getChildAt(0).performClick();
        click(R.id.setavatar_update);
        assertTrue("back in the drawer", waitFor(() -> activity.findViewById(R.id.setavatar_update) == null
                && drawer().isDrawerOpen(android.view.Gravity.START), 5000));
        assertEquals(R.drawable.avatar_5, resourceOf(R.id.dashboard_top_avatar_imageview));
        // kept with the member: still there after signing out and in again
        click(R.id.drawer_bottomview_signouttextview);
        signIn("pro@example.com", "pro12345");
        openDrawer();
        assertEquals(R.drawable.avatar_5, resourceOf(R.id.dashboard_top_avatar_imageview));
    }

    @Test
    public void setConsoles() {
        launch();
        signIn("pro@example.com", "pro12345");
        openDrawer();
        click(R.id.dashboard_top_console_imageview);
        assertTrue(waitFor(() -> findText("PlayStation 4") != null, 5000));
        findText("PlayStation 4").performClick();
        findText("Nintendo Wii U").performClick();
        click(R.id.setconsoles_save);
        assertTrue("back in the drawer", waitFor(() -> activity.findViewById(R.id.setconsoles_save) == null
                && drawer().isDrawerOpen(android.view.Gravity.START), 5000));
        // the first console ticked is the primary one: its logo stands in the drawer
        assertEquals(R.drawable.icon_platform_ps_selectable, resourceOf(R.id.dashboard_top_console_imageview));
        // The string lists Wii U before PlayStation although PlayStation was ticked first, so its
        // order is not the order of the taps.
        assertEquals("Nintendo Wii U, PlayStation 4", App.getUser_2().getProfile().getPlatformString());
    }

    @Test
    public void analyticsEventsReachTheStandIn() {
        launch();
        // A wrong password makes each sign-in attempt fail.
        enterCredentials("pro@example.com", "wrong");
        // the app posts its events in batches; each failed sign-in adds two (the failure and the HTTP error)
        long end = System.currentTimeMillis() + 40000;
        // Retries for up to 40 s: each round waits up to 5 s for an alert or the failure event,
        // and on an alert dismisses it, waits 400 ms and taps sign in again, adding another
        // failure to the batch.
        while (!authFailureReached() && System.currentTimeMillis() < end) {
            if (waitFor(() -> alert() != null || authFailureReached(), 5000) && alert() != null) {
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
                settle(400);
                click(R.id.signin_signin_textview);
            }
        }
        assertTrue(authFailureReached());
        // the start, the first start's enrolment and the opened drawer came before it
        assertTrue(reached("\"ti.start\"") && reached("\"ti.enroll\"") && reached("\"Menu_Opened\""));

        // a search for a quoted title is an event too
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme() + "://search?q=%22Space%20Racer%22")));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof SearchFragment, 5000));

        // leaving the front sends the background event at once, flushed, past the app's 20 s between sends
        settle(20000);
        controller.pause();
        assertTrue(waitFor(() -> reached("\"ti.background\""), 10000));
        // Inside the posted JSON the title's quote marks appear backslash-escaped, which is what
        // this pattern matches.
        assertTrue(waitFor(() -> reached("\\\"Space Racer\\\""), 10000));
        // Resuming sends the foreground event, since a pause time is now stored.
        controller.resume();
    }

    private static boolean authFailureReached() {
        // A match needs both the failure name and the address that was used to sign in.
        return server.analyticsEvents().stream().anyMatch(e -> e.contains("httpAuthorizationFailure") && e.contains("pro@example.com"));
    }

    private static boolean reached(String event) {
        return server.analyticsEvents().stream().anyMatch(e -> e.contains(event));
    }

    private int resourceOf(int imageViewId) {
        // The Robolectric shadow reports the resource the drawable was created from, which
        // identifies the avatar or console logo shown.
        return shadowOf(((ImageView) activity.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    /** Another device of the member signs in to the stand-in and orders a reward. */
    private static void redeemElsewhere(String email, String password, String category, String sku) throws Exception {
        // Sign-in uses Basic authorisation over Base64 of email:password; the server returns the
        // session token in the x-access-token header.
        HttpURLConnection signIn = (HttpURLConnection) new URL("http://localhost:18080/api/user/session").openConnection();
        signIn.setRequestProperty("Authorization", "Basic " + b64(email + ":" + password));
        assertEquals(200, signIn.getResponseCode());
        HttpURLConnection order = (HttpURLConnection) new URL("http://localhost:18080/api/rewards/orders/" + category + "/" + sku).openConnection();
        order.setRequestMethod("POST");
        order.setDoOutput(true);
        // The order is authorised with the GS scheme over Base64 of that token and posts a
        // one-item JSON body; both calls must return 200.
        order.setRequestProperty("Authorization", "GS " + b64(signIn.getHeaderField("x-access-token")));
        try (OutputStream out = order.getOutputStream()) {
            out.write(("{\"Email\":\"" + email + "\",\"FirstName\":\"A\",\"LastName\":\"B\",\"Quantity\":1}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, order.getResponseCode());
    }

    private static String b64(String s) {
        // Standard Base64 of the string's UTF-8 bytes.
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
