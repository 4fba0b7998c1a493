/*
 * Shows one trade device's name, a network-loaded image and a list of its variants, and opens a
 * detail screen for the variant tapped. newInstance stores the device in the arguments, onCreate
 * reads it back, and onCreateView uses it to fill the title and build the list adapter, so
 * onCreate must run first. Rows shown within 250 ms of the adapter being set fade in one after
 * another. A window-insets listener is registered in onCreateView and removed in onDestroyView; it
 * moves the list's bottom inset between a margin and padding so the last row is not hidden behind
 * the navigation bar.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.ToastUtil;

import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

public class TradeDeviceFragment extends BaseFragment
{
    private static final String TAG = "TradeDeviceFragment";

    /**
     * Puts the device in the argument bundle under TRADEPRODUCTDEVICE_KEY, which is where onCreate
     * looks for it, so the fragment gets its device from the arguments rather than from a
     * constructor.
     */
    public static TradeDeviceFragment newInstance(TradeProductDevice tradeDevice)
    {
        TradeDeviceFragment tdf = new TradeDeviceFragment();
        Bundle args = new Bundle();
        args.putSerializable(TRADEPRODUCTDEVICE_KEY, tradeDevice);
        tdf.setArguments(args);
        
        return tdf;
    }
    
    /**
     * Filled from platform resources in getDataFromResources: the stock decelerate-cubic
     * interpolator and the medium animation duration.
     */
    Interpolator mCubicDecelInterp;
    int mMediumAnimTime;

    @Override
    public void getDataFromResources(Resources res)
    {
        mCubicDecelInterp = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.decelerate_cubic);
        mMediumAnimTime = res.getInteger(android.R.integer.config_mediumAnimTime);
    }
    
    /**
     * These views are read only after super.onCreateView returns, which is the point where they
     * are expected to be bound from fragment_trade_device.
     */
    @FromXML(root = true, value = R.layout.fragment_trade_device)
    private View mRootView;
    
    @FromXML(R.id.trade_device_listview)
    private ListView mListView;
    
    @FromXML(R.id.trade_device_titletextview)
    private TextView mTitleTextView;

    @FromXML(R.id.trade_device_main_imageview)
    private ImageView mMainImageView;
    
    private TradeProductDevice mTradeDevice;
    /**
     * Time the adapter was attached, in wall-clock milliseconds; getView compares against it to
     * decide whether a row still gets the fade-in.
     */
    private long mAdapterSetTimeMs;
    private static final String TRADEPRODUCTDEVICE_KEY = "TradeDeviceFragment.TRADEPRODUCTDEVICE_KEY";
    
    @Override
    protected String getNavTrackingTag()
    {
        // Prefixes the device name and "::" to the inherited tag, or adds nothing if there is no
        // device yet.
        return (mTradeDevice != null ? mTradeDevice.getName()+"::" : "")+super.getNavTrackingTag();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.i(TAG, "onCreateOptionsMenu");

        ActionBarManager.instance().clearMenu(menu);
        // Note that NO ACTION BAR SETTINGS ARE DONE HERE.  These must only be done in createViewState.
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        // The cast expects a TradeProductDevice, since newInstance is what stores the value under
        // this key.
        mTradeDevice = (TradeProductDevice) getArguments().getSerializable(TRADEPRODUCTDEVICE_KEY);
        setHasOptionsMenu(true);
    }
    
    @Override
    public void createViewState1(Bundle savedInstanceState)
    {
        ActionBarManager.instance().beginConfiguration().withoutTabs().withUpNavigation(R.string.trade).withSolidBackground().withPaddedView(mRootView).commit();
    }    
    
    
    /**
     * Backed directly by the device's variant list; each row shows only the variant's title.
     */
    private class TradeDeviceAdapter extends ArrayAdapter<TradeProductDevice.Variant>
    {
        private TradeDeviceAdapter()
        {
            super(getActivity(), R.layout.view_search_category, mTradeDevice.getVariants());
        }

        @Override
        public View getView(int pos, View row, ViewGroup parent)
        {
            // A new row is always inflated when none is recycled; a recycled row is updated only
            // while the view exists and is otherwise returned unchanged.
            if (viewCreated() || row == null)
            {
                if(row == null)
                {
                    row = getActivity().getLayoutInflater().inflate(R.layout.view_search_category, parent, false);
                    // Adjust padding up and down of each text view.
                    int medPad = App.dpToPx(16);
                    TextView tv = (TextView) row;
                    tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    tv.setPadding(tv.getPaddingLeft(), medPad, tv.getPaddingRight(), medPad);
                    tv.setSingleLine(false);
                    // Each row takes at least two lines, and longer titles are cut at the end.
                    tv.setMinLines(2);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                }
                
                ((TextView) row).setText(getItem(pos).title);

                // Fade in rows shown right after the adapter was set.
                if (System.currentTimeMillis() - mAdapterSetTimeMs < 250)
                {
                    float fpos = pos;
                    // Delays are spread over at most the first eight positions: with 20 variants
                    // lastPos is 7, so position 3 gets ratio 3/7 and a delay of about 171 ms, and
                    // position 10 gets about 571 ms.
                    float lastPos = Math.min(getCount()-1,7);
                    // With one variant lastPos would be 0; the tiny value keeps the division
                    // finite, and position 0 still gets ratio 0 and no delay.
                    if (lastPos == 0)
                        lastPos = 0.000001f;
                    float ratio = fpos/lastPos;
                    AnimUtil.fadeIn(row, 500L, (long)(400 * ratio), 0, true);
                }
            }
            
            return row;
        }
    }
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
                
        mTitleTextView.setText(mTradeDevice.getName());
        // Set just before the adapter so that the first rows laid out fall inside the 250 ms
        // fade-in window.
        mAdapterSetTimeMs = System.currentTimeMillis();
        mListView.setAdapter(new TradeDeviceAdapter());
        mListView.setOnItemClickListener(mOnListItemClickListener);
        
        // Paired with the removal in onDestroyView so the listener does not outlive the view.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        // Each load gets a random UUID in its tag, so no two loads share a tag.
        new ImageLoader(TAG + "." +UUID.randomUUID().toString(), mMainImageView).start(mTradeDevice.getImageURL());
    }
    
    @Override
    public void onDestroyView()
    {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();

        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
    }

    ///////////////////////////////
    ///////////////////////////////
    // Private Implementation
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener()
    {
        @Override
        public void onWindowInsetsAvailable(Rect insets)
        {
            if (viewCreated())
            {
                // Example: with a navigation height of 96 px, insets.bottom 300 exceeds 196, so
                // the inset becomes a bottom margin; insets.bottom 96 goes to the padding branch.
                if (App.isTranslucentDecor() && insets.bottom > App.getNavigationHeightIfTranslucent()+100)
                {
                    // The navigation bar is translucent, add it as margin to the list view and drop the bottom padding.
                    if (insets.bottom > App.getNavigationHeightIfTranslucent()+100)
                    {
                        ((ViewGroup.MarginLayoutParams)mListView.getLayoutParams()).bottomMargin = insets.bottom;
                        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), 0);
                    }
                }
                else
                {
                    // Navigation bar not translucent, just add bottom padding to avoid clipping of final item.
                    ((ViewGroup.MarginLayoutParams)mListView.getLayoutParams()).bottomMargin = 0;
                    mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), insets.bottom);
                }
            }
        }
    };

    private final AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Log.i(TAG, "mOnListItemClickListener.onItemClick");
            if(App.guardedAction("TradeDeviceFragment.mOnListItemClickListener") && viewCreated())
            {
                TradeProductDevice.Variant variant = ((TradeDeviceAdapter)mListView.getAdapter()).getItem(position);

                // A variant with fewer than two conditions shows an invalid-device toast instead
                // of opening the detail screen.
                if (variant.conditions.size() < 2)
                    ToastUtil.showToast(R.string.invalid_device);
                else
                {
                    // The nanoTime tag gives each navigation entry a unique name.
                    App.navigateToFragment(TradeDetailFragment.newInstance(mTradeDevice, variant), true, String.valueOf(System.nanoTime()));
                }
            }
        }
    };
}
