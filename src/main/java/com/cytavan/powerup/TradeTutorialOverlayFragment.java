/*
 * Shows a full-screen, four-page swipeable trade tutorial as a modal overlay that fades in and
 * out. onCreateView gathers the four page indicator views into an array and sets up touches so
 * that one outside the content panel acts as back while touches on the panel are swallowed. It
 * also installs the pager adapter and keeps the indicators in step with the selected page. The
 * inner adapter builds each page from four parallel resource-id arrays indexed by page position. A
 * window-insets listener, added in onCreateView and removed in onDestroyView, pads the root's
 * bottom edge by the inset height.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.cytavan.utilities.utils.LogUtil.Log;

public class TradeTutorialOverlayFragment extends ModalFragment {

    // internal
    public static final String TAG = "TradeTutorialOverlayFragment";

    /**
     * Titles for pages 0 to 3. This array and the subtitle, description and image arrays below are
     * all read with the same page position, so each must keep one entry per page, four in all, to
     * match getCount and the indicator views.
     */
    private static final int[] TUTORIAL_TITLE_RES_IDS = new int[] {R.string.we_buy_your_stuff, R.string.bring_it_in,
                                                                   R.string.get_paid,          R.string.gear_up};

    private static final int[] TUTORIAL_SUBTITLE_RES_IDS = new int[] {R.string.we_buy_your_stuff_subtitle_copy,
                                                                      R.string.bring_it_in_subtitle_copy,
                                                                      R.string.get_paid_subtitle_copy,
                                                                      R.string.gear_up_subtitle_copy};

    private static final int[] TUTORIAL_DESC_RES_IDS = new int[] {R.string.we_buy_your_stuff_desc_copy,
                                                                  R.string.bring_it_in_desc_copy,
                                                                  R.string.get_paid_desc_copy,
                                                                  R.string.gear_up_desc_copy};

    private static final int[] TUTORIAL_IMAGE_RES_IDS = new int[] {R.drawable.icon_trade_giantred,
                                                                   R.drawable.icon_trade_tut2,
                                                                   R.drawable.icon_trade_tut3,
                                                                   R.drawable.icon_trade_tut4};

    @FromXML(root = true, value = R.layout.fragment_tradetutorialoverlay)
    private ViewGroup mRootView;

    @FromXML(R.id.fragment_tradetutorialoverlay_contentlinearlayout)
    private LinearLayout mMainLinearLayout;

    @FromXML(R.id.fragment_tradetutorialoverlay_splashindicator1_view)
    private View mIndicatorView1;

    @FromXML(R.id.fragment_tradetutorialoverlay_splashindicator2_view)
    private View mIndicatorView2;

    @FromXML(R.id.fragment_tradetutorialoverlay_splashindicator3_view)
    private View mIndicatorView3;

    @FromXML(R.id.fragment_tradetutorialoverlay_splashindicator4_view)
    private View mIndicatorView4;

    /**
     * Filled in onCreateView in page order, so index i is the dot for pager position i; set back
     * to null in onDestroyView.
     */
    private View[] mIndicatorViews;

    @FromXML(R.id.fragment_tradetutorialoverlay_viewpager)
    private ViewPager mViewPager;

    public static TradeTutorialOverlayFragment newInstance() {
        return new TradeTutorialOverlayFragment();
    }

    @Override
    public void getDataFromResources(Resources res) {
    }

    /**
     * Sign-in and sign-out events are ignored, and every other event id closes the overlay through
     * the parent's back handling. False is returned in every case.
     */
    @Override
    public boolean onActionBarEvent(int eventId) {
        switch (eventId) {
            case R.id.action_signin:
            case R.id.action_signout:
                break;
            default:
                super.onBackPressed();
                break;
        }
        return false;
    }

    @Override
    public int getEnterAnimResId() {
        return R.anim.fade_in;
    }

    @Override
    public int getPopExitAnimResId() {
        return R.anim.fade_out;
    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {
        ActionBarManager.instance()
                        .beginConfiguration()
                        .withPaddedView(mRootView)
                        .commit();
    }

    // ========== LIFECYCLE =========== //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setPriorityTier(10);
        super.onCreateView(inflater, container, savedInstanceState);

        // The four @FromXML indicator fields are read only after super.onCreateView has run. The
        // order of assignment here fixes which dot stands for which page.
        mIndicatorViews = new View[4];
        mIndicatorViews[0] = mIndicatorView1;
        mIndicatorViews[1] = mIndicatorView2;
        mIndicatorViews[2] = mIndicatorView3;
        mIndicatorViews[3] = mIndicatorView4;

        mRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // capture all outside-content touches and
                // simulate a back button press!
                onBackPressed();
                return true;
            }
        });

        // Because the content panel consumes its own touches, they are not handed up to the root's
        // listener, so touches inside the tutorial card do not close the overlay.
        mMainLinearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume all touches in content
                return true;
            }
        });

        mViewPager.setAdapter(new DeviceConditionPagerAdapter());
        // Runs on every page change; the viewCreated check skips the indicator update when it
        // reports false.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (viewCreated()) {
                    updateIndicatorState();
                }
            }
        });

        // Paints the dots once for the starting page. A freshly adapted ViewPager starts at item
        // 0, so the first dot is red before any swipe.
        updateIndicatorState();

        // Paired with removeWindowInsetsAvailableListener in onDestroyView, so the callback is
        // registered only while this view exists.
        MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        return mRootView;
    }

    /*
        For full-screen modal styles, we need to override the window insets to give bottom padding
        for the bottom window inset, which might be the on-screen buttons for the device.
     */
    private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener =
        new MainDrawerLayout.WindowInsetsAvailableListener() {
            @Override
            public void onWindowInsetsAvailable(Rect insets) {
                // Only the bottom padding is replaced, with insets.bottom, while left, top and
                // right keep their values. For example, a 144 px bottom inset sets bottom padding
                // to 144, replacing rather than adding to what the layout gave.
                if (viewCreated()) {
                    // Add bottom padding to avoid overlap with the window inset area
                    // NOTE: whatever gravity used with the root view, it will still extend the view
                    // to fill the necessary space, which also overlaps the soft nav bar.
                    mRootView.setPadding(mRootView.getPaddingLeft(),
                                            mRootView.getPaddingTop(),
                                            mRootView.getPaddingRight(),
                                            insets.bottom);
                }
            }
        };

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");

        MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

        // Cleared before super.onDestroyView; updateIndicatorState reads this array only behind a
        // viewCreated check.
        mIndicatorViews = null;
        super.onDestroyView();
    }

    // =========== INTERNAL HELPERS =========== //

    private void updateIndicatorState() {
        if (viewCreated()) {
            // Example: on page 2 the third dot gets indicator_red and dots 0, 1 and 3 get
            // indicator_light, so exactly one dot is highlighted for any position from 0 to 3.
            int selectedIndex = mViewPager.getCurrentItem();
            for (int i = 0; i < mIndicatorViews.length; i++) {
                if (i == selectedIndex) {
                    mIndicatorViews[i].setBackgroundResource(R.drawable.indicator_red);
                }
                else {
                    mIndicatorViews[i].setBackgroundResource(R.drawable.indicator_light);
                }
            }
        }
    }

    // =========== INTERNAL CLASS =========== //

    private class DeviceConditionPagerAdapter extends PagerAdapter {
        public DeviceConditionPagerAdapter() {
        }

        /**
         * Inflates one page, passing container for layout params but not attaching, then fills the
         * image, description, title and subtitle from the arrays at this position. The page view
         * itself is returned as the page key, which is what isViewFromObject and destroyItem
         * expect.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ViewGroup root;

            // Returning null here skips inflation and adds nothing to the container.
            if (!viewCreated()) { // this PagerAdapter outlives the component
                return null;
            }
            else {
                root = (ViewGroup) getActivity()
                        .getLayoutInflater().inflate(R.layout.view_tradetutorialoverlay_content, container, false);

                ImageView imageView =
                        (ImageView) root.findViewById(R.id.view_tradetutorialoverlay_content_imageview);

                TextView titleTextView =
                        (TextView) root.findViewById(R.id.view_tradetutorialoverlay_content_titletextview);

                TextView subTitleTextView =
                        (TextView) root.findViewById(R.id.view_tradetutorialoverlay_content_subtitletextview);

                TextView descTextView =
                        (TextView) root.findViewById(R.id.view_tradetutorialoverlay_content_descriptiontextview);

                imageView.setImageResource(TUTORIAL_IMAGE_RES_IDS[position]);
                descTextView.setText(TUTORIAL_DESC_RES_IDS[position]);

                int titleResId = TUTORIAL_TITLE_RES_IDS[position];
                int subTitleResId = TUTORIAL_SUBTITLE_RES_IDS[position];

                // A 0 resource id hides the title with GONE so it takes no space, while any other
                // id shows and sets it. The subtitle below follows the same rule.
                if (titleResId != 0) {
                    titleTextView.setVisibility(View.VISIBLE);
                    titleTextView.setText(titleResId);
                }
                else {
                    titleTextView.setVisibility(View.GONE);
                }

                if (subTitleResId != 0) {
                    subTitleTextView.setVisibility(View.VISIBLE);
                    subTitleTextView.setText(subTitleResId);
                }
                else {
                    subTitleTextView.setVisibility(View.GONE);
                }

                container.addView(root);

                return root;
            }
        }

        /**
         * The object is the view returned from instantiateItem, so removing it takes that page out
         * of the pager.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Hard-coded to match the four entries in each resource array and the four indicator
            // views. Raising it without extending them would index past the arrays' end in
            // instantiateItem.
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity works because instantiateItem returns the page view itself as the key.
            return object == view;
        }
    }
}
