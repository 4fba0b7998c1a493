/*
 * Shows one offer's title, ID, expiry, redemption instructions and description, plus a scannable
 * barcode of its ID. The Offer arrives as a Serializable argument, is read in onCreate and fills
 * the text views in onCreateView. After the activity is created, the barcode is drawn to a bitmap
 * on App.THREAD_POOL_EXECUTOR and posted back to the main thread, where it is shown, or the image
 * is hidden with a toast if encoding failed. An insets listener registered for the life of the
 * view pads the root view's bottom.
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

import com.cytavan.powerup.analytics.AnalyticsEventActiveOffersDetails;
import com.cytavan.powerup.utils.ToastUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.cytavan.utilities.utils.LogUtil.Log;

public class OfferDetailFragment extends BaseFragment
{
  /**
   * Requested pixel size for the Code 128 barcode; the writer may return a matrix of other
   * dimensions, and the bitmap follows the matrix.
   */
  private static final int QR_CODE_BITMAP_RESOLUTION_W = 200;
  private static final int QR_CODE_BITMAP_RESOLUTION_H = 40;
  
  public static OfferDetailFragment newInstance(Offer o)
  {
    OfferDetailFragment odf = new OfferDetailFragment();
    Bundle args = new Bundle();
    args.putSerializable(OFFER_KEY, o);
    odf.setArguments(args);
    return odf;
  }
  /** The Constant TAG. */
  private static final String TAG = "OfferDetailFragment";
  /** The Constant OFFER_KEY. */
  private static final String OFFER_KEY = "OfferDetailFragment.OFFER_KEY";
  private Offer mOffer;
  /** The root view. */
  @FromXML(root = true, value = R.layout.fragment_offer_detail)
  private View mRootView;
  @FromXML(R.id.offer_detail_scannableimageview)
  private ImageView mScannableImageView;
  @FromXML(R.id.offer_detail_codetextview)
  private TextView mCodeTextView; 
  @FromXML(R.id.offer_detail_titletextview)
  private TextView mTitleTextView;
  @FromXML(R.id.offer_detail_redemptioninstructionstextview)
  private TextView mRedemptionInstructionsTextView;
  @FromXML(R.id.offer_detail_redemptiondisclaimertextview)
  private TextView mRedemptionDisclaimerTextView;
  @FromXML(R.id.offer_detail_expirationtextview)
  private TextView mOfferExpirationTextView;
  @Override public void getDataFromResources(Resources res)
  {}
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    Log.i(TAG, "onCreateOptionsMenu");
    ActionBarManager.instance().clearMenu(menu);
  }
  @Override public void onCreate(Bundle savedInstanceState)
  {
    Log.i(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    // Requires arguments built by newInstance; every later method reads mOffer without a null
    // check.
    mOffer = (Offer) getArguments().getSerializable(OFFER_KEY);
    setHasOptionsMenu(true);
  }
  @Override public void createViewState1(Bundle savedInstanceState)
  {  
    ActionBarManager.instance().beginConfiguration().withoutTabs().withUpNavigation(R.string.active_offers).withSolidBackground().withPaddedView(mRootView).commit();
  }
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.i(TAG, "onCreateView");
    super.onCreateView(inflater, container, savedInstanceState);
    // **************************************************
    // ***   SEND VIEW METRICS   ***
    // **************************************************
    new AnalyticsEventActiveOffersDetails(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress(), mOffer.getOfferId()).send();
    // **************************************************
    mTitleTextView.setText(mOffer.getTitle());
    mCodeTextView.setText(mOffer.getOfferId());
    mOfferExpirationTextView.setText(getString(R.string.offer_expires) + " " + mOffer.getEndDateFormatted());
    mRedemptionInstructionsTextView.setText(mOffer.getRedemptionInstructions());
    mRedemptionDisclaimerTextView.setText(mOffer.getDescription());
    MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
    return mRootView;
  }
  @Override public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // Runs after onCreateView has returned the view, so the barcode work starts only once the
    // image view is in place.
    processAndDisplayQRCode(mOffer.getOfferId());
  }
  @Override public void onDestroyView()
  {
    Log.i(TAG, "onDestroyView");
    super.onDestroyView();
    MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
  }
  private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener()
  {
    @Override public void onWindowInsetsAvailable(Rect insets)
    {
      if (viewCreated())
      {
        // Only the bottom padding follows the inset; left, top and right keep their current
        // values.
        mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), insets.bottom);
      }
    }
  };
  private void processAndDisplayQRCode(final String qrCode)
   {
    if (viewCreated())
    {
      Runnable r = new Runnable()
      {
        @Override public void run()
        {
          Bitmap bmp = null;
          Code128Writer writer = new Code128Writer();
          try
          {
            // Runs off the main thread; if the matrix matches the 200 by 40 request, the loop
            // below makes 8,000 setPixel calls.
            BitMatrix bitMatrix = writer.encode(qrCode, BarcodeFormat.CODE_128, QR_CODE_BITMAP_RESOLUTION_W, QR_CODE_BITMAP_RESOLUTION_H);
            int bitMatrixHeight = bitMatrix.getHeight();
            int bitMatrixWidth = bitMatrix.getWidth();
            bmp = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.RGB_565);
            for (int x = 0; x < bitMatrixWidth; x++)
            {
              for (int y = 0; y < bitMatrixHeight; y++)
              {
                // Set bits become black bars and clear bits white space.
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
              }
            }
          }
          catch (Exception e)
          {}
          catch (OutOfMemoryError out_of_memory)
          {
            // The partial bitmap is recycled and dropped, so the main thread receives null and
            // takes the failure path; an encoding exception thrown before the bitmap exists also
            // leaves bmp null.
            Log.e(TAG, "--- OUT OF MEMORY, CHECK FOR LEAKS ---");
            if (bmp != null)
            {
              bmp.recycle();
              bmp = null;
            }
            System.gc();
          }
          final Bitmap result = bmp;
          // Views may only be touched on the main thread, so the result is posted to the main
          // looper; the view can be destroyed meanwhile, hence the second viewCreated check.
          Handler h = new Handler(Looper.getMainLooper());
          h.post(new Runnable()
          {
            @Override public void run()
            {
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
        // If the executor refuses the task, the work runs on the calling thread, and the result is
        // still delivered by a post to the main looper.
        r.run();
      }
    }
  }
  private void displayQRCodeBitmap(Bitmap bmp)
  {
    if (viewCreated() == false)
    {
      return;
    }
    if (mScannableImageView != null)
    {
      if (bmp != null)
      {
        mScannableImageView.setImageBitmap(bmp);
      }
      else
      {
        // A null bitmap means encoding failed, so the image is removed from the layout and a toast
        // tells the user.
        mScannableImageView.setVisibility(View.GONE);
        ToastUtil.showToast(R.string.failed_to_generate_scannable_code);
      }
      
      // Whether the bitmap was set or the view hidden, a view that is not fully opaque fades to
      // full alpha over the platform's short animation time.
      if (mScannableImageView.getAlpha() != 1)
      {
        mScannableImageView.animate().alpha(1).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
      }
    }
  }
}
