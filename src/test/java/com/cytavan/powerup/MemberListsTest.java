/*
 * Drives a signed-in Pro member through three drawer screens backed by the test server. These are
 * the offers list with an offer's barcode, the pre-orders list with its release countdown, and the
 * digital locker with a QR code. Barcodes are checked by reading the rendered bitmap back through
 * ZXing readers, so the test sees the image itself and not just the text beside it. signIn and
 * rowOf take the JobTest to act on as a parameter. preorderCountdown calls setPreorderDetail on a
 * bare inflated row without launching the app.
 */
package com.cytavan.powerup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Reader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Offers, pre-orders and the digital locker of a signed-in member, reached from the drawer. */
public class MemberListsTest extends JobTest {

    /** Signs the Pro member in through the drawer's Sign in row and the Sign in screen. */
    static void signIn(JobTest t) {
        // The Sign in row is clicked by its id, without openDrawer being called first.
        t.click(R.id.drawer_bottomview_nonpur_signintextview);
        assertTrue("sign in screen", t.waitFor(() -> t.activity.findViewById(R.id.signin_email_edittext) != null, 5000));
        ((EditText) t.activity.findViewById(R.id.signin_email_edittext)).setText("pro@example.com");
        ((EditText) t.activity.findViewById(R.id.signin_pass_edittext)).setText("pro12345");
        t.click(R.id.signin_signin_textview);
        // Both conditions must hold: the user type reports isPur, and the email field has left the
        // activity's views.
        assertTrue("signed in", t.waitFor(() -> App.getUser_2().getType().isPur()
                && t.activity.findViewById(R.id.signin_email_edittext) == null, 10000));
        t.settle(400); // a user taps again only after the screen has closed
    }

    /** The list row that shows the words. */
    static View rowOf(JobTest t, String words) {
        View row = t.findText(words);
        // The loop climbs from the matched text view to the child whose parent is the ListView,
        // which is the row that getPositionForView and performItemClick need. findText must find
        // the words inside a list; otherwise the climb ends in an exception rather than an
        // assertion.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private void tapRow(String words) {
        View row = rowOf(this, words);
        ListView list = (ListView) row.getParent();
        // Maps the row back to its adapter position, and performItemClick is given that position
        // and the adapter's item id.
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        pump();
    }

    private boolean drawn(int imageViewId) {
        ImageView iv = activity.findViewById(imageViewId);
        // The image counts as drawn only once a BitmapDrawable is set. A missing view or any other
        // drawable reads as not drawn yet, and the callers poll this through waitFor.
        return iv != null && iv.getDrawable() instanceof BitmapDrawable;
    }

    /** What a scanner reads from the image the screen shows. */
    private String scan(int imageViewId, Reader reader) throws Exception {
        Bitmap b = ((BitmapDrawable) ((ImageView) activity.findViewById(imageViewId)).getDrawable()).getBitmap();
        // Pixels are copied row by row with a stride equal to the width, the packed ARGB layout
        // that RGBLuminanceSource takes. HybridBinarizer then turns luminance into black and white
        // for the reader.
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // decode throws when no code is found, so an unreadable image fails the test instead of
        // returning null.
        return reader.decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }

    @Test
    public void offersListAndDetailWithBarcode() throws Exception {
        launch();
        signIn(this);
        click(R.id.drawer_bottomview_offerstextview);
        assertTrue("offers", waitFor(() -> findText("Pro bonus: extra 10% trade credit") != null, 10000));
        assertTrue(findText("Expires 12/31/2099") != null);
        settle(400);

        tapRow("10% off accessories");
        assertTrue("barcode", waitFor(() -> drawn(R.id.offer_detail_scannableimageview), 5000));
        // The one-dimensional barcode is decoded with Code128Reader and must equal the offer id
        // printed beneath it.
        assertEquals("OF-1001", scan(R.id.offer_detail_scannableimageview, new Code128Reader()));
        assertEquals("OF-1001", ((TextView) activity.findViewById(R.id.offer_detail_codetextview)).getText().toString());
        assertTrue(findText("Show this screen at the register before you pay.") != null);
        assertTrue(findText("Members save 10% on any one accessory.") != null);
        assertTrue(findText("Expires 12/31/2099") != null);
    }

    /** The barcode carries the offer id; an id that Code 128 cannot carry gives no barcode but a notice. */
    @Test
    public void offerBarcodeContent() {
        launch();
        signIn(this);
        // The offer id carries a non-ASCII é, which this test expects barcode generation to
        // refuse. The rest of the offer parses normally.
        Offer offer = Offer.inflateList("{\"Offers\":[{\"OfferID\":\"OF-\u00e91\",\"Title\":\"Old code\","
                + "\"EndDate\":\"2099-12-31T00:00:00\"}]}").get(0);
        // The detail screen is opened directly with the parsed offer, skipping the list.
        App.navigateToFragment(OfferDetailFragment.newInstance(offer), true);
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals("Failed to generate the barcode.", ShadowToast.getTextOfLatestToast());
        // After the failure the barcode view is GONE, but the id text stays on screen.
        assertEquals(View.GONE, activity.findViewById(R.id.offer_detail_scannableimageview).getVisibility());
        assertTrue(findText("OF-\u00e91") != null);
    }

    @Test
    public void preordersWithReleaseCountdownOpenTheProduct() {
        launch();
        signIn(this);
        click(R.id.drawer_bottomview_preorderstextview);
        assertTrue("pre-orders", waitFor(() -> findText("Star Patrol: Frontier") != null, 10000));
        View row = rowOf(this, "Star Patrol: Frontier");
        assertEquals("Release date 03/15/2030", ((TextView) row.findViewById(R.id.preorder_listitem_releasedatetextview)).getText().toString());
        // The expected count is the whole days from now to the release instant, with the remainder
        // dropped by integer division.
        long days = (java.time.Instant.parse("2030-03-15T00:00:00Z").toEpochMilli() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000L);
        assertEquals(String.valueOf(days), ((TextView) row.findViewById(R.id.preorder_listitem_days_left)).getText().toString());
        settle(400);

        tapRow("Star Patrol: Frontier");
        assertTrue("product page", waitFor(() -> activity.findViewById(R.id.product_title_textview) != null
                && findText("Star Patrol: Frontier") != null, 10000));
    }

    /** Whole days while two or more are left; nearer, past and unknown dates show a line instead. */
    @Test
    public void preorderCountdown() {
        PreordersFragment preorders = new PreordersFragment();
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.view_preorders_listitem, null);
        // now is read once, so each date below sits a fixed distance from the same moment.
        long now = System.currentTimeMillis(), hour = 60 * 60 * 1000L;

        // The date is 3 days, 4 hours and 5 seconds ahead, which is 76 hours: 3 whole days shown
        // as "03", zero-padded to two digits, with the extra hours dropped.
        preorders.setPreorderDetail(row, new Date(now + 3 * 24 * hour + 4 * hour + 5000));
        assertEquals("03", ((TextView) row.findViewById(R.id.preorder_listitem_days_left)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.preorder_listitem_datedisplay).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.preorder_listitem_noreleasedatetextview).getVisibility());

        TextView line = row.findViewById(R.id.preorder_listitem_noreleasedatetextview);
        // 47 hours is just under two days, and the second date is a day in the past. Both take the
        // soon branch: the not-released view is hidden and the soon line is shown.
        for (Date soon : new Date[] {new Date(now + 47 * hour), new Date(now - 24 * hour)}) {
            preorders.setPreorderDetail(row, soon);
            assertEquals(View.GONE, row.findViewById(R.id.preorder_listitem_not_released).getVisibility());
            assertEquals("This product will be released soon.", line.getText().toString());
        }
        // The DATE_UNKNOWN marker switches the same line to the unknown text and makes it visible.
        preorders.setPreorderDetail(row, JsonWrapperModel.DATE_UNKNOWN);
        assertEquals("Release date unknown", line.getText().toString());
        assertEquals(View.VISIBLE, line.getVisibility());
    }

    @Test
    public void digitalLockerListAndDetailWithQrCode() throws Exception {
        launch();
        signIn(this);
        click(R.id.drawer_bottomview_digitallockertextview);
        assertTrue("locker", waitFor(() -> findText("Castle Builders") != null, 10000));
        assertTrue(findText("Purchased 02/14/2014") != null);
        settle(400);

        tapRow("Dragon Keep: The Frozen Coast");
        assertTrue("QR code", waitFor(() -> drawn(R.id.digitallocker_detail_qrimageview), 5000));
        // The locker code is decoded from the QR image with QRCodeReader and must match the text
        // view below it.
        assertEquals("DKFC-91LP-ZT3W", scan(R.id.digitallocker_detail_qrimageview, new QRCodeReader()));
        assertEquals("DKFC-91LP-ZT3W", ((TextView) activity.findViewById(R.id.digitallocker_detail_codetextview)).getText().toString());
        assertTrue(findText("Start the game, open Extras and enter the code above.") != null);
        // Castle Builders appears only in the list, so its absence shows the detail screen has
        // replaced the list.
        assertNull(findText("Castle Builders"));
    }
}
