/*
 * Runs the shop jobs end to end from a launched activity: browsing a category, product search with
 * suggestions, paging, scanning, sorting and filtering, the product page, the buy prompt, the
 * cart, and holding an item at a store. Helpers put pace() before taps, a 400 ms settle that lets
 * the app's repeated-tap guard pass, and await() waits for the fragment in main_container to be
 * the expected class. result(i) skips the search list's first row, and the tests take getCount() -
 * 2 as the number of results. The rule tests call RequestManager, Product and User directly and
 * read the holds that the backend server kept through reflection.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop jobs from the program's start against the stand-in, and the rules they rest on. */
public class ShopJobsTest extends JobTest {

    @Test
    public void shopCategoryOpensTheSearchOnIt() {
        launch();
        // main_tabs holds its tabs inside one inner ViewGroup, and that inner group is the one
        // indexed.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_tabs)).getChildAt(0);
        tabs.getChildAt(4).performClick(); // HOME, divider, TRADE, divider, SHOP
        settle(500);
        tap(R.id.shop_gameslayout);
        await(SearchFragment.class);
        // Twenty-one results in all; the first 20 listed must each have a product id that starts
        // with COM-1000.
        assertTrue(waitFor(() -> label().equals("21 results"), 8000));
        assertNotNull(findText("Products (1)"));
        for (int i = 0; i < 20; i++) {
            assertTrue(result(i).getName(), result(i).getProductId().startsWith("COM-1000"));
        }
    }

    @Test
    public void productSearchSuggestsPagesScansAndFindsNothing() {
        launch();
        tap(R.id.action_search);
        await(SearchFragment.class);
        EditText box = (EditText) activity.findViewById(R.id.actionlayout_search_edittext);
        box.setText("spa");
        // Typing without sending shows suggestions: more than two rows, with Space Racer 3 at
        // position 1.
        assertTrue(waitFor(() -> list().getCount() > 2 && "Space Racer 3".equals(list().getItemAtPosition(1)), 8000));

        search("console");
        assertTrue(waitFor(() -> label().equals("22 for console"), 8000));
        // The first page shows 20 of the 22 results; the footer's More loads the other 2.
        assertEquals(20, list().getCount() - 2);
        assertTrue(waitFor(() -> findText("$59.99") != null && findText("4.5") != null, 3000));
        pace();
        ((View) activity.findViewById(R.id.listfooter_more_textview).getParent()).performClick();
        assertTrue(waitFor(() -> list().getCount() - 2 == 22, 8000));

        tap(R.id.action_search);
        assertTrue(waitFor(() -> activity.findViewById(R.id.actionlayout_search_scanimageview) != null, 3000));
        activity.findViewById(R.id.actionlayout_search_scanimageview).performClick();
        // The scan button starts an activity for a result; the test answers it with RESULT_OK and
        // a SCAN_RESULT extra, which the search then runs as its query.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "012345000011"));
        assertTrue(waitFor(() -> label().equals("1 for 012345000011"), 8000));
        assertEquals("Space Racer 3", result(0).getName());

        tap(R.id.action_search);
        assertTrue(waitFor(() -> activity.findViewById(R.id.actionlayout_search_edittext) != null, 3000));
        search("zzzz");
        assertTrue(waitFor(() -> label().equals("0 for zzzz"), 8000));
    }

    @Test
    public void productPageShowsTheProductAndItsMedia() {
        launch();
        signIn();
        openProduct("space racer 3");
        // The signed-in Pro sees $35.99 for pre-owned against the regular $39.99.
        assertEquals("Console X, Console Y", text(R.id.product_platform_textview));
        assertEquals("Regular price $39.99", text(R.id.product_preowned_regprice_textview));
        assertEquals("$35.99", text(R.id.product_preowned_price_textview));
        assertEquals("$59.99", text(R.id.product_new_price_textview));
        assertEquals("$59.99", text(R.id.product_download_price_textview));
        assertTrue(waitFor(() -> text(R.id.product_ratingtextview).equals("4.5"), 8000));
        assertNotNull(findText("Race through asteroid fields"));

        // I WANT IT updates the library, confirmed by a toast, and the corner label then shows it.
        tap(R.id.product_iwant_layout);
        assertTrue(waitFor(() -> "Library updated".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 8000));
        assertEquals("I WANT IT", text(R.id.product_librarycorner_textview));

        tap(R.id.product_infocategories_images_textview);
        GridView images = (GridView) page(GridView.class);
        pace();
        // Opening image 1 must open the lightbox at item 1.
        images.performItemClick(images.getChildAt(1), 1, 0);
        await(LightboxFragment.class);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.lightbox_viewpager)).getCurrentItem());
        activity.onBackPressed();
        await(ProductFragment.class);

        tap(R.id.product_infocategories_videos_textview);
        pace();
        ((ViewGroup) page(android.widget.LinearLayout.class)).getChildAt(0).performClick();
        // Robolectric does not launch the player, so it is built from the captured intent, whose
        // URL must name this product's video.
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        assertFalse(player.isFinishing());
        assertTrue(video.getStringExtra(VideoPlayerActivity.VIDEO_URL_KEY).endsWith("/videos/space-racer-3.mp4"));
    }

    @Test
    public void buyPromptAddsToCartChecksOutAndSendsToPickUp() {
        launch();
        openProduct("space racer 3");
        tap(R.id.product_new);
        await(CheckoutPromptFragment.class);
        // Add to cart stays hidden until pay online is chosen.
        assertTrue(activity.findViewById(R.id.checkoutprompt_pickupatstore_textview).isShown());
        assertFalse(activity.findViewById(R.id.checkoutprompt_addtocart_textview).isShown());
        tap(R.id.checkoutprompt_payonline_textview);
        tap(R.id.checkoutprompt_addtocart_textview);
        await(ProductFragment.class);
        assertEquals(1, App.getUser_2().getCartTotalQuantity());
        // the product page beneath the prompt shows the new count on its cart
        assertTrue(waitFor(() -> activity.findViewById(R.id.actionlayout_cart_textview).isShown()
                && text(R.id.actionlayout_cart_textview).equals("1"), 3000));

        // Check out now while one copy is already in the cart sends quantity 2 as
        // items=1000011%3A2, the colon URL-encoded, and then empties the cart.
        buyOnline(R.id.product_new, R.id.checkoutprompt_checkoutnow_textview);
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 3000));
        assertEquals("http://localhost:18080/web/checkout?items=1000011%3A2",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(0, App.getUser_2().getCartTotalQuantity());

        tap(R.id.product_preowned);
        await(CheckoutPromptFragment.class);
        // Pickup for the pre-owned copy leads to the store locator.
        tap(R.id.checkoutprompt_pickupatstore_textview);
        await(SetHomeStoreFragment.class);
    }

    @Test
    public void cartChangesQuantitiesRemovesAndChecksOut() {
        launch();
        openProduct("space racer 3");
        buyOnline(R.id.product_new, R.id.checkoutprompt_addtocart_textview);
        buyOnline(R.id.product_preowned, R.id.checkoutprompt_addtocart_textview);
        tap(R.id.action_cart);
        await(CartFragment.class);
        assertEquals("2 items in your cart", text(R.id.cart_header_count_textview));
        // Two lines: $59.99 new plus $39.99 pre-owned comes to $99.98.
        assertEquals("$99.98", text(R.id.cart_footer_yourtotalvaluetextview));

        ListView rows = (ListView) activity.findViewById(R.id.cart_listview);
        ((Spinner) rows.getChildAt(2).findViewById(R.id.cart_listitem_quantityspinner)).setSelection(9);
        assertTrue(waitFor(() -> text(R.id.cart_footer_yourtotalvaluetextview).equals("$639.89"), 3000));
        assertEquals("11 items in your cart", text(R.id.cart_header_count_textview));
        pace();
        rows.getChildAt(1).findViewById(R.id.cart_listitem_removeitemtextview).performClick();
        // Remove asks first; the positive button confirms it, which leaves 10 × $59.99 = $599.90.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> text(R.id.cart_footer_yourtotalvaluetextview).equals("$599.90"), 3000));

        activity.onBackPressed();
        buyOnline(R.id.product_new, R.id.checkoutprompt_addtocart_textview);
        // Another new copy at the cap of 10 is refused with a toast.
        assertEquals("This item is already in your cart at the maximum quantity.", ShadowToast.getTextOfLatestToast());
        tap(R.id.action_cart);
        await(CartFragment.class);
        tap(R.id.cart_header_checkout_textview);
        // Checkout sends items=1000011:10, encoded, and the cart is shown empty afterwards.
        assertEquals("http://localhost:18080/web/checkout?items=1000011%3A10",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(waitFor(() -> activity.findViewById(R.id.cart_emptycarttextview).isShown(), 3000));
        assertEquals(0, App.getUser_2().getCartTotalQuantity());
    }

    @Test
    public void holdInStoreFromTheHomeStore() throws Exception {
        launch();
        signIn();
        pace();
        ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.action_stores, 0);
        await(SetHomeStoreFragment.class);
        searchZip("75001");
        ListView stores = (ListView) activity.findViewById(R.id.stores_listview);
        assertTrue(waitFor(() -> stores.getCount() > 2, 8000));
        pace();
        // Row 1 is the first store listed; setting it as the home store is what puts home-store
        // availability on the product page.
        stores.performItemClick(stores.getChildAt(1), 1, 0);
        await(StoreDetailFragment.class);
        tap(R.id.store_detail_setashomestoretextview);
        activity.onBackPressed();
        pace();
        activity.onBackPressed();
        await(MainFragment.class);

        openProduct("space racer 3");
        // With a home store set, the product page shows availability there, and that row leads to
        // a prompt offering Hold new.
        assertTrue(waitFor(() -> activity.findViewById(R.id.product_availableathomestoretextview).isShown(), 8000));
        tap(R.id.product_availableathomestoretextview);
        await(CheckoutPromptFragment.class);
        assertEquals("Hold new", text(R.id.checkoutprompt_pickupatstore_textview));
        tap(R.id.checkoutprompt_pickupatstore_textview);
        await(HopsFragment.class);
        // The hold form comes filled in from the signed-in member, with the phone number
        // formatted.
        assertTrue(waitFor(() -> text(R.id.hops_phonenumber_edittext).equals("(555) 010-0002"), 3000));
        assertEquals("Alex", text(R.id.hops_firstname_edittext));
        assertEquals("pro@example.com", text(R.id.hops_email_edittext));

        // The first submit moves to a review step whose button reads Finish, the second sends the
        // hold, and the third, Continue shopping, returns to search.
        tap(R.id.hops_submit_textview);
        assertTrue(waitFor(() -> text(R.id.hops_submit_textview).equals("Finish"), 3000));
        assertEquals("ALEX RIVERA", text(R.id.view_hops_userinfo_title_textview));
        tap(R.id.hops_submit_textview);
        assertTrue(waitFor(() -> text(R.id.hops_submit_textview).equals("Continue shopping"), 8000));
        assertTrue(text(R.id.hops_belowtop_textview).startsWith("Your hold request has been sent"));
        // The newest hold the server kept must carry store 1001, the SKU and the phone as bare
        // digits, so (555) 010-0002 is sent as 5550100002.
        JsonObject hold = holds().get(holds().size() - 1).getAsJsonObject();
        assertEquals("1001", hold.get("StoreNumber").getAsString());
        assertEquals("1000011", hold.get("Sku").getAsString());
        assertEquals("5550100002", hold.get("PhoneNumber").getAsString());
        tap(R.id.hops_submit_textview);
        await(SearchFragment.class);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void searchRequestCarriesTheTermFiltersPageSortAndMode() {
        // " space  racer " is sent as search=space++racer, trimmed with its inner double space
        // kept as two '+'; the filters are joined by '+', an offset of -5 is sent as 0, and 20000
        // results per page as 9999.
        RequestManager.instance().searchProducts(true, true, " space  racer ", new String[]{"platform.console-x", "condition.used"},
                -5, 20000, "Price", "0", "UPC");
        // The request goes out as a started service whose extras carry the URL path and the header
        // keys.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("products/search?includeFilterOptions=true&includeSearchResults=true&search=space++racer"
                + "&filter=platform.console-x+condition.used&offset=0&resultsPerPage=9999&sortBy=Price&sortDirection=0&searchMode=UPC",
                sent.getStringExtra("urlpath"));
        // No Authorization header goes with a search made without signing in.
        assertFalse(sent.getStringArrayListExtra("headerKeys").contains("Authorization"));
        // An empty term and null filters, sort, direction and mode are left out of the path, while
        // offset and resultsPerPage of 0 are kept.
        RequestManager.instance().searchProducts(true, false, "", null, 0, 0, null, null, null);
        assertEquals("products/search?includeFilterOptions=true&includeSearchResults=false&offset=0&resultsPerPage=0",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("urlpath"));
    }

    @Test
    public void sortOrdersAndFiltersNarrowAcrossAndWidenWithinGroups() {
        launch();
        tap(R.id.action_search);
        await(SearchFragment.class);
        search("console");
        assertTrue(waitFor(() -> label().equals("22 for console"), 8000));
        // Each sort is checked by the name of its first result.
        sortBy(SearchFragment.SORTBY_PRICEDESCENDING, "Game Console X 500GB");
        sortBy(SearchFragment.SORTBY_RELEASEDATE, "Star Patrol: Frontier");
        assertEquals("Garden Golf", result(1).getName());
        sortBy(SearchFragment.SORTBY_PRICEASCENDING, "Word Tower");

        tap(R.id.fragment_search_filtermaintoggletextview);
        // Filters in different groups narrow and those in one group widen: Console X takes 22 to
        // 12, Pre-Owned to 4, and adding Console Y in the platform group gives 7, with that group
        // counting 2 chosen.
        filter("Console X", "12 for console");
        filter("Pre-Owned", "4 for console");
        filter("Console Y", "7 for console");
        assertNotNull(findText("Platform (2)"));
        // Price ascending still holds, so the cheapest remaining result, $14.99, comes first.
        assertEquals(14.99f, result(0).getPrice(), 0.001f);
        tap(R.id.search_clearallfilterstextview);
        assertTrue(waitFor(() -> label().equals("22 for console"), 8000));
    }

    @Test
    public void cartMergesSkusCapsQuantitiesAndDropsWhatTheProductNoLongerHas() {
        // An anonymous JsonWrapperModel carries a product with two variants: sku 11, new, at 20.5
        // and sku 12, used, at 9.25.
        Product product = Product.inflate(new JsonWrapperModel("{\"Product\":{\"ProductKey\":\"1\",\"Title\":\"T\",\"Variants\":"
                + "[{\"Sku\":\"11\",\"Condition\":\"New\",\"Price\":20.5},{\"Sku\":\"12\",\"Condition\":\"Used\",\"Price\":9.25}]}}") {});
        User user = App.getUser_2();
        assertTrue(user.addItemToCart(new CartItem(product, "11")));
        assertTrue(user.addItemToCart(new CartItem(product, "12")));
        // Adding sku 11 again merges into its line, now quantity 2, and that line ends up after
        // sku 12, making the total 3.
        assertTrue(user.addItemToCart(new CartItem(product, "11")));
        assertEquals("12", user.getCart().get(0).getSku());
        CartItem newCopy = user.getCart().get(1);
        assertEquals(2, newCopy.getQuantity());
        assertEquals(3, user.getCartTotalQuantity());
        assertEquals(20.5f, newCopy.getPrice(), 0f);

        // setQuantity refuses 11 and takes 10; adding once more at 10 is refused and leaves 10; a
        // negative quantity is taken and stored as 0.
        assertFalse(newCopy.setQuantity(11));
        assertTrue(newCopy.setQuantity(10));
        assertFalse(user.addItemToCart(new CartItem(product, "11")));
        assertEquals(10, newCopy.getQuantity());
        assertTrue(newCopy.setQuantity(-2));
        assertEquals(0, newCopy.getQuantity());

        // A line for sku 99, which the product does not have, is not kept in what getCart()
        // returns, so the size stays 2.
        user.getCart().add(new CartItem(product, "99"));
        assertEquals(2, user.getCart().size());
    }

    @Test
    public void holdFormAcceptsOnlyNamesAnEmailAndTenDigits() {
        launch();
        openProduct("space racer 3");
        tap(R.id.product_checkotheravailabilitytextview);
        await(SetHomeStoreFragment.class);
        searchZip("75001");
        ListView stores = (ListView) activity.findViewById(R.id.stores_listview);
        assertTrue(waitFor(() -> stores.getCount() > 2 && stores.getChildAt(1) != null, 8000));
        pace();
        // The hold-new button on the first store row opens an empty hold form.
        stores.getChildAt(1).findViewById(R.id.storeavailability_listitem_holdnewtextview).performClick();
        await(HopsFragment.class);
        View submit = activity.findViewById(R.id.hops_submit_textview);
        assertFalse(submit.isEnabled());
        // Tapping the disabled submit must change nothing: the button still reads Continue.
        tap(R.id.hops_submit_textview);
        settle(500);
        assertEquals("Continue", text(R.id.hops_submit_textview));

        type(R.id.hops_firstname_edittext, "Robin");
        type(R.id.hops_lastname_edittext, "Hart");
        type(R.id.hops_email_edittext, "robin@example.com");
        // Dots between the digits are accepted; the card shows the names in capitals and the phone
        // as (555) 123-4567.
        type(R.id.hops_phonenumber_edittext, "555.123.4567");
        assertTrue(submit.isEnabled());
        assertEquals("ROBIN HART", text(R.id.view_hops_userinfo_title_textview));
        assertEquals("(555) 123-4567", text(R.id.view_hops_userinfo_phonenumber_textview));
        // Nine digits, or eleven with a country code, disable submit.
        for (String phone : new String[]{"555 123 456", "+1 555 123 4567"}) {
            type(R.id.hops_phonenumber_edittext, phone);
            assertFalse(phone, submit.isEnabled());
        }
        type(R.id.hops_phonenumber_edittext, "5551234567");
        // An email missing its name, its domain or its @ fails, while "r@e" passes, so the domain
        // needs no dot.
        for (String email : new String[]{"@example.com", "robin@", "robin.example.com"}) {
            type(R.id.hops_email_edittext, email);
            assertFalse(email, submit.isEnabled());
        }
        type(R.id.hops_email_edittext, "r@e");
        assertTrue(submit.isEnabled());
        // A last name of spaces counts as empty.
        type(R.id.hops_lastname_edittext, "  ");
        assertFalse(submit.isEnabled());
    }

    // ---- helpers ----

    /** Types into the field as a user does, the field taking focus first. */
    private void type(int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
        pump();
    }

    /** Picks a sort once the spinner has shown (its first selection takes the guard time too). */
    private void sortBy(int position, String first) {
        Spinner sort = (Spinner) activity.findViewById(R.id.search_sortspinner);
        // Waits for the spinner to be shown and laid out with a width before choosing.
        assertTrue(waitFor(() -> sort.isShown() && sort.getWidth() > 0, 3000));
        pace();
        sort.setSelection(position);
        // Done once the first result has the expected name.
        assertTrue(first, waitFor(() -> list().getCount() > 2 && first.equals(result(0).getName()), 8000));
    }

    /** Taps the filter of that name in the filter groups and waits for the new count. */
    private void filter(String name, String label) {
        TextView found = named(activity.findViewById(R.id.search_filtergroupcontainer), name);
        assertNotNull(name, found);
        pace();
        found.performClick();
        assertTrue(label, waitFor(() -> label().equals(label), 8000));
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the name, or null.
     */
    private static TextView named(View v, String name) {
        if (v instanceof TextView && name.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = named(((ViewGroup) v).getChildAt(i), name);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void await(Class<? extends Fragment> screen) {
        // Fails with the class name as its message if that fragment is not in main_container
        // within 8 seconds.
        assertTrue(screen.getSimpleName(), waitFor(() -> screen.isInstance(top()), 8000));
        pace();
    }

    /** Lets the app's 350 ms guard against repeated taps pass (it reads the wall clock), as a user's next tap comes. */
    private void pace() {
        settle(400);
    }

    private void tap(int id) {
        pace();
        click(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.search_listview);
    }

    private String label() {
        return text(R.id.fragment_search_numresultstextview);
    }

    private ProductSearchResult result(int i) {
        // List position 0 is not a result, so result i sits at position i + 1.
        return (ProductSearchResult) list().getItemAtPosition(i + 1);
    }

    private void search(String words) {
        EditText box = (EditText) activity.findViewById(R.id.actionlayout_search_edittext);
        box.setText(words);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void searchZip(String zip) {
        EditText box = (EditText) activity.findViewById(R.id.stores_search_edittext);
        box.setText(zip);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void openProduct(String words) {
        tap(R.id.action_search);
        await(SearchFragment.class);
        search(words);
        // Exactly one result is required, since "1 for" does not match "10 for", so row 1 is that
        // product; the title check then needs every caller to search for Space Racer 3.
        assertTrue(waitFor(() -> label().startsWith("1 for"), 8000));
        pace();
        list().performItemClick(list().getChildAt(1), 1, 0);
        await(ProductFragment.class);
        assertEquals("Space Racer 3", text(R.id.product_title_textview));
    }

    /** Buy, pay online, then add to cart or check out now. */
    private void buyOnline(int buyButton, int action) {
        // Buy, pay online, then the given action; both add to cart and check out now return to the
        // product page.
        tap(buyButton);
        await(CheckoutPromptFragment.class);
        tap(R.id.checkoutprompt_payonline_textview);
        tap(action);
        await(ProductFragment.class);
    }

    private void signIn() {
        ActionBarManager.instance().openDrawer();
        tap(R.id.drawer_bottomview_nonpur_signintextview);
        await(SigninFragment.class);
        ((EditText) activity.findViewById(R.id.signin_email_edittext)).setText("pro@example.com");
        ((EditText) activity.findViewById(R.id.signin_pass_edittext)).setText("pro12345");
        tap(R.id.signin_signin_textview);
        // Signs in with the Pro account and waits until the type is PRO and the main screen is
        // back.
        assertTrue(waitFor(() -> App.getUser_2().getType() == User.Type.PRO && top() instanceof MainFragment, 8000));
    }

    private View page(Class<? extends View> kind) {
        // Only pages the pager has laid out are searched, so the page must already have been
        // opened.
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.product_infoviewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (kind.isInstance(pager.getChildAt(i))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName() + " page");
    }

    /** The holds the stand-in keeps. */
    private com.google.gson.JsonArray holds() throws ReflectiveOperationException {
        // Reads the server's private stores field through reflection; callers take the last
        // element of Holds as the hold just sent.
        java.lang.reflect.Field stores = backend.BackendServer.class.getDeclaredField("stores");
        stores.setAccessible(true);
        return ((JsonObject) stores.get(server)).getAsJsonArray("Holds");
    }
}
