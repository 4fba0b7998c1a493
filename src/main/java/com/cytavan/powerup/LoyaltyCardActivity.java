package com.cytavan.powerup;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytavan.powerup.utils.ToastUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

/**
 * Activity representing the Loyalty Card, which closes when the device is rotated out of
 * position
 */
public class LoyaltyCardActivity extends Activity {
    /* ========================================= Class Static Variables ========================================= */
    private static final String TAG = "LoyaltyCardActivity";

    private static final float QR_CODE_LEFT_MARGIN_PCT = (float)0.3601;
    private static final float QR_CODE_RIGHT_MARGIN_PCT = (float)0.1443;

    // Widthxheight of QR code bitmap
    private static final int QR_CODE_BITMAP_RESOLUTION_W = 400;
    /**
     * These are only the requested size. The bitmap is built from the dimensions of the returned
     * matrix, not from these constants.
     */
    private static final int QR_CODE_BITMAP_RESOLUTION_H = 60;

    /** The tolerance for the physical card's rotation before we hide it from the screen **/
    // The number of degrees away from the allowed orientation before firing callback
    private static final int ROTATE_CARD_DEGREES_THRESHOLD = 15;
    // Delay in milliseconds before the orientation is checked again
    private static final int ROTATE_CARD_TIME_THRESHOLD = 600;

    /* ========================================== Static Variables ========================================== */
    /** Extra constants for carrying Loyalty Card data to this Activity **/
    public static final String CARD_NUMBER_KEY = "LoyaltyCardActivity.CARD_NUMBER_KEY";
    public static final String ORIENTATION_KEY = "LoyaltyCardActivity.ORIENTATION_KEY";

    /* ========================================= Instance Variables ========================================= */
    // The Loyalty Card number
    private String mLoyaltyCardNumber;

    // The view containing the Loyalty Card QR Code
    @FromXML(R.id.loyalty_card_scannableimageview) private ImageView mLoyaltyCardImageView;

    // Listening for device orientation changes to remove card from view
    private CardOrientationEventListener mOrientationListener;

    // This is used to determine how to analyze landscape orientation (whether to include or exclude
    // the extra 90 degree shift for phones whose default orientation is landscape)
    private int mDefaultOrientation = App.getDeviceNaturalOrientation();

    /* =============================== Lifecycle Methods, Callbacks, Overrides =============================== */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Get extras
        int orientation = -1;
        String cardNumber = null;

        // Get loyalty card information
        Bundle extras = getIntent().getExtras();
        // With no extras, cardNumber stays null and the check below closes the screen.
        if(extras != null){
            cardNumber = extras.getString(CARD_NUMBER_KEY);
            orientation = extras.getInt(ORIENTATION_KEY);
        }

        // Ensure loyalty card number exists
        if(cardNumber == null || cardNumber.length() == 0 || orientation == -1){
            ToastUtil.showToast(R.string.failed_to_display_loyalty_card);
            finish();
            return;
        }

        // Listen to orientation events to detect when to hide loyalty card
        mOrientationListener = new CardOrientationEventListener();

        // Inflate the layout
        try{
            // An inflation failure closes the screen instead of crashing the app.
            setContentView(R.layout.activity_loyaltycard);
        }catch(Exception e){
            // Show a Toast informing the user the loyalty card can't be displayed right now
            ToastUtil.showToast(R.string.failed_to_display_loyalty_card);

            // Exit if the loyalty card couldn't be inflated
            finish();

            return;
        }

        // Determine user type/color of card to display
        User.Type userType = App.getUser_2().getType();

        // Find the card views
        ImageView basicBackgroundImageView = (ImageView) findViewById(R.id.loyalty_card_background_basic);
        ImageView proBackgroundImageView = (ImageView) findViewById(R.id.loyalty_card_background_pro);

        TextView loyaltyNumberTextView = (TextView) findViewById(R.id.loyalty_card_number);
        mLoyaltyCardImageView = (ImageView) findViewById(R.id.loyalty_card_scannableimageview);

        // Set the loyalty card number
        loyaltyNumberTextView.setText(cardNumber);

        // Set the front/back of loyalty card
        if(userType == User.Type.BASIC){
            proBackgroundImageView.setVisibility(View.GONE);
            basicBackgroundImageView.setVisibility(View.VISIBLE);
            loyaltyNumberTextView.setTextColor(getResources().getColor(R.color.White));
        }else if(userType == User.Type.PRO){
            proBackgroundImageView.setVisibility(View.VISIBLE);
            basicBackgroundImageView.setVisibility(View.GONE);
            loyaltyNumberTextView.setTextColor(getResources().getColor(R.color.Black));
        }else{
            // Show a Toast informing the user the loyalty card can't be displayed right now
            ToastUtil.showToast(R.string.failed_to_display_loyalty_card);

            // Exit this Activity since the card cannot be displayed
            finish();

            return;
        }

        // Keep the card number; the code is generated in onPostCreate
        mLoyaltyCardNumber = cardNumber;

        // Set horizontal margins for QR Code imageview
        setBarcodeImageLocation();
    }

    /**
     * This dynamically positions the barcode inside the gray rectangle based on screen size
     */
    private void setBarcodeImageLocation(){
        // Get screen pixel dimensions
        Display currDisplay = getWindowManager().getDefaultDisplay();
        Point curScreenSize = new Point();
        currDisplay.getSize(curScreenSize);

        int screenWidth = curScreenSize.x;
        // Margins are fractions of the screen width, truncated to ints. For example, a 1080 px
        // wide screen gives a left margin of 388 and a right margin of 155.
        int barcodeLeftMargin = (int)((float)screenWidth * QR_CODE_LEFT_MARGIN_PCT);
        int barcodeRightMargin = (int)((float)screenWidth * QR_CODE_RIGHT_MARGIN_PCT);

        // Starting with old layout parameters
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams)mLoyaltyCardImageView.getLayoutParams();
        // The cast requires the image's parent in the layout to be a RelativeLayout. Top and
        // bottom margins keep their layout values.
        imageLayoutParams.setMargins(barcodeLeftMargin,
                                     imageLayoutParams.topMargin,
                                     barcodeRightMargin,
                                     imageLayoutParams.bottomMargin);

        // Then set new layout params to view
        mLoyaltyCardImageView.setLayoutParams(imageLayoutParams);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);

        // Update the displayed QR Code
        processAndDisplayQRCode(mLoyaltyCardNumber);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Start listening to device changes in orientation
        if(mOrientationListener != null){
            // The listener is null when onCreate returned before creating it.
            mOrientationListener.enable();
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        // Stop listening to device changes in orientation
        if(mOrientationListener != null){
            mOrientationListener.disable();
        }
    }

    @Override
    public void onDestroy(){
        // Remove reference to the barcode view
        mLoyaltyCardImageView = null;

        if(mOrientationListener != null){
            mOrientationListener.disable();
            mOrientationListener = null;
        }

        super.onDestroy();
    }

    /* ================================================== Helpers ================================================= */
    /**
     * Closes the loyalty card screen
     */
    private void hideLoyaltyCard(){
        finish();
    }

    /**
     * Generates a Code 128 barcode for the given text on a background thread and hands the
     * result to the main thread to display it
     *
     * @param qrCode - The text to encode
     */
    private void processAndDisplayQRCode(final String qrCode){
        // Encoding and the per-pixel fill run on a pool thread. The view is only touched after the
        // result is posted to the main looper.
        App.THREAD_POOL_EXECUTOR.execute(new Runnable(){

            @Override
            public void run(){
                Bitmap bmp = null;

                Code128Writer writer = new Code128Writer();
                try{
                    // Any failure here, such as text Code 128 cannot encode, leaves bmp null. The
                    // view is then hidden and a toast is shown.
                    BitMatrix bitMatrix = writer.encode(qrCode, BarcodeFormat.CODE_128, QR_CODE_BITMAP_RESOLUTION_W,
                            QR_CODE_BITMAP_RESOLUTION_H);
                    int height = bitMatrix.getHeight();
                    int width = bitMatrix.getWidth();
                    // RGB_565 is enough for pure black and white and uses half the memory of
                    // ARGB_8888.
                    bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    // At the requested size this is 400 × 60 = 24000 setPixel calls.
                    for(int x = 0; x < width; x++){
                        for(int y = 0; y < height; y++){
                            bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                }catch(Exception e){
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }

                // Hand off the Bitmap to the main thread
                final Bitmap result = bmp;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        displayQRCodeBitmap(result);
                    }
                });
            }
        });
    }

    /**
     * Display the QR Code Bitmap if it isn't null, otherwise hide the view and tell the user
     * the code couldn't be generated
     *
     * @param bmp - The generated QR Code
     */
    private void displayQRCodeBitmap(Bitmap bmp){
        // The view is gone once the activity has been destroyed
        if(mLoyaltyCardImageView != null){
            // If we successfully generated the QR code
            if(bmp != null){
                // Show the code in the UI
                mLoyaltyCardImageView.setImageBitmap(bmp);
            }else{
                mLoyaltyCardImageView.setVisibility(View.GONE);

                // Tell the user the code couldn't be generated
                ToastUtil.showToast(R.string.failed_to_generate_scannable_code);
            }

            // Animate QR Code in if it wasn't already visible
            if(mLoyaltyCardImageView.getAlpha() != 1f){
                // This fade runs whether or not the bitmap was generated.
                mLoyaltyCardImageView.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            }
        }
    }

    /** Listens to orientation of the device to detect when the user no longer is holding the **/
    /** device in the card's orientation and then calls the hiding method for this class       **/
    private class CardOrientationEventListener extends OrientationEventListener {
        /* ========================================= Instance Variables ========================================= */
        // Whether a delayed check is already pending; when it runs after
        // ROTATE_CARD_TIME_THRESHOLD, the current rotation reading decides whether
        // the card should be hidden
        private boolean mWaitingForEvent = false;
        // Keep track of the most recent orientation position
        private int mOrientation;

        public CardOrientationEventListener(){
            super(LoyaltyCardActivity.this);
        }

        @Override
        public void onOrientationChanged(int orientation){
            // Save current orientation in case we need to wait for another orientation update
            mOrientation = orientation;

            // If the default orientation of the device is landscape, subtract 90 degrees from
            // the orientation read to get an orientation with portrait listed at 0 degrees
            if(mDefaultOrientation == Configuration.ORIENTATION_LANDSCAPE){
                // The result wraps around 360. For example, 0 becomes 270 and 180 becomes 90,
                // both of which are in range. An unknown reading (-1) is left as is.
                if(orientation != ORIENTATION_UNKNOWN){
                    mOrientation = (orientation + 270) % 360;
                }
            }

            // Only one delayed check can be pending at a time, so a stream of out-of-range
            // readings doesn't stack timers.
            if(!mWaitingForEvent &&
                    (Math.abs(mOrientation - 90) >= ROTATE_CARD_DEGREES_THRESHOLD) &&
                    (Math.abs(mOrientation - 270) >= ROTATE_CARD_DEGREES_THRESHOLD)){
                // Last orientation change was outside bounds of orientation tolerance to hide card
                // Set waiting for event (so we don't trigger another timer) and post a
                // delayed check that hides the card if it is still outside the bounds
                mWaitingForEvent = true;
                Handler handler = new Handler(Looper.getMainLooper());
                // The runnable reads mOrientation when it fires, so only the latest reading
                // counts. Returning into range within 600 ms keeps the card.
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        // Clear the waiting flag
                        mWaitingForEvent = false;

                        // Check if we should still remove the view
                        if(
                                (Math.abs(mOrientation - 90) >= ROTATE_CARD_DEGREES_THRESHOLD) &&
                                (Math.abs(mOrientation - 270) >= ROTATE_CARD_DEGREES_THRESHOLD)){
                            hideLoyaltyCard();
                        }
                    }
                }, ROTATE_CARD_TIME_THRESHOLD);
            }
        }
    }
}
