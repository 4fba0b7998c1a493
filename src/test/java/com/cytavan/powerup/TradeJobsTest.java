/*
 * Robolectric tests that drive the app's trade-in screens with taps, back presses and list rows,
 * then check the texts, prices, toasts and counts those screens show. Each test launches the app,
 * may sign in through the drawer, and moves by view ids and by the visible text of list rows. The
 * current screen is whichever fragment sits in main_container, and a list's contents are read as
 * the visible texts of its shown rows joined with "|". The helpers poll with waitFor and pause
 * with settle, so values that appear later are awaited before the next tap. App keeps the trade
 * count in a static field, so it is zeroed before every test.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import com.cytavan.powerup.utils.SharedPrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Trade-in jobs from the Trade tab: the hub, trade values, games, consoles, accessories, electronics,
 * the estimate and its saving, saved trades; then the condition answers and the values they give.
 * Each test signs in with its own account, as the stand-in keeps the trades for the whole class.
 */
public class TradeJobsTest extends JobTest {

    /** A new process starts with no trade count and no opened preferences; App and SharedPrefUtil keep them in statics. */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        // The field is private and static, so it is opened with setAccessible and written with a
        // null receiver. Without the reset, a count left by an earlier test in the same JVM would
        // break the count assertions.
        Field count = App.class.getDeclaredField("sTradesTotalCount");
        count.setAccessible(true);
        count.set(null, 0);
    }

    /**
     * As a guest the saved-trades link is invisible. After signing in with the two-trade account,
     * the link reads "(2) Trades" and the tab label gains " (2)".
     */
    @Test
    public void tradeHubShowsItsPagesAndTheSavedTradesCount() {
        launch();
        tab("TRADE");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.trade_values_savedtradestextview).getVisibility());
        click(R.id.trade_values_learnmoretextview);
        assertTrue(waitTop(TradeTutorialSummaryFragment.class));
        assertNotNull(findText("Bring your items and a photo ID to a store near you."));
        click(R.id.tutorialsummary_ok);
        assertTrue(waitTop(MainFragment.class));
        click(R.id.trade_seetradeoffer);
        // Robolectric records started intents instead of opening a browser. If nothing was started
        // this returns null, and the test fails on getData.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.seetradeoffers_uri), browser.getData().toString());

        signIn(this, "pro@example.com", "pro12345");
        tab("TRADE");
        // Polls for up to 3000 ms rather than reading once, since the count may appear after the
        // tab is shown.
        assertTrue(waitFor(() -> "(2) Trades".equals(text(R.id.trade_values_savedtradestextview)), 3000));
        assertNotNull(findText("TRADE  (2)"));
        click(R.id.trade_values_savedtradestextview);
        assertTrue(waitTop(SavedTradesFragment.class));
        // a Pro member sees the Pro values where they are higher
        rowsStart(this, R.id.savedtrades_listview, "Active (2)|Game Console X 500GB|Standard, Console X, 500GB|Pro trade credit value|$198.00|"
                + "Pro cash value|$165.00|Phone One 64GB|Phone One, Phone One Series, 64GB, Unlocked|Trade credit value|$125.00|Cash value|$100.00|");
    }

    /**
     * categories and screens are parallel arrays, so index i pairs each tile with the fragment it
     * must open. Their order and length must match.
     */
    @Test
    public void tradeValuesOpensTheFourCategoriesAndShowsItsTutorialOnce() {
        launch();
        openTradeValues();
        int[] categories = {R.id.trade_gameslayout, R.id.trade_consoleslayout, R.id.trade_electronicslayout, R.id.trade_accessorieslayout};
        Class<?>[] screens = {TradeGamesFragment.class, TradeConsolesFragment.class, TradeElectronicsFragment.class, TradeAccessoriesFragment.class};
        for (int i = 0; i < categories.length; i++) {
            click(categories[i]);
            assertTrue(waitTop(screens[i]));
            back(TradeValuesFragment.class);
        }
        back(MainFragment.class);
        // The second open goes straight to TradeValuesFragment, without the overlay that
        // openTradeValues waited for. The overlay is shown only once.
        click(R.id.trade_makeatrade);
        assertTrue(waitTop(TradeValuesFragment.class));
        settle(600); // past the tutorial's delay
        assertTrue(top() instanceof TradeValuesFragment);
    }

    @Test
    public void gamesSuggestsNamesAndListsResultsWithTheirTradeValues() {
        launch();
        openTradeValues();
        click(R.id.trade_gameslayout);
        assertTrue(waitTop(TradeGamesFragment.class));
        // Typing without a search action gives name suggestions. Tapping one, at the next line,
        // lists the game once per platform.
        searchBox().setText("spa");
        rows(this, R.id.trade_games_listview, "Space Racer 3|Space Racer 2|");
        row(R.id.trade_games_listview, "Space Racer 3");
        rows(this, R.id.trade_games_listview, "Space Racer 3|Console X|Space Racer 3|Console Y|");
        assertEquals("2 for Space Racer 3", text(R.id.trade_games_numresultstextview));
        // Both result rows contain "Space Racer 3", and row taps the first match, so the platform
        // text is what picks the Console Y row.
        row(R.id.trade_games_listview, "Console Y");
        assertTrue(waitTop(TradeDetailFragment.class));
        assertTrue(waitFor(() -> "$13.20*".equals(text(R.id.trade_infopriceheader_creditvaluetextview))
                && "$11.00*".equals(text(R.id.trade_infopriceheader_cashvaluetextview)), 3000));
        assertEquals("Console Y", text(R.id.trade_infopriceheader_subtitletextview));
    }

    @Test
    public void consolesListPlatformRollupsThenTheirConsoles() {
        launch();
        openTradeValues();
        click(R.id.trade_consoleslayout);
        rows(this, R.id.trade_consoles_listview, "Console X Family|Console Y Family|Handheld Z Family|");
        row(R.id.trade_consoles_listview, "Console Y Family");
        rows(this, R.id.trade_consoles_listview, "Game Console Y 60GB|Console Y|Game Console Y Slim 250GB|Console Y|");
        assertEquals("2 for Console Y Family", text(R.id.trade_consoles_numresultstextview));
        // "Slim" matches only the second row; row matches any substring of a row's joined texts.
        row(R.id.trade_consoles_listview, "Slim");
        assertTrue(waitTop(TradeDetailFragment.class));
        assertTrue(waitFor(() -> "$144.00*".equals(text(R.id.trade_infopriceheader_creditvaluetextview)), 3000));
        back(TradeConsolesFragment.class);
        // Back inside the consoles screen returns from a family's consoles to the family list, not
        // to the previous screen.
        activity.onBackPressed();
        rowsStart(this, R.id.trade_consoles_listview, "Console X Family|");
    }

    @Test
    public void accessoriesListPlatformsThenTheirAccessories() {
        launch();
        openTradeValues();
        click(R.id.trade_accessorieslayout);
        rows(this, R.id.trade_accessories_listview, "Console X|Console Y|Handheld Z|");
        row(R.id.trade_accessories_listview, "Console X");
        rows(this, R.id.trade_accessories_listview, "Stereo Headset for Console X|Console X|Wireless Controller for Console X|Console X|");
        assertEquals("2 for Console X", text(R.id.trade_accessories_numresultstextview));
        row(R.id.trade_accessories_listview, "Headset");
        assertTrue(waitTop(TradeDetailFragment.class));
        assertEquals("Stereo Headset for Console X", text(R.id.trade_infopriceheader_titletextview));
    }

    @Test
    public void electronicsGoFromCategoryToFamilyDeviceAndVariant() {
        launch();
        openPhoneOne64(this);
        assertEquals("Phone One", text(R.id.trade_infopriceheader_titletextview));
        assertEquals("Phone One 64GB", text(R.id.trade_infopriceheader_subtitletextview));
        assertEquals("Excellent", text(R.id.trade_detail_deviceconditionvaluetextview));
        assertTrue(waitFor(() -> "$150.00*".equals(text(R.id.trade_infopriceheader_creditvaluetextview))
                && "$120.00*".equals(text(R.id.trade_infopriceheader_cashvaluetextview)), 3000));
        // The Phone One estimate holds three condition questions;
        // conditionAnswersMoveTheValuesAndAreSaved taps two of them.
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.trade_detail_devicechecklayout)).getChildCount());
        // a device with one variant skips the variant list
        back(TradeDeviceFragment.class);
        // The electronics screen reuses trade_consoles_listview and still shows the family's
        // devices, so "Phone One Mini" is found there.
        back(TradeElectronicsFragment.class);
        row(R.id.trade_consoles_listview, "Phone One Mini");
        assertTrue(waitTop(TradeDetailFragment.class));
        assertEquals("Phone One Mini 16GB", text(R.id.trade_infopriceheader_subtitletextview));
    }

    @Test
    public void aGuestSeesProValuesAndSavesTheEstimateAfterSigningIn() {
        launch();
        openTradeValues();
        click(R.id.trade_gameslayout);
        assertTrue(waitTop(TradeGamesFragment.class));
        searchBox().setText("Dragon");
        // The search action submits the query, so full results are listed instead of suggestions.
        searchBox().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rowsStart(this, R.id.trade_games_listview, "Dragon Keep|");
        row(R.id.trade_games_listview, "Dragon Keep");
        assertTrue(waitTop(TradeDetailFragment.class));
        // A guest sees the Pro credit value and the regular cash value side by side.
        assertTrue(waitFor(() -> "$18.00*".equals(text(R.id.trade_infopriceheader_creditvaluetextview))
                && "$16.50*".equals(text(R.id.trade_infopriceheader_regularcashvaluetextview)), 3000));
        assertEquals("Pro member value", text(R.id.trade_infopriceheader_regularcreditlabeltextview));
        click(R.id.trade_infopriceheader_valuelayout);
        assertTrue(waitTop(EstimateDisclosuresFragment.class));
        back(TradeDetailFragment.class);

        click(R.id.trade_detail_saveestimate);
        // Read straight after the click, from the toast Robolectric recorded last.
        assertEquals("Please sign in to save this estimate.", ShadowToast.getTextOfLatestToast());
        assertTrue(waitTop(SigninFragment.class));
        // The sign-in screen is already on top, so the drawer steps of signIn are skipped.
        // signIn's wait for MainFragment would also fail, because the app returns to the saved
        // estimate.
        enterAndSignIn(this, "lapsed@example.com", "lapsed123");
        assertTrue(waitTop(SavedTradeDetailFragment.class));
        assertEquals("Dragon Keep", text(R.id.trade_infopriceheader_titletextview));
        assertEquals("$15.00*", text(R.id.trade_infopriceheader_cashvaluetextview));
        assertTrue(activity.findViewById(R.id.savedtrade_detail_estimatesavedtextview).isShown());
        // This is 1 only because newProcess zeroed the static count and this account had no
        // earlier trades.
        assertEquals(1, App.getTradesTotalCount());
        click(R.id.savedtrade_detail_viewsavedtradestextview);
        rowsStart(this, R.id.savedtrades_listview, "Active (1)|Dragon Keep|Console Y|");
    }

    @Test
    public void savedTradesUpdateOpenAndDeleteWhileTheCountsFollow() {
        launch();
        signIn(this, "basic@example.com", "basic123");
        fixAt(32.781, -96.801);
        openDrawer(this);
        click(R.id.dashboard_top_store_imageview);
        ListView stores = (ListView) activity.findViewById(R.id.stores_listview);
        int first = stores.getHeaderViewsCount();
        // Item positions count the list's header views, so the first store sits at
        // getHeaderViewsCount. The wait lasts until that item is a Store.
        assertTrue(waitFor(() -> stores.getAdapter() != null && stores.getAdapter().getItem(first) instanceof Store, 5000));
        settle(400);
        // getView builds a fresh row for the click, so the row need not be on screen yet.
        stores.performItemClick(stores.getAdapter().getView(first, null, stores), first, 0);
        assertTrue(waitTop(StoreDetailFragment.class));
        click(R.id.store_detail_setashomestoretextview);
        back(SetHomeStoreFragment.class);
        back(MainFragment.class);

        openDrawer(this);
        // The drawer count shows both saved trades, the active one and the expired one.
        assertEquals("(2)", text(R.id.drawer_bottomview_savedtradesnotificationcount));
        click(R.id.drawer_bottomview_savedtradestextview);
        rowsStart(this, R.id.savedtrades_listview, "Active (1)|Shadow Street|Console X|Trade credit value|$7.20|Cash value|$6.00|");
        ListView trades = (ListView) activity.findViewById(R.id.savedtrades_listview);
        View expired = rowAt(this, trades, 1);
        assertEquals("Expired (1)", text(expired, R.id.savedtrade_listitem_headertextview));
        // Updating the expired estimate moves it to Active, where it is listed first. Row 0 below
        // is therefore the Console Y Slim.
        expired.findViewById(R.id.savedtrade_listitem_updateestimatetextview).performClick();
        rowsStart(this, R.id.savedtrades_listview, "Active (2)|Game Console Y Slim 250GB|Slim, Console Y, 250GB|Trade credit value|$144.00|");

        trades.performItemClick(rowAt(this, trades, 0), 0, 0);
        assertTrue(waitTop(SavedTradeDetailFragment.class));
        assertEquals("SPRINGFIELD MALL", text(R.id.view_savedtrade_detail_storeinfo_title_textview));
        // The distance is polled because it can appear after the store's title.
        assertTrue(waitFor(() -> "0.1 mi".equals(text(R.id.view_savedtrade_detail_storeinfo_distance_textview)), 3000));
        click(R.id.savedtrade_detail_tradeinstructionstextview);
        assertTrue(waitTop(TradeInstructionsFragment.class));
        back(SavedTradeDetailFragment.class);
        back(SavedTradesFragment.class);

        // Calls the long-click listener directly instead of sending a gesture. pump then lets the
        // selection mode show its delete action.
        trades.getOnItemLongClickListener().onItemLongClick(trades, rowAt(this, trades, 0), 0, 0);
        pump();
        click(R.id.savedtrades_deletetextview);
        // Deleting row 0 removes the updated Console Y Slim, which leaves Shadow Street and a
        // count of 1.
        rowsStart(this, R.id.savedtrades_listview, "Active (1)|Shadow Street|");
        assertEquals(1, App.getTradesTotalCount());
        activity.onBackPressed(); // ends the selection
        back(MainFragment.class);
        assertNotNull(findText("TRADE  (1)"));
        openDrawer(this);
        assertEquals("(1)", text(R.id.drawer_bottomview_savedtradesnotificationcount));
    }

    /** Answers that differ from a question's default move both values by its adjustment, in every condition; the stand-in agrees. */
    @Test
    public void conditionAnswersMoveTheValuesAndAreSaved() {
        launch();
        signIn(this, "unactivated@example.com", "welcome123");
        openPhoneOne64(this);
        ViewGroup questions = (ViewGroup) activity.findViewById(R.id.trade_detail_devicechecklayout);
        assertTrue(waitFor(() -> values("$150.00*", "$120.00*"), 3000));
        answer(questions, "Is the screen cracked?");
        // Both values drop by 40 for a cracked screen: 150 to 110 and 120 to 80.
        assertTrue(waitFor(() -> values("$110.00*", "$80.00*"), 3000));
        // the leftmost bulb is the lowest condition; the answers stay
        ViewGroup slider = (ViewGroup) activity.findViewById(R.id.trade_detail_devicesliderlayout);
        for (int i = 0; i < slider.getChildCount(); i++) {
            // Integer.valueOf(0).equals avoids a null or non-Integer tag on children that are not
            // bulbs. The loop has no break, so every child tagged 0 is clicked.
            if (Integer.valueOf(0).equals(slider.getChildAt(i).getTag())) {
                slider.getChildAt(i).performClick();
            }
        }
        pump();
        assertEquals("Fair", text(R.id.trade_detail_deviceconditionvaluetextview));
        assertTrue(waitFor(() -> values("$35.00*", "$20.00*"), 3000));
        answer(questions, "Does it power on and hold a charge?");
        // Read once after pump. With this second answer the value falls below the minimum, so
        // saving is hidden.
        assertEquals("Below the minimum trade value", text(R.id.trade_infopriceheader_creditvaluetextview));
        assertEquals(View.GONE, activity.findViewById(R.id.trade_detail_saveestimate).getVisibility());
        // Tapping the same question again reverts the answer, bringing back the Fair values of 35
        // and 20.
        answer(questions, "Does it power on and hold a charge?");
        assertTrue(waitFor(() -> values("$35.00*", "$20.00*"), 3000));
        click(R.id.trade_detail_saveestimate);
        assertTrue(waitTop(SavedTradeDetailFragment.class));
        assertEquals("Phone One 64GB", text(R.id.trade_infopriceheader_titletextview));
        // Checked once, with no polling; the saved estimate must show the same values as soon as
        // it is on top.
        assertTrue(values("$35.00*", "$20.00*"));
    }

    // ---- helpers (static ones are shared with SavedTradesTest) ----

    private boolean values(String credit, String cash) {
        // Both texts must match. A missing view gives null and makes the check false rather than
        // throwing.
        return credit.equals(text(R.id.trade_infopriceheader_creditvaluetextview)) && cash.equals(text(R.id.trade_infopriceheader_cashvaluetextview));
    }

    /**
     * Every child of the layout is cast to TextView, so any other child type throws
     * ClassCastException. Every child whose text equals the question is clicked, then pump runs
     * the results.
     */
    private void answer(ViewGroup questions, String question) {
        settle(400);
        for (int i = 0; i < questions.getChildCount(); i++) {
            if (question.equals(((TextView) questions.getChildAt(i)).getText().toString())) {
                questions.getChildAt(i).performClick();
            }
        }
        pump();
    }

    /**
     * Expects the tutorial overlay over the values screen, which shows only on the first open in a
     * test. A second call in the same test would fail at waitTop.
     */
    private void openTradeValues() {
        tab("TRADE");
        click(R.id.trade_makeatrade);
        assertTrue(waitTop(TradeTutorialOverlayFragment.class));
        back(TradeValuesFragment.class);
    }

    /** Phone One 64GB's estimate, through the Trade tab, Electronics, Phones, its family, the device and the variant. */
    static void openPhoneOne64(TradeJobsTest t) {
        // Static, but it takes a TradeJobsTest so it can reach the private openTradeValues. Every
        // level up to the device uses trade_consoles_listview; only the variants use
        // trade_device_listview.
        t.openTradeValues();
        t.click(R.id.trade_electronicslayout);
        rows(t, R.id.trade_consoles_listview, "Phones|Tablets|");
        t.row(R.id.trade_consoles_listview, "Phones");
        rows(t, R.id.trade_consoles_listview, "Phone One Series|Phone Two Series|");
        t.row(R.id.trade_consoles_listview, "Phone One Series");
        rowsStart(t, R.id.trade_consoles_listview, "Phone One|Phone One Series|Phone One Mini|");
        // "Phone One" also matches the rows of Phone One Mini and of the series subtitle. row
        // stops at the first shown match, which is the Phone One row.
        t.row(R.id.trade_consoles_listview, "Phone One");
        rows(t, R.id.trade_device_listview, "Phone One 64GB|Phone One 32GB|");
        t.row(R.id.trade_device_listview, "Phone One 64GB");
        // the conditions are explained once, over the estimate
        assertTrue("over " + t.top(), t.waitTop(DeviceConditionOverlayFragment.class));
        assertNotNull(t.findText("Like new: no scratches or marks."));
        t.back(TradeDetailFragment.class);
    }

    void tab(String name) {
        // The tab strip's first child holds the tab views. Each tab's first child must be the
        // TextView label.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_tabs)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View t = tabs.getChildAt(i);
            // startsWith lets "TRADE" match the label after a count is appended, such as "TRADE
            // (2)".
            if (t instanceof ViewGroup && ((TextView) ((ViewGroup) t).getChildAt(0)).getText().toString().startsWith(name)) {
                t.performClick();
            }
        }
        settle(500);
    }

    /**
     * Takes a JobTest so other test classes can sign in the same way. It waits up to 3000 ms for
     * the form and up to 5000 ms for MainFragment to come back.
     */
    static void signIn(JobTest t, String email, String password) {
        openDrawer(t);
        t.click(R.id.drawer_bottomview_nonpur_signintextview);
        assertTrue(t.waitFor(() -> t.activity.findViewById(R.id.signin_email_edittext) != null, 3000));
        enterAndSignIn(t, email, password);
        assertTrue(t.waitFor(() -> t.activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainFragment, 5000));
        t.settle(400);
    }

    private static void enterAndSignIn(JobTest t, String email, String password) {
        ((EditText) t.activity.findViewById(R.id.signin_email_edittext)).setText(email);
        ((EditText) t.activity.findViewById(R.id.signin_pass_edittext)).setText(password);
        t.click(R.id.signin_signin_textview);
        // Signing in counts as done when App's user is no longer of type GUEST, not when any
        // screen appears.
        assertTrue(t.waitFor(() -> App.getUser_2().getType() != User.Type.GUEST, 5000));
    }

    static void openDrawer(JobTest t) {
        // Opens the drawer through ActionBarManager instead of a swipe, then polls until the start
        // drawer reports open.
        ActionBarManager.instance().openDrawer();
        DrawerLayout drawer = (DrawerLayout) t.activity.findViewById(R.id.drawer_layout);
        assertTrue(t.waitFor(() -> drawer.isDrawerOpen(Gravity.START), 3000));
    }


    private EditText searchBox() {
        return (EditText) activity.findViewById(R.id.actionlayout_search_edittext);
    }

    Fragment top() {
        // null when no fragment is in main_container; waitTop handles that through isInstance.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Waits for the screen, then as long as a user looks before the next tap. */
    boolean waitTop(Class<?> screen) {
        // Needs both the class and a created view, so a fragment that is added but not yet
        // inflated does not count. The settle runs even on timeout, and the caller asserts on the
        // returned flag.
        boolean shown = waitFor(() -> screen.isInstance(top()) && top().getView() != null, 5000);
        settle(400);
        return shown;
    }

    /** Back, as the phone's key, until the screen shows. */
    void back(Class<?> screen) {
        // Exactly one back press per call. The failure message names both the expected screen and
        // the actual one.
        activity.onBackPressed();
        assertTrue("back to " + screen.getSimpleName() + ", not " + top(), waitTop(screen));
    }

    /** Taps the shown row of the list that holds the words. */
    void row(int listId, String words) {
        settle(400); // a user looks for longer than a tap's guard against repeated taps
        ListView list = (ListView) activity.findViewById(listId);
        // Only rows attached as children are searched, so a row scrolled out of view is never
        // found. The first match wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (texts(row, new StringBuilder()).indexOf(words) >= 0) {
                // getPositionForView turns the child index into an adapter position, which takes
                // scrolling and header views into account.
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                pump();
                return;
            }
        }
        throw new AssertionError("no row with " + words);
    }

    /** The list's row at the position, scrolled into view. */
    static View rowAt(JobTest t, ListView list, int position) {
        // setSelection scrolls the position toward the top. The child index is then position minus
        // the first visible position, for example 1 - 0 = 1. Out of range, getChildAt returns
        // null.
        list.setSelection(position);
        t.settle(300);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Waits for the list to show these row texts. */
    static void rows(JobTest t, int listId, String expected) {
        // The waitFor result is ignored on purpose; assertEquals then fails with both strings if
        // they still differ.
        t.waitFor(() -> expected.equals(rowTexts(t, listId)), 3000);
        assertEquals(expected, rowTexts(t, listId));
    }

    static void rowsStart(JobTest t, int listId, String expected) {
        // On timeout, the equality assertion runs only to report the actual texts in the failure
        // message.
        if (!t.waitFor(() -> rowTexts(t, listId).startsWith(expected), 3000)) {
            assertEquals(expected, rowTexts(t, listId));
        }
    }

    String rowTexts(int listId) {
        return rowTexts(this, listId);
    }

    /** The shown texts of the list's shown rows, each followed by "|". */
    static String rowTexts(JobTest t, int listId) {
        View list = t.activity.findViewById(listId);
        // A list that is missing or hidden gives "", so polling checks compare against an empty
        // string rather than null.
        return list == null || !list.isShown() ? "" : texts(list, new StringBuilder()).toString();
    }

    /**
     * Walks the tree depth-first, skipping any view that is not VISIBLE together with its whole
     * subtree. Empty texts are left out, so a row with title "Console X" and an empty subtitle
     * adds only "Console X|".
     */
    private static StringBuilder texts(View v, StringBuilder out) {
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                out.append(((TextView) v).getText()).append('|');
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    texts(((ViewGroup) v).getChildAt(i), out);
                }
            }
        }
        return out;
    }

    String text(int id) {
        // Searches the whole window from the decor view, so ids in the drawer and the tabs are
        // found as well as those in the current fragment.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View in, int id) {
        View v = in.findViewById(id);
        // null when the id is absent. A view that is not a TextView throws ClassCastException.
        return v == null ? null : ((TextView) v).getText().toString();
    }
}
