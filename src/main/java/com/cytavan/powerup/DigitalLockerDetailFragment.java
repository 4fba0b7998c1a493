/*
 * Shows one digital product passed in through the fragment arguments: its title, content code,
 * redemption instructions and a QR code of the content code. newInstance stores the product in a
 * Bundle, and onCreate reads it back, so onCreateView and onResume depend on that step having run.
 * onCreateView inflates the views, sends an analytics event, makes the QR image square once it is
 * laid out, and registers an insets listener that onDestroyView removes. onResume renders the QR
 * bitmap on the thread pool and posts the result to the main thread, where displayQRCodeBitmap
 * shows it or falls back to a grey background and a toast.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytavan.powerup.analytics.AnalyticsEventDigitalLockerDetails;
import com.cytavan.powerup.utils.ToastUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;
import com.cytavan.utilities.utils.LogUtil.Log;

public class DigitalLockerDetailFragment extends BaseFragment
{
    private static final String DIGITALPRODUCT_KEY = "DigitalLockerDetailFragment.DIGITALPRODUCT_KEY";
    private static final String TAG = "DigitalLockerDetailFragment";

    /**
     * The product is passed as a Serializable argument rather than a field, so the fragment can
     * read it back from its arguments in onCreate.
     */
    public static DigitalLockerDetailFragment newInstance(DigitalProduct digProd)
    {
        DigitalLockerDetailFragment dldf = new DigitalLockerDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable(DIGITALPRODUCT_KEY, digProd);
        dldf.setArguments(args);

        return dldf;
    }

    /**
     * Width and height in pixels requested from the QR encoder for the bitmap.
     */
    private static final int QR_CODE_BITMAP_RESOLUTION = 200;

    /**
     * Assigned in onCreate from the arguments; onCreateView, onResume and the analytics event all
     * dereference it.
     */
    private DigitalProduct mDigitalProduct;

    private View mRootView;
    private TextView mTitleTextView;
    private TextView mCodeTextView;
    private TextView mRedemptionInstructionsTextView;
    private ImageView mQRImageView;

    @Override
    public void getDataFromResources(Resources res)
    {

    }

    /**
     * Empties the menu through ActionBarManager, so this screen shows no items; this callback only
     * runs because onCreate calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.i(TAG, "onCreateOptionsMenu");
        ActionBarManager.instance().clearMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Must happen here, before onCreateView and onResume read mDigitalProduct.
        mDigitalProduct = (DigitalProduct) getArguments().getSerializable(DIGITALPRODUCT_KEY);

        Log.e(TAG, "::" + mDigitalProduct.getProductId() +"::");

        setHasOptionsMenu(true);
    }

    /**
     * withPaddedView receives mRootView, which stays null until onCreateView inflates it.
     */
    @Override
    public void createViewState1(Bundle savedInstanceState)
    {
        ActionBarManager.instance().beginConfiguration().
             withoutTabs()
            .withUpNavigation(R.string.digital_locker)
            .withSolidBackground()
            .withPaddedView(mRootView)
            .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        // Sent each time the view is created, so returning to this screen reports the view again
        // with the user's card number, email and product id.
        new AnalyticsEventDigitalLockerDetails(App.getUser_2().getCardNumber(),
                                             App.getUser_2().getEmailAddress(),
                                             mDigitalProduct.getProductId()).send();


        mRootView = inflater.inflate(R.layout.fragment_digitallocker_detail, container, false);

        mTitleTextView = (TextView) mRootView.findViewById(R.id.digitallocker_detail_titletextview);
        mTitleTextView.setText(mDigitalProduct.getTitle());

        mCodeTextView = (TextView) mRootView.findViewById(R.id.digitallocker_detail_codetextview);
        mCodeTextView.setText(mDigitalProduct.getContentCode());

        mRedemptionInstructionsTextView = (TextView) mRootView.findViewById(R.id.digitallocker_detail_redemptioninstructionstextview);
        mRedemptionInstructionsTextView.setText(mDigitalProduct.getRedemptionInstructions());

        mQRImageView = (ImageView) mRootView.findViewById(R.id.digitallocker_detail_qrimageview);
        // After layout, the height is set to the measured width so the QR view is square; a 600 px
        // wide view becomes 600 x 600. The viewCreated check skips this if the view was torn down
        // before the callback fired.
        App.runOnGlobalLayout(mQRImageView, new App.LayoutReadyListener()
        {
            @Override
            public void onLayoutReady(View v)
            {
                if (viewCreated())
                {
                    ViewGroup.LayoutParams lp = mQRImageView.getLayoutParams();
                    lp.width = lp.height = mQRImageView.getWidth();
                    mQRImageView.requestLayout();
                }
            }
        }, false);


        // Paired with the removal in onDestroyView so inset callbacks stop once the view is gone.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so the bitmap is encoded again each time the screen comes back.
        processAndDisplayQRCode(mDigitalProduct.getContentCode());
    }

    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();

        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
    }

    /**
     * Encoding and the pixel loop run off the main thread; the result is posted to the main looper
     * because views may only be touched there. If the executor throws when handed the task, the
     * task runs on the calling thread instead. viewCreated is checked before scheduling and again
     * before display, since the view can be destroyed while encoding runs.
     */
    private void processAndDisplayQRCode(final String qrCode)
    {
        if (viewCreated())
        {
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    QRCodeWriter writer = new QRCodeWriter();
                    Bitmap bmp = null;
                    try
                    {
                        // UTF-8 lets non-ASCII codes be encoded; MARGIN sets the quiet-zone border
                        // around the symbol.
                        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                        hints.put(EncodeHintType.MARGIN, 3);
                        BitMatrix matrix = null;

                        matrix = writer.encode(qrCode,
                                               BarcodeFormat.QR_CODE,
                                               QR_CODE_BITMAP_RESOLUTION, QR_CODE_BITMAP_RESOLUTION,
                                               hints);

                        // The size is read back from the matrix instead of reusing the requested
                        // constant, because the encoder can return a larger matrix when the code
                        // needs more room.
                        int height = matrix.getHeight();
                        int width = matrix.getWidth();

                        // RGB_565 has no alpha and uses 2 bytes per pixel, so a 200 x 200 bitmap
                        // takes 80,000 bytes.
                        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        for (int x = 0; x < width; x++)
                        {
                            for (int y = 0; y < height; y++)
                            {
                                // Each set module becomes a black pixel and every other pixel
                                // white.
                                bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    catch (OutOfMemoryError e)
                    {
                        // The partial bitmap is dropped, so the result handed to the main thread
                        // is null and the fallback display is used.
                        Log.e(TAG, "--- OUT OF MEMORY, CHECK FOR LEAKS ---");
                        if (bmp != null)
                        {
                            bmp.recycle();
                            bmp = null;
                        }
                        System.gc();
                    }

                    // A null result means no bitmap was produced; displayQRCodeBitmap treats that
                    // as failure.
                    final Bitmap result = bmp;
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The view may have been destroyed while encoding ran in the
                            // background.
                            if (viewCreated())
                            {
                                displayQRCodeBitmap(result);
                            }
                        }
                    });
                }
            };

            try
            {
                App.THREAD_POOL_EXECUTOR.execute(r);
            }
            catch (Exception e)
            {
                r.run();
            }
        }
    }

    /**
     * A non-null bitmap is shown; null sets a dark grey background and shows a failure toast
     * instead. Either way, if the image view is not fully opaque, it fades to full opacity over
     * the platform's short animation time.
     */
    private void displayQRCodeBitmap(Bitmap bmp)
    {
        if (viewCreated() && mQRImageView != null)
        {
            if (bmp != null)
                mQRImageView.setImageBitmap(bmp);
            else
            {
                mQRImageView.setBackgroundColor(getResources().getColor(R.color.GamestopDarkGrey));
                ToastUtil.showToast(R.string.failed_to_generate_qr_code);
            }

            if (mQRImageView.getAlpha() != 1f)
            {
                mQRImageView.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            }
        }
    }

    /**
     * Replaces only the bottom padding of the root view with the bottom inset, keeping the other
     * three paddings, so content sits above the inset area.
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener()
    {
        @Override
        public void onWindowInsetsAvailable(Rect insets)
        {
            if (viewCreated())
            {
                mRootView.setPadding(mRootView.getPaddingLeft(),
                                     mRootView.getPaddingTop(),
                                     mRootView.getPaddingRight(),
                                     insets.bottom);
            }
        }
    };
}
