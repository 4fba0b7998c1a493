/*
 * Drives the rewards screens end to end through the launched activity that JobTest provides. Each
 * test calls launch(), signs in through the Sign in screen when it needs a member, opens the
 * dashboard from the drawer, and checks views, started intents, shared preferences and the user's
 * type. The helpers stand for single user steps: every tap is followed by pump() or settle(), and
 * arrive() confirms each screen change by waiting for the fragment in main_container to have
 * created its view. The later rule tests check User's member kinds directly, the renew prompt's
 * reminder kept in the dashboard's preferences, and when the reward and shipping screens enable
 * their buttons.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavan.powerup.utils.SharedPrefUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The rewards jobs (dashboard, member card, catalogue and search, reward order, member activity,
 * learn and pro upgrade), each from the drawer's Rewards row against the backend stand-in.
 */
public class RewardsJobsTest extends JobTest {
    /** Signs in through the Sign in screen (reached from the given row), as a user does. */
    private void signIn(int signInRow, String email, String password) {
        // The row depends on the caller, either the drawer's sign-in row or the dashboard's own
        // sign-in row, and either must lead to SigninFragment.
        click(signInRow);
        arrive(SigninFragment.class);
        type(R.id.signin_email_edittext, email);
        type(R.id.signin_pass_edittext, password);
        click(R.id.signin_signin_textview);
        // Success needs a non-guest user and also the Sign in button gone from the view tree, so
        // the caller never goes on while the form is still showing; the 10 second limit covers the
        // sign-in round trip.
        assertTrue("signed in", waitFor(() -> App.getUser_2().getType() != User.Type.GUEST
                && activity.findViewById(R.id.signin_signin_textview) == null, 10000));
        // Gives the screen that follows sign-in time to settle before the caller's next tap.
        settle(400);
    }

    /**
     * Reaches Sign in from the drawer row drawer_bottomview_nonpur_signintextview, which every
     * caller uses before anyone is signed in.
     */
    private void signIn(String email, String password) {
        openDrawer();
        signIn(R.id.drawer_bottomview_nonpur_signintextview, email, password);
    }

    private void openDrawer() {
        // Opens the drawer through ActionBarManager instead of a swipe gesture, then settles so
        // its rows can take clicks.
        ActionBarManager.instance().openDrawer();
        settle(300);
    }

    /** Opens the rewards dashboard from the drawer's Rewards row of the user's kind. */
    private void openRewards() {
        openDrawer();
        // The two kinds of user see different Rewards rows, so the id is chosen from the current
        // user's getType().isPur() at the moment of the call.
        click(App.getUser_2().getType().isPur() ? R.id.drawer_bottomview_rewardstextview
                : R.id.drawer_bottomview_nonpur_rewardstextview);
        arrive(RewardsMainFragment.class);
    }

    private void back() {
        // Goes back through the activity's own back handling, then pump()s so the resulting screen
        // change has run before the caller checks anything.
        activity.onBackPressed();
        pump();
    }

    /** Taps into the field and types the text over what is there. */
    private void type(int id, String text) {
        TextView field = activity.findViewById(id);
        field.requestFocus();
        // setText replaces whatever the field held, so nothing needs clearing first; focus is
        // requested first so the field is edited while focused, as a user's typing would be.
        field.setText(text);
        pump();
    }

    private boolean shown(int id) {
        View v = activity.findViewById(id);
        // A view missing from the tree counts as not shown instead of throwing, which lets waitFor
        // poll this while a screen is still loading.
        return v != null && v.isShown();
    }

    private String text(int id) {
        // Throws if the id is not in the current view tree, so callers read text only once the
        // screen has arrived.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Fragment screen() {
        // The fragment now in main_container, or null when there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private boolean onScreen(Class<?> cls) {
        // The cast runs only after the class has matched, so it relies on the screens checked here
        // extending BaseFragment; viewCreated() keeps a fragment that is attached but has no view
        // yet from counting as arrived.
        return cls.isInstance(screen()) && ((BaseFragment) screen()).viewCreated();
    }

    /** Waits for the screen, then as long as a user takes to look before the next tap. */
    private void arrive(Class<?> cls) {
        // Fails with the class name as its message if the screen is not up with its view within 10
        // seconds; the 400 ms settle that follows spaces out the caller's next tap.
        assertTrue(cls.getSimpleName(), waitFor(() -> onScreen(cls), 10000));
        settle(400);
    }

    /** Waits for a list row showing the words, then taps it as the list would. */
    private void tapRow(String words) {
        // Text inside a row can load after the list, so the row is waited for before the search
        // that uses it.
        assertTrue("row " + words, waitFor(() -> findText(words) != null, 10000));
        View row = findText(words);
        // Climbs from the matched text view up to the view whose parent is the ListView, because
        // getPositionForView needs the list's own child and not a view nested in it.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int pos = list.getPositionForView(row);
        // performItemClick hands the list's item listener the adapter position and id, as a real
        // tap on the row would, with no touch events needed.
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        pump();
    }

    /** Types a search into the expanded action-bar search box and sends it. */
    private void searchRewards(String words) {
        // The search box exists only once action-bar search is expanded, so the wait fails early
        // if it never opens.
        assertTrue(waitFor(() -> shown(R.id.actionlayout_search_edittext), 5000));
        TextView box = activity.findViewById(R.id.actionlayout_search_edittext);
        box.setText(words);
        // IME_ACTION_SEARCH sends the query as the keyboard's search key does; the results screen
        // must then arrive.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        arrive(RewardSearchResultsFragment.class);
    }

    /** Opens a reward from a search of the catalogue, as a member does from the dashboard. */
    private void openReward(String search, String row) {
        // Goes through the dashboard and its redeem row only when the catalogue is not already on
        // screen, so a caller that backed out to the catalogue searches again from there.
        if (!onScreen(RewardsCatalogFragment.class)) {
            openRewards();
            click(R.id.rewards_purmain_redeemlayout);
            arrive(RewardsCatalogFragment.class);
        }
        searchRewards(search);
        tapRow(row);
        arrive(RewardFragment.class);
    }

    /** Feeds the accelerometer as a phone held at the given angle (0 upright, 90 turned sideways). */
    private static void hold(Context ctx, int degrees) {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Splits gravity between x and y by the angle. At 0 degrees a is 90 degrees, so x = -9.81
        // × cos 90° = 0 and y = 9.81 × sin 90° = 9.81 (upright); at 90 degrees a is 0, so x =
        // -9.81 and y = 0 (sideways).
        double a = Math.toRadians(90 - degrees);
        // The event reaches only listeners registered with the SensorManager, so the accelerometer
        // has to be added to the shadow before the screen that listens opens.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] { (float) (-9.81 * Math.cos(a)), (float) (9.81 * Math.sin(a)), 0f })
                .setTimestamp(System.nanoTime()).build());
    }

    private static String decodeCode128(Bitmap bmp) throws Exception {
        // Copies the ARGB pixels row by row, with the stride equal to the width, into one array
        // for ZXing.
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // HybridBinarizer turns the pixels black and white, and Code128Reader reads a single
        // barcode from them; decode throws when it finds none, which fails the test.
        return new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText();
    }

    private static SharedPreferences dashboardPrefs() {
        // The dashboard's preferences file, named by RewardsMainFragment.TAG, which holds the
        // renew prompt's reminder time and don't-show flag read by the tests below.
        return SharedPrefUtil.getSharedPrefs(App.context(), RewardsMainFragment.TAG);
    }

    // ---- one test a job ----

    @Test
    public void dashboardOffersAGuestLearnActivateAndSignInThenShowsTheMembersPoints() {
        launch();
        openRewards();
        // A guest's dashboard offers Learn, Activate and Sign in.
        assertTrue(shown(R.id.rewards_nonpurmain_learntextview));
        click(R.id.rewards_nonpurmain_activatetextview);
        // Activate starts an activity for the activate-card URI; getNextStartedActivity takes that
        // intent off the queue, so it can be read only once.
        assertEquals(activity.getString(R.string.activate_card_uri),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Signing in from the dashboard's own row must come back to the member dashboard rather
        // than go elsewhere.
        signIn(R.id.rewards_nonpurmain_signintextview, "pro@example.com", "pro12345");
        assertTrue("member dashboard", waitFor(() -> shown(R.id.rewards_purmain_pointstextview), 10000));
        // Points appear with a thousands separator, as in 12,500 and 40,000.
        assertEquals("12,500", text(R.id.rewards_purmain_pointstextview));
        assertEquals("40,000", text(R.id.rewards_purmain_lifetimepointstextview));
        assertEquals(activity.getString(R.string.pro), text(R.id.rewards_purmain_usertypetextview));
        assertFalse("a Pro member is offered no upgrade", shown(R.id.rewards_purmain_proupgradelayout));
        click(R.id.rewards_purmain_rowonelayout);
        arrive(AccountDetailsFragment.class);
        // Back from account details must return to the dashboard rather than leave rewards.
        back();
        arrive(RewardsMainFragment.class);
        // The right banner leads to a list that includes the Pro renewal rewards.
        click(R.id.rewards_purmain_rightbannerimageview);
        assertTrue("renewal rewards", waitFor(() -> findText("Pro Membership Renewal") != null, 10000));
    }

    @Test
    public void turningTheDashboardSidewaysShowsTheMemberCardWithItsBarcode() throws Exception {
        launch();
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager has no accelerometer until one is added, and without it
        // there would be nothing for hold() to feed the dashboard's listener.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        signIn("basic@example.com", "basic123");
        openRewards();
        // Ninety degrees sends gravity along -x, and the dashboard must answer by starting
        // LoyaltyCardActivity.
        hold(activity, 90);
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 3000));
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoyaltyCardActivity.class.getName(), card.getComponent().getClassName());
        // The dashboard is paused and the configuration switched to landscape before the card
        // activity is built, as on a phone that has really turned; resume() at the end restores
        // the first activity.
        controller.pause();
        RuntimeEnvironment.setQualifiers("+land");
        // Robolectric does not start the activity named in the captured intent, so the card
        // activity is built from that same intent.
        LoyaltyCardActivity cardActivity = Robolectric.buildActivity(LoyaltyCardActivity.class, card).setup().get();
        assertEquals("6000000000022", ((TextView) cardActivity.findViewById(R.id.loyalty_card_number)).getText().toString());
        ImageView barcode = cardActivity.findViewById(R.id.loyalty_card_scannableimageview);
        assertTrue("barcode drawn", waitFor(() -> barcode.getDrawable() instanceof BitmapDrawable, 5000));
        // The bitmap must decode to the number printed beside it, so the barcode carries the card
        // number and not merely some image.
        assertEquals("6000000000022", decodeCode128(((BitmapDrawable) barcode.getDrawable()).getBitmap()));
        // Upright again, with gravity along +y, the card activity must finish itself.
        hold(cardActivity, 0);
        assertTrue("closed when turned back", waitFor(cardActivity::isFinishing, 3000));
        controller.resume();
    }

    @Test
    public void lapsedProMemberIsAskedToRenewAndRemindMeHidesTheAsk() {
        launch();
        signIn("lapsed@example.com", "lapsed123");
        openRewards();
        // A lapsed member sees the renew prompt where rowonecolonelayout would otherwise show.
        assertTrue("renew prompt", waitFor(() -> shown(R.id.rewards_purmain_lapsedpromodallayout), 5000));
        assertFalse(shown(R.id.rewards_purmain_rowonecolonelayout));
        // Remind me puts the prompt off, so opening the dashboard again straight away must not ask
        // again.
        click(R.id.lapsedpromodal_remindme_textview);
        assertTrue("prompt gone", waitFor(() -> !shown(R.id.rewards_purmain_lapsedpromodallayout)
                && shown(R.id.rewards_purmain_rowonecolonelayout), 5000));
        back();
        openRewards();
        settle(500);
        assertFalse("not asked again before the reminder", shown(R.id.rewards_purmain_lapsedpromodallayout));
    }

    @Test
    public void catalogueListsEachKindOfRewardAndSearchOpensAReward() {
        launch();
        signIn("pro@example.com", "pro12345");
        openRewards();
        click(R.id.rewards_purmain_redeemlayout);
        arrive(RewardsCatalogFragment.class);
        assertEquals("12,500", text(R.id.rewardscatalog_pointstextview));
        // The catalogue opens on coupons; each tab click replaces the list, so each one's rows are
        // waited for.
        assertTrue("coupons", waitFor(() -> findText("$10 Off a Pre-Owned Game") != null, 10000));
        click(R.id.rewardscatalog_merchtextview);
        assertTrue("merchandise", waitFor(() -> findText("Headset Stand") != null, 10000));
        assertEquals("an inactive reward is not offered", null, findText("Retired Keychain"));
        click(R.id.rewardscatalog_digitaltextview);
        assertTrue("digital", waitFor(() -> findText("Space Racer 3 Bonus Car") != null, 10000));
        click(R.id.rewardscatalog_sweepstextview);
        assertTrue("sweepstakes", waitFor(() -> findText("Launch Party Sweepstakes") != null, 10000));

        searchRewards("mug");
        // The count reads as the number, "for" and the query.
        assertTrue(waitFor(() -> text(R.id.reward_searchresults_numresultstextview).equals("1 for mug"), 10000));
        tapRow("Travel Mug");
        arrive(RewardFragment.class);
        assertEquals("Travel Mug", text(R.id.reward_titletextview));
        assertEquals("3,000", text(R.id.reward_pointcosttextview));
    }

    @Test
    public void orderingARewardTakesItsPointsAndShowsTheOrderNumber() {
        launch();
        signIn("basic@example.com", "basic123");
        openReward("poster", "Collector's Poster");
        // The poster has a single size, shown in the subtitle, so the order can be placed with no
        // size chosen.
        assertTrue("its one size", text(R.id.reward_subtitletextview).startsWith("24 X 36 IN"));
        // The main image opens the lightbox, and back must return to the same reward.
        click(R.id.reward_mainimageview);
        arrive(LightboxFragment.class);
        back();
        arrive(RewardFragment.class);
        click(R.id.reward_placeordertextview);
        arrive(RewardSummaryFragment.class);
        // The summary comes filled in with the signed-in member's shipping name and address.
        assertEquals("Jordan Lee", text(R.id.rewardsummary_shippingaddress_name_textview));
        assertEquals("RIVERSIDE, TX 75002", text(R.id.rewardsummary_shippingaddress_citystatezip_textview));
        click(R.id.rewardsummary_submit_bottomtextview);
        arrive(RewardConfirmationFragment.class);
        String orderNumber = text(R.id.rewardconfirmation_confirmationnumber_textview);
        assertTrue(orderNumber, orderNumber.startsWith("ORD-"));

        // Three backs from the confirmation must land on the dashboard, whose points must then
        // reflect the order.
        back();
        back();
        back();
        assertTrue("dashboard", waitFor(() -> shown(R.id.rewards_purmain_pointstextview), 5000));
        assertEquals("3,200 less 1,500", "1,700", text(R.id.rewards_purmain_pointstextview));
        click(R.id.rewards_purmain_memberactivitylayout);
        arrive(MemberActivityFragment.class);
        click(R.id.memberactivity_rewardshistorytextview);
        // The order must then appear in rewards history, as the backend server now keeps it.
        assertTrue("kept by the stand-in", waitFor(() -> findText("Collector's Poster (24 x 36 in)") != null, 10000));
    }

    @Test
    public void memberActivityListsCardActivityAndRewardsHistory() {
        launch();
        signIn("pro@example.com", "pro12345");
        openRewards();
        click(R.id.rewards_purmain_memberactivitylayout);
        arrive(MemberActivityFragment.class);
        // A card-activity row needs both its date and its points to have loaded.
        assertTrue("card activity", waitFor(() -> findText("11/04/2014") != null && findText("600 points") != null, 10000));
        click(R.id.memberactivity_rewardshistorytextview);
        assertTrue("rewards history", waitFor(() -> findText("$5 Store Credit") != null, 10000));
    }

    @Test
    public void learnAboutRewardsAndProUpgradeLeadToTheStoreLocator() {
        launch();
        openRewards();
        click(R.id.rewards_nonpurmain_learntextview);
        arrive(RewardsAboutFragment.class);
        assertTrue(findText(activity.getString(R.string.score_points)) != null);
        // The first tap on this row shows Join now; the second tap on the same id must lead to
        // SetHomeStoreFragment.
        click(R.id.rewardsabout_howdoisignuptextview);
        assertTrue(waitFor(() -> findText(activity.getString(R.string.join_now)) != null, 5000));
        settle(400);
        click(R.id.rewardsabout_howdoisignuptextview);
        arrive(SetHomeStoreFragment.class);

        // The navigation is reset before the second half starts again as a basic member, whose
        // dashboard offers the Pro upgrade.
        App.resetFragmentNavigation();
        pump();
        signIn("basic@example.com", "basic123");
        openRewards();
        assertEquals(activity.getString(R.string.basic), text(R.id.rewards_purmain_usertypetextview));
        click(R.id.rewards_purmain_proupgradelayout);
        arrive(ProUpgradeInfoFragment.class);
        click(R.id.proupgradeinfo_findastoretextview);
        arrive(SetHomeStoreFragment.class);
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void memberKindsFollowTheTierAndOnlyABasicMemberPastTheExpiryHasLapsed() {
        launch();
        // An account that is not yet activated is UNACTIVATED and gets the non-member dashboard
        // without its sign-in row.
        signIn("unactivated@example.com", "welcome123");
        assertEquals(User.Type.UNACTIVATED, App.getUser_2().getType());
        openRewards();
        assertTrue(shown(R.id.rewards_nonpurmain_learntextview) && shown(R.id.rewards_nonpurmain_activatetextview));
        assertFalse("only a guest is asked to sign in", shown(R.id.rewards_nonpurmain_signintextview));

        assertEquals(User.Type.GUEST, User.emptyUser().getType());
        // The tier is compared without regard to case: "basic" with a past expiry is lapsed,
        // "Basic" with a far future expiry or none is not, "Pro" past its date is not, and "PRO"
        // parses as PRO.
        assertTrue(member("basic", "2014-01-31T00:00:00").isLapsedPro());
        assertFalse("still within the term", member("Basic", "2999-01-31T00:00:00").isLapsedPro());
        assertFalse("never was Pro", member("Basic", null).isLapsedPro());
        assertFalse("a Pro past the date is still Pro", member("Pro", "2014-01-31T00:00:00").isLapsedPro());
        assertEquals(User.Type.PRO, member("PRO", null).getType());
    }

    private static User member(String tier, String expiry) {
        // Builds {"Customer":{"EmailAddress":…,"LoyaltyMembership":{"Tier":tier}}} and adds
        // TierExpirationDate only when expiry is given, so the null case tests a missing key and
        // not a null value.
        return User.inflate("{\"Customer\":{\"EmailAddress\":\"a@b.c\",\"LoyaltyMembership\":{\"Tier\":\"" + tier + "\""
                + (expiry == null ? "" : ",\"TierExpirationDate\":\"" + expiry + "\"") + "}}}");
    }

    @Test
    public void renewPromptReturnsWhenTheReminderIsDueButNotAfterRenewNow() {
        launch();
        signIn("lapsed@example.com", "lapsed123");
        // A reminder time one second in the past makes the reminder due, so opening the dashboard
        // must ask again.
        dashboardPrefs().edit().putLong("PUR_RENEWMODAL_REMINDTIME", System.currentTimeMillis() - 1000).apply();
        openRewards();
        assertTrue("a due reminder asks again", waitFor(() -> shown(R.id.rewards_purmain_lapsedpromodallayout), 5000));
        click(R.id.lapsedpromodal_renewnow_textview);
        // Renew now starts the renew URI in another activity.
        assertEquals(activity.getString(R.string.pro_renew_uri), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(waitFor(() -> !shown(R.id.rewards_purmain_lapsedpromodallayout), 5000));
        // Renew now also sets the don't-show flag and pushes the reminder five days, 432,000,000
        // ms, ahead; the lower bound of 431,000,000 allows for the time between the click and this
        // read.
        assertTrue(dashboardPrefs().getBoolean("PUR_RENEWMODAL_DONTSHOW", false));
        long remind = dashboardPrefs().getLong("PUR_RENEWMODAL_REMINDTIME", 0) - System.currentTimeMillis();
        assertTrue("reminder in five days", remind > 431000000L && remind <= 432000000L);

        // Making the reminder due once more checks that the don't-show flag outweighs it.
        dashboardPrefs().edit().putLong("PUR_RENEWMODAL_REMINDTIME", System.currentTimeMillis() - 1000).apply();
        back();
        openRewards();
        settle(500);
        assertFalse("don't show again outlasts the reminder", shown(R.id.rewards_purmain_lapsedpromodallayout));
    }

    @Test
    public void aRewardCanBeOrderedOnlyWithEnoughPointsAndAChosenVariant() {
        launch();
        signIn("lapsed@example.com", "lapsed123");
        openReward("shirt", "Logo T-Shirt");
        TextView order = activity.findViewById(R.id.reward_placeordertextview);
        assertTrue(findText("SMALL") != null && findText("LARGE") != null);
        // Only sizes in stock are listed.
        assertEquals("an out-of-stock size is not offered", null, findText("X-LARGE"));
        assertEquals(activity.getString(R.string.get_it_now), order.getText().toString());
        assertFalse("no size chosen yet", order.isEnabled());
        // findText returns the size's view, and performClick chooses it as a tap would.
        findText("MEDIUM").performClick();
        pump();
        assertTrue(order.isEnabled());

        back();
        // openReward goes back through the dashboard only if these backs have not left the
        // catalogue on screen.
        back();
        openReward("headset stand", "Headset Stand");
        TextView shortOrder = activity.findViewById(R.id.reward_placeordertextview);
        // The button shows the shortfall: the reward's 10,000 points less the member's 7,800 is
        // 2,200.
        assertEquals("You need 2,200 POINTS", shortOrder.getText().toString());
        findText("SILVER").performClick();
        pump();
        assertFalse("7,800 points do not buy a 10,000 point reward", shortOrder.isEnabled());
    }

    @Test
    public void shippingFormAcceptsOnlyANameAnEmailAndAFullAddressWithATwoLetterState() {
        launch();
        signIn("pro@example.com", "pro12345");
        openReward("mug", "Travel Mug");
        click(R.id.reward_placeordertextview);
        arrive(RewardSummaryFragment.class);
        click(R.id.rewardsummary_sinfo_layout);
        arrive(RewardShippingFragment.class);
        assertEquals("Alex", text(R.id.rewardship_firstname_edittext));
        View submit = activity.findViewById(R.id.rewardship_submit_textview);
        assertTrue(submit.isEnabled());
        // Each bad state, one letter or a letter and a digit, must disable submit, and typing TX
        // again must enable it, so each rule is checked starting from a valid form.
        String[][] bad = { { "T", "TX" }, { "T1", "TX" } };
        for (String[] state : bad) {
            type(R.id.rewardship_state_edittext, state[0]);
            assertFalse(state[0], submit.isEnabled());
            type(R.id.rewardship_state_edittext, state[1]);
            assertTrue(submit.isEnabled());
        }
        type(R.id.rewardship_email_edittext, "alex@");
        assertFalse("e-mail", submit.isEnabled());
        type(R.id.rewardship_email_edittext, "alex@example.org");
        type(R.id.rewardship_zippostalcode_edittext, "");
        assertFalse("postal code", submit.isEnabled());
        userPause();
        ((TextView) activity.findViewById(R.id.rewardship_zippostalcode_edittext)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done with an empty postal code must not submit, so the shipping screen
        // stays.
        settle(500);
        assertTrue("the keyboard's done leaves an invalid form", onScreen(RewardShippingFragment.class));
        type(R.id.rewardship_zippostalcode_edittext, "75002");
        // A single space counts as an empty last name.
        type(R.id.rewardship_lastname_edittext, " ");
        assertFalse("last name", submit.isEnabled());
        type(R.id.rewardship_lastname_edittext, "Stone");
        type(R.id.rewardship_addresslineone_edittext, "99 Oak Road");
        click(R.id.rewardship_submit_textview);
        // Back on the summary the edited fields show, while SPRINGFIELD, never typed, is kept from
        // the filled-in form.
        arrive(RewardSummaryFragment.class);
        assertEquals("Alex Stone", text(R.id.rewardsummary_shippingaddress_name_textview));
        assertEquals("99 Oak Road", text(R.id.rewardsummary_shippingaddress_lineone_textview));
        assertEquals("SPRINGFIELD, TX 75002", text(R.id.rewardsummary_shippingaddress_citystatezip_textview));
        assertEquals("alex@example.org", text(R.id.rewardsummary_shippingaddress_email_textview));
    }
}
