package com.cytavan.powerup.models;

import android.widget.Toast;

import com.cytavan.powerup.MainApplication;
import com.cytavan.powerup.R;
import com.cytavan.utilities.constants.Localize;
import com.cytavan.utilities.utils.LogUtil;
import com.urbanairship.UAirship;
import com.urbanairship.p0.a_2;
import com.urbanairship.p0.c_2;
import com.urbanairship.p0.d_2;
import com.urbanairship.p0.e_2;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The Save to Wallet utility for generating and saving a pass for a user's loyalty card and also to
 * generate a store offer card.
 */
public class SaveToWalletUtil {

    /**
     * Kept so cancelPassRequest can cancel the offer request while it is still pending.
     */
    private static e_2 passRequest;
    private static d_2 pass;

    public final static int SAVE_TO_WALLET = 200;

    public static void cancelPassRequest() {
        if (passRequest != null) {
            passRequest.a();
        }
    }


    /**
     * Callback for save card to wallet. True = successfully saved card.
     */
    public interface SaveCardToWalletCallback {
        void onSaveCardToWalletComplete(boolean addSuccess);
    }

    /**
     * Callback for save offer to wallet. True = successfully saved offer.
     */
    public interface SaveOfferToWalletCallback {
        void onSaveOfferToWalletComplete(boolean addSuccess);
    }

    /**
     * Constants required for wallet object creation.
     */
    public interface WalletObjectsConstants {
        interface State {
            int ACTIVE = 1;
            int COMPLETED = 2;
            int EXPIRED = 4;
            int INACTIVE = 5;
        }
    }

    /**
     * A null type, or any type other than PRO and ELITE_PRO, falls back to the player label.
     */
    private static String getMemberType(User.Type memberType) {
        if (memberType != null) {
            switch (memberType) {
                case PRO:
                    return MainApplication.getContext().getResources().getString(R.string.pro_notupper);
                case ELITE_PRO:
                    return MainApplication.getContext().getResources().getString(R.string.elite_pro_notupper);
                default:
                    return MainApplication.getContext().getResources().getString(R.string.player_notupper);
            }
        }
        return MainApplication.getContext().getResources().getString(R.string.player_notupper);
    }

    /**
     * Launches the request to create a signed Wallet pass for the user's loyalty card and opens it.
     */
    public static void launchSaveCardToWallet(final User user) {

        // If there is already a pending request/pass, cancel it.
        if (passRequest != null) {
            // Runs whenever a request exists, pending or not. The old request and any pass are
            // cancelled and dropped before a new one is built.
            passRequest.a();
            passRequest = null;
            pass = null;
        }

        // The card number is used as both barcode value and alternate text, and it also feeds the
        // id fields below.
        final String cardNumber = user.getCardNumber();

        // Build the pass request with the pass builder.
        e_2.b_2 builder = e_2.c();

        /*
         * Pass object information.
         */
        builder.c(cardNumber, cardNumber);
        builder.b("barcodeAlternateText", "Loyalty Card Number");


        /*
         * Pass signing credentials.
         */
        builder.a("YOUR_PASS_KEY",
                "YOUR_PASS_SECRET");

        // Pass template
        builder.a("55126");

        /*
         * TierName String, visible on card list
         */
        c_2.a_2 tierMember = new c_2.a_2();
        tierMember.b("Tier Name");
        tierMember.c(getMemberType(user.getType()));
        tierMember.a("Tier");
        builder.a(tierMember.a());

        /*
         * Object ID; must be unique
         */
        c_2.a_2 id = new c_2.a_2();
        id.b("id");
        // The id, passExternalId and passId fields all get the same value, so all three stay equal
        // for one card.
        id.c(3.0727111693859625E18 + cardNumber);
        id.a("id");
        builder.a(id.a());

        /*
         * Object State; one of State constants
         */
        c_2.a_2 state = new c_2.a_2();
        state.b("state");
        state.a(WalletObjectsConstants.State.ACTIVE);
        state.a("state");
        builder.a(state.a());


        /*
         * The account ID is displayed on the card.
         */
        c_2.a_2 accountId = new c_2.a_2();
        accountId.b("Member ID");
        accountId.c(cardNumber);
        accountId.a("Member ID");
        builder.a(accountId.a());

        c_2.a_2 name = new c_2.a_2();
        name.b("Member Name");
        name.c(user.getFullName());
        name.a("Member Name");
        builder.a(name.a());

        c_2.a_2 barcodeType = new c_2.a_2();
        barcodeType.b("barcodeType");
        barcodeType.c("qrCode");
        barcodeType.a("barcodeType");
        builder.a(barcodeType.a());

        c_2.a_2 name1 = new c_2.a_2();
        name1.b("passExternalId");
        name1.c(3.0727111693859625E18 + cardNumber);
        builder.a(name1.a());

        c_2.a_2 passId = new c_2.a_2();
        passId.b("passId");
        passId.c(3.0727111693859625E18 + cardNumber);
        builder.a(passId.a());

        // Save the pass
        passRequest = builder.a();
        passRequest.a(new a_2() {
            @Override
            public void onResult(d_2 result) {
                pass = result;
                // The pass is stored, then handed the application context obtained from UAirship.
                result.c(UAirship.y());
            }

            @Override
            public void onError(int i) {
                // Only error codes of 500 and above show a toast. Lower codes are dropped without
                // notice.
                if (i >= 500) {
                    Toast.makeText(UAirship.y(), "Failed to save the card", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Launches the request to create a signed Wallet pass for the offer and opens it.
     */
    public static void launchSaveOfferToWallet(final Offer offer, final User user) {

        // If there is already a pending request/pass, cancel it.
        if (passRequest != null) {
            passRequest.a();
            passRequest = null;
            pass = null;
        }

        final String offerID = offer.getOfferId();
        // Offer ID required for renewal and should not return the same ID for two different people.
        // Hashing the user's open ID and the offer ID as those should be unique.
        final String md5 = md5(user.getOpenID() + offerID);

        // Z gives a numeric offset such as -0500. The end date is written in the device's default
        // zone.
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Localize.LOCALE());
        iso8601Format.setTimeZone(TimeZone.getDefault());
        final String dateJson = iso8601Format.format(offer.getEndDate());

        // Build the pass request with the pass builder.
        e_2.b_2 builder = e_2.c();

        /*
         * Pass object information.
         */
        builder.c(offerID, "barcodeValue");
        builder.b(offerID, "barcodeAlternateText");


        /*
         * Pass signing credentials.
         */
        builder.a("YOUR_PASS_KEY",
                "YOUR_PASS_SECRET");

        // Pass template
        builder.a("55135");

        // The same timestamp serves as both the pass expiration date and the endTime field.
        builder.d(dateJson, "expirationDate");

        c_2.a_2 expiry = new c_2.a_2();
        expiry.b("endTime");
        expiry.c(dateJson);
        builder.a(expiry.a());

// Object ID; must be unique
        c_2.a_2 id = new c_2.a_2();
        id.b("id");
        // The id fields are keyed on the hash, not on the raw offer id, so two users saving one
        // offer get different ids.
        id.c(3.0727111693859625E18 + md5);
        id.a("id");
        builder.a(id.a());

        /*
         * Object State; one of State constants
         */
        c_2.a_2 state = new c_2.a_2();
        state.b("state");
        state.a(WalletObjectsConstants.State.ACTIVE);
        state.a("state");
        builder.a(state.a());


        c_2.a_2 name = new c_2.a_2();
        name.b("barcodeType");
        name.c("CODE_128");
        name.a("barcodeType");
        builder.a(name.a());

        c_2.a_2 redemption = new c_2.a_2();
        redemption.b("RedemptionInstructions");
        redemption.c(offer.getRedemptionInstructions());
        redemption.a(" ");
        builder.a(redemption.a());

        c_2.a_2 offerText = new c_2.a_2();
        offerText.b("Details");
        offerText.c(offer.getDescription());
        offerText.a("Offer Details");
        builder.a(offerText.a());

        c_2.a_2 name1 = new c_2.a_2();
        name1.b("passExternalId");
        name1.c(3.0727111693859625E18 + md5);
        builder.a(name1.a());

        c_2.a_2 passId = new c_2.a_2();
        passId.b("passId");
        passId.c(3.0727111693859625E18 + md5);
        builder.a(passId.a());

        // Save the pass
        passRequest = builder.a();
        passRequest.a(new a_2() {
            @Override
            public void onResult(d_2 result) {
                pass = result;
                result.c(UAirship.y());
            }

            @Override
            public void onError(int i) {
                if (i >= 500) {
                    Toast.makeText(UAirship.y(), "Failed to save the card", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private static String md5(String s) {
        if (s == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            // Each byte is appended as a signed decimal number.
            for (byte aMessageDigest : messageDigest) {
                hexString.append(aMessageDigest);
            }
            return hexString.toString();
        } catch (Exception e) {
            LogUtil.Log.e(SaveToWalletUtil.class.getSimpleName(),
                    "md5 failed: " + e);
        }
        return null;
    }
}
