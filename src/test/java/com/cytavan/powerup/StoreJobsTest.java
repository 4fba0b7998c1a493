/*
 * Runs the store features through the app's screens, with a geocoder shadow and the location state
 * reset before each test. The tests cover the locator searched by device fix, zip, address and map
 * movement, and a product's per-store stock and hold marks. They also cover the store detail's
 * call, directions, home store and check-in, and how check-in picks a store or refuses. Two plain
 * checks build Store objects from JSON. The shared helpers wait 400 ms before each tap and pump
 * afterwards, and the readers re-find their views on every call, since screens replace one another
 * between steps.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavan.powerup.analytics.Analytics;
import com.cytavan.powerup.utils.SharedPrefUtil;
import com.cytavan.utilities.utils.LocationUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Store jobs: the store locator, product availability, store detail and check-in at the nearest store. */
@Config(shadows = StoreJobsTest.NamedPlaces.class)
public class StoreJobsTest extends JobTest {

    /** Robolectric's geocoder answers only the listener form of a name look-up; the app asks in the blocking form. */
    @Implements(Geocoder.class)
    public static class NamedPlaces {
        /**
         * Static so a test can register a name before searching; keys must equal the searched text
         * exactly, commas and case included.
         */
        static final Map<String, LatLng> PLACES = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // An unknown name yields an empty list rather than null, so the app sees no match
            // instead of failing.
            LatLng at = PLACES.get(name);
            if (at == null) {
                return new ArrayList<>();
            }
            // Only latitude and longitude are set, and maxResults is ignored, so a known name
            // gives exactly one address with no address lines.
            Address found = new Address(Locale.US);
            found.setLatitude(at.latitude);
            found.setLongitude(at.longitude);
            return Collections.singletonList(found);
        }
    }

    /** A new process holds no location fix, no waiting location callbacks and no open preferences, which statics keep. */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        // Drops location callbacks left waiting by an earlier test so they cannot receive this
        // test's fix.
        LocationUtil.clearAvailableCallbacks();
        // The cached best fix is a private static, so it is cleared by reflection; otherwise a fix
        // from an earlier test could answer a request before fixAt runs. If the field is renamed,
        // setup fails with NoSuchFieldException.
        Field best = LocationUtil.class.getDeclaredField("sMostRecentBestLocation");
        best.setAccessible(true);
        best.set(null, null);
    }

    @Test
    public void storeLocatorSearchesByLocationZipAddressAndMap() {
        launch();
        // The device fix is set before the locator opens, so its first search is by location.
        fixAt(32.781, -96.801);
        menuItem(R.id.action_stores);
        assertTrue(waitFor(() -> stores().size() == 5, 10000));
        assertEquals("SPRINGFIELD MALL", stores().get(0));
        assertEquals(5, map().getMarkers().size());
        // opened in map mode: the map shows, and the button offers the list
        assertEquals("List", text(R.id.stores_listormaptoggle_textview));
        // In map mode the list is either hidden or slid down at least its own height; requiring a
        // height above 0 excludes an unlaid-out list, where translation 0 >= height 0 would pass
        // wrongly.
        assertTrue(waitFor(() -> !list().isShown() || (list().getHeight() > 0 && list().getTranslationY() >= list().getHeight()), 5000));
        tap(R.id.stores_listormaptoggle_textview);
        assertTrue(waitFor(() -> list().isShown() && list().getTranslationY() == 0f && "Map".contentEquals(text(R.id.stores_listormaptoggle_textview)), 10000));

        // A zip search narrows the list to the single store it matches.
        search("78701");
        assertTrue(waitFor(() -> stores().equals(Arrays.asList("HILL COUNTRY MALL")), 10000));
        // This address resolves only because it is registered in the geocoder map first; the
        // search reaches it through getFromLocationName.
        NamedPlaces.PLACES.put("2200 River Street, Springfield", new LatLng(32.81, -96.77));
        search("2200 River Street, Springfield");
        assertTrue(waitFor(() -> stores().size() == 5 && stores().get(0).equals("RIVERSIDE PLAZA"), 10000));

        // the map shows the stores again; moving it far enough searches where it now looks
        tap(R.id.stores_listormaptoggle_textview);
        // A positive translation means the list has slid away again, and all five markers are back
        // on the map.
        assertTrue(waitFor(() -> list().getTranslationY() > 0f && map().getMarkers().size() == 5, 10000));
        // Moving the camera to a distant point triggers a new search there; both the list and the
        // map drop to one store.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.27, -97.74), 10));
        assertTrue(waitFor(() -> stores().equals(Arrays.asList("HILL COUNTRY MALL")) && map().getMarkers().size() == 1, 10000));

        // A zip with no stores produces a toast and empties the list instead of keeping the
        // previous results.
        search("99999");
        assertTrue(waitFor(() -> "No matching stores found.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(stores().isEmpty());
    }

    @Test
    public void productAvailabilityShowsStockHoldsAndCall() {
        launch();
        fixAt(32.781, -96.801);
        App.navigateToProduct("100002");
        // The link must also have a height before it is tapped, so the click lands on a laid-out
        // view.
        assertTrue(waitFor(() -> shown(R.id.product_checkotheravailabilitytextview)
                && activity.findViewById(R.id.product_checkotheravailabilitytextview).getHeight() > 0, 10000));
        tap(R.id.product_checkotheravailabilitytextview);
        assertTrue(waitFor(() -> stores().size() == 5, 10000));

        // Rows are built fresh from the adapter for the first three stores, in list order.
        View both = row(0), none = row(1), newOnly = row(2);
        assertEquals("SPRINGFIELD MALL", title(both));
        // The order is the new mark, the pre-owned mark, then the visibility of hold-new and
        // hold-pre-owned.
        assertEquals(Arrays.asList(R.drawable.icon_check_green, R.drawable.icon_check_green, View.VISIBLE, View.VISIBLE), stock(both));
        assertEquals("RIVERSIDE PLAZA", title(none));
        assertEquals(Arrays.asList(R.drawable.icon_x_red, R.drawable.icon_x_red, View.GONE, View.GONE), stock(none));
        // in stock, but this store holds nothing
        assertEquals("OAK HILL CENTER", title(newOnly));
        assertEquals(Arrays.asList(R.drawable.icon_check_green, R.drawable.icon_x_red, View.GONE, View.GONE), stock(newOnly));

        // Calling goes through a confirmation; the started intent's tel: URI carries this store's
        // digits only.
        tap(none.findViewById(R.id.storeavailability_listitem_callstoretextview));
        assertEquals("tel:5551230002", confirm().getData().toString());
        // Holding pre-owned at a store that offers holds leads to HopsFragment.
        tap(both.findViewById(R.id.storeavailability_listitem_holdpreownedtextview));
        assertTrue(waitFor(() -> top() instanceof HopsFragment, 10000));
    }

    @Test
    public void storeDetailCallsDirectsSetsTheHomeStoreAndChecksIn() throws Exception {
        launch();
        // Signing in first gives check-in a user to credit, and that user's points are compared
        // later.
        signIn("pro@example.com", "pro12345");
        fixAt(32.781, -96.801);
        openDrawer();
        tap(R.id.dashboard_top_store_imageview);
        assertTrue(waitFor(() -> stores().size() == 5, 10000));
        tapRow(0);
        // map() is null until the detail's map fragment is attached, so the null check must come
        // before counting markers.
        assertTrue(waitFor(() -> top() instanceof StoreDetailFragment && map() != null && map().getMarkers().size() == 1, 10000));

        assertEquals("SPRINGFIELD MALL", text(R.id.store_detail_titletextview));
        assertEquals("100 MALL ROAD SUITE 120", text(R.id.store_detail_locationline1textview));
        assertEquals("(555) 123-0001", text(R.id.store_detail_phonetextview));
        assertEquals("Mon-Sat 10am-9pm\nSun 11am-7pm", text(R.id.store_detail_storehourstextview));
        LatLng pin = map().getMarkers().get(0).getPosition();
        // The pin sits at the store's own coordinates within 1e-9, not at the device fix.
        assertEquals(32.78, pin.latitude, 1e-9);
        assertEquals(-96.8, pin.longitude, 1e-9);

        // with no maps app the launch fails, says so and is counted as no directions given
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(R.id.store_detail_directionstextview);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> activity.getString(R.string.failed_to_launch_maps).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Leaves time for any late analytics call to run before the buffer is read, so a wrongly
        // recorded event would still be seen.
        settle(1000);
        assertFalse(analyticsHold("GetDirections"));
        // Turning checks off again lets later starts be recorded instead of failing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        tap(R.id.store_detail_callstoretextview);
        assertEquals(Intent.ACTION_DIAL, confirm().getAction());
        tap(R.id.store_detail_directionstextview);
        assertEquals("100 MALL ROAD SUITE 120 SPRINGFIELD, TX 75001", confirm().getData().getQueryParameter("daddr"));

        tap(R.id.store_detail_setashomestoretextview);
        assertEquals("Your home store", text(R.id.store_detail_setashomestoretextview));
        // Points are read just before check-in so the award can be checked as exactly 10.
        long points = App.getUser_2().getAvailablePoints();
        tap(R.id.store_detail_checkintextview);
        assertTrue(waitFor(() -> "Thanks for checking in at Springfield Mall! You earned 10 points.".equals(dialogMessage()), 10000));
        assertEquals(points + 10, App.getUser_2().getAvailablePoints());

        openDrawer();
        ImageView homeStore = (ImageView) activity.findViewById(R.id.dashboard_top_store_imageview);
        // After a home store is set, the drawer's store icon switches to its selected drawable.
        assertEquals(R.drawable.icon_homestore_selected_selectable, shadowOf(homeStore.getDrawable()).getCreatedFromResId());
    }

    /** The nearest store wins, not the first listed: here both lie 1.4 mi away, and the stand-in lists the other first. */
    @Test
    public void checkInFindsTheNearestStore() {
        launch();
        signIn("basic@example.com", "basic123");
        fixAt(32.7988, -96.7893);
        openDrawer();
        tap(R.id.dashboard_top_checkin_imageview);
        assertTrue(waitFor(() -> "Thanks for checking in at Riverside Plaza! You earned 10 points.".equals(dialogMessage()), 10000));
        // Check-in opens the detail of the store it chose, so the title names the same store.
        assertEquals("RIVERSIDE PLAZA", text(R.id.store_detail_titletextview));
    }

    @Test
    public void checkInNeedsLocationServicesAndAStoreInRange() {
        launch();
        signIn("pro@example.com", "pro12345");
        // Turning off the GPS provider leaves the request with no fix, which is what triggers the
        // location-services dialog.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openDrawer();
        tap(R.id.dashboard_top_checkin_imageview);
        // the location request waits 5 s for a fix
        assertTrue(waitFor(() -> "Turn on location services to find stores near you.".equals(dialogMessage()), 20000));
        // Dismissed so the later check does not still see this dialog's message.
        ShadowDialog.getLatestDialog().dismiss();

        // Lakeview Shops, the nearest, lies 7.6 mi away
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fixAt(32.70, -97.05);
        openDrawer();
        tap(R.id.dashboard_top_checkin_imageview);
        assertTrue(waitFor(() -> "There are no stores nearby to check in to.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // With no store in range, check-in stays on the main screen.
        assertTrue(top() instanceof MainFragment);
        // Back closes the open drawer before the stores menu item is used.
        activity.onBackPressed();
        assertTrue(waitFor(() -> !((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START), 10000));
        menuItem(R.id.action_stores);
        assertTrue(waitFor(() -> stores().size() == 5, 10000));
        tapRow(0);
        assertTrue(waitFor(() -> shown(R.id.store_detail_titletextview), 10000));
        assertEquals("LAKEVIEW SHOPS", text(R.id.store_detail_titletextview));
        // The check-in section is hidden for a store that is out of range.
        assertEquals(View.GONE, activity.findViewById(R.id.store_detail_checkinlayout).getVisibility());
    }

    @Test
    public void distanceFromALocationInMiles() {
        List<Store> stores = storesFrom("{'Stores':[{'StoreNumber':'1','Latitude':32.78,'Longitude':-96.80},{'StoreNumber':'2'}]}");
        Location mileNorth = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is about 69 mi, so 0.01451° north of 32.78 comes to roughly 1.0
        // mi, formatted with one decimal.
        mileNorth.setLatitude(32.79451);
        mileNorth.setLongitude(-96.80);
        assertEquals("1.0", stores.get(0).getDistanceInMilesFromFormatted(mileNorth));
        // A null location gives an empty string rather than throwing.
        assertEquals("", stores.get(0).getDistanceInMilesFromFormatted(null));
        // a store without coordinates has no distance
        assertEquals("", stores.get(1).getDistanceInMilesFromFormatted(mileNorth));
    }

    /** Stock decides the row's marks, a holding store the hold buttons; refurbished counts as pre-owned. */
    @Test
    public void availabilityTellsStockFromHolds() {
        Store store = storesFrom("{'Stores':[{'StoreNumber':'1','Variants':["
                + "{'Sku':'n1','Condition':'New','IsInStock':false,'IsHopsEnabled':false},"
                + "{'Sku':'n2','Condition':'New','IsInStock':true,'IsHopsEnabled':false},"
                + "{'Sku':'d1','Condition':'Digital','IsInStock':true,'IsHopsEnabled':true},"
                + "{'Sku':'r1','Condition':'Refurbished','IsInStock':true,'IsHopsEnabled':true}]}]}").get(0);
        // n1 is out of stock and ignored; n2 is in stock but takes no holds, so the hold-enabled
        // new SKU is empty. The digital d1 counts as neither new nor pre-owned.
        assertEquals(Arrays.asList(true, "n2", false, ""), Arrays.asList(store.hasNewInStock(), store.getNewSkuIfInStock(),
                store.hasNewInStockWithHopsEnabled(), store.getNewSkuIfInStockWithHopsEnabled()));
        assertEquals(Arrays.asList(true, "r1", true, "r1"), Arrays.asList(store.hasPreownedInStock(), store.getPreownedSkuIfInStock(),
                store.hasPreownedInStockWithHopsEnabled(), store.getPreownedSkuIfInStockWithHopsEnabled()));
    }

    // ---- helpers ----

    private static List<Store> storesFrom(String json) {
        // Single quotes keep the JSON readable inside Java strings and are swapped for double
        // quotes, so no value here may contain an apostrophe; the empty braces make an anonymous
        // subclass.
        return Store.inflateList(new JsonWrapperModel(json.replace('\'', '"')) {});
    }

    private LocationManager locationManager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }


    private void signIn(String email, String password) {
        openDrawer();
        tap(R.id.drawer_bottomview_nonpur_signintextview);
        assertTrue(waitFor(() -> shown(R.id.signin_email_edittext), 10000));
        ((EditText) activity.findViewById(R.id.signin_email_edittext)).setText(email);
        ((EditText) activity.findViewById(R.id.signin_pass_edittext)).setText(password);
        tap(R.id.signin_signin_textview);
        // Waits until the user is no longer a guest and the main screen is back on top.
        assertTrue(waitFor(() -> App.getUser_2().getType() != User.Type.GUEST && top() instanceof MainFragment, 10000));
    }

    private void openDrawer() {
        ActionBarManager.instance().openDrawer();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertTrue(waitFor(() -> drawer.isDrawerOpen(Gravity.START), 10000));
    }

    /** A user's tap: it comes later than the app's guards against repeated taps and navigations (350 ms). */
    private void tap(int id) {
        settle(400);
        click(id);
    }

    private void tap(View v) {
        settle(400);
        v.performClick();
        pump();
    }

    private void tapRow(int i) {
        settle(400);
        // The position is offset by the header count, so i counts stores only.
        list().performItemClick(row(i), i + list().getHeaderViewsCount(), 0);
        pump();
    }

    /** Picks an action-bar item, from the bar or its overflow. */
    private void menuItem(int id) {
        settle(400);
        ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
        pump();
    }

    private void search(String words) {
        settle(400);
        EditText box = (EditText) activity.findViewById(R.id.stores_search_edittext);
        box.setText(words);
        // Sends the keyboard's search action, which is what starts the search; setting the text
        // alone does not.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        pump();
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private GoogleMap map() {
        // The map is looked up by its class-name tag in the top fragment's children; this returns
        // null when there is none, but throws if there is no top fragment.
        Fragment map = top().getChildFragmentManager().findFragmentByTag(SupportMapFragment.class.getName());
        return map == null ? null : ((SupportMapFragment) map).getMap();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.stores_listview);
    }

    /** The listed stores' names. */
    private List<String> stores() {
        List<String> names = new ArrayList<>();
        // Adapter items that are not stores, such as headers, are skipped; a missing list gives an
        // empty result.
        for (int i = 0; list() != null && i < list().getAdapter().getCount(); i++) {
            if (list().getAdapter().getItem(i) instanceof Store) {
                names.add(((Store) list().getAdapter().getItem(i)).getMall());
            }
        }
        return names;
    }

    /** The row the list makes for its i-th store. */
    private View row(int i) {
        // A null convertView makes the adapter build a new row, which is offset past the headers.
        return list().getAdapter().getView(i + list().getHeaderViewsCount(), null, list());
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.stores_listitem_title_textview)).getText().toString();
    }

    /** A row's new and pre-owned marks, then whether it offers to hold new and pre-owned. */
    private static List<Integer> stock(View row) {
        return Arrays.asList(mark(row, R.id.stores_listitem_new_textview), mark(row, R.id.stores_listitem_preowned_textview),
                holdShown(row, R.id.storeavailability_listitem_holdnewtextview),
                holdShown(row, R.id.storeavailability_listitem_holdpreownedtextview));
    }

    private static int mark(View row, int id) {
        // The first compound drawable is the left one; the check compares the resource it was made
        // from.
        return shadowOf(((TextView) row.findViewById(id)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    private static int holdShown(View row, int id) {
        // When the whole hold section is not visible, both holds count as GONE, whatever their own
        // visibility.
        return row.findViewById(R.id.storeavailability_listitem_holdlayout).getVisibility() == View.VISIBLE
                ? row.findViewById(id).getVisibility() : View.GONE;
    }

    private boolean shown(int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null when there is no dialog, the dialog is closed, or it has no standard message
        // view.
        TextView message = d != null && d.isShowing() ? (TextView) d.findViewById(android.R.id.message) : null;
        return message == null ? null : message.getText().toString();
    }

    /** Whether the app holds the event unsent or has sent it to the stand-in. */
    private static boolean analyticsHold(String event) throws Exception {
        // The buffer reader is a private static method, reached by reflection; true is passed as
        // its flag argument.
        Method buffer = Analytics.class.getDeclaredMethod("_getEventBuffer", Context.class, boolean.class);
        buffer.setAccessible(true);
        // the buffer is read off the main thread, as the app reads it
        List<?> unsent = CompletableFuture.supplyAsync(() -> {
            try {
                return (List<?>) buffer.invoke(null, RuntimeEnvironment.getApplication(), true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).get(10, TimeUnit.SECONDS);
        // Matches by substring, so the event counts if it is still buffered or the server has
        // received it.
        return unsent.stream().anyMatch(e -> e.toString().contains(event)) || server.analyticsEvents().stream().anyMatch(e -> e.contains(event));
    }

    /** Says OK to the open confirmation and returns the activity it starts. */
    private Intent confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the polling lambda hand its result back.
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the recorded intent, so each confirm returns a different
        // start.
        assertTrue(waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 10000));
        return started[0];
    }
}
