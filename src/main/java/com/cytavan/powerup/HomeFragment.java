/*
 * Shows the home screen as a swipeable pager of three to five promo banners, with a row of page
 * indicators and a call-to-action text that belongs to the selected banner. Banners come from
 * BannerManager in onCreateView, or from outside through the static giveNewBanners, which reaches
 * the live fragment through a weak static reference. Each accepted banner list gets a fresh
 * adapter, and refreshViewPager cancels pending image loads, clamps the selection, updates
 * indicators and text, then installs that adapter. Page swipes go through mOnPageSelectedListener
 * into updateSelectionState. A static, soft-referenced, UI-thread-only cache keeps the selected
 * banner's bitmap so a rebuilt page can show it without a spinner.
 */
package com.cytavan.powerup;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.util.Property;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavan.powerup.App.LayoutReadyListener;
import com.cytavan.powerup.ImageLoader.ImageLoadCallback;
import com.cytavan.powerup.analytics.AnalyticsEventBannerClicked;
import com.cytavan.powerup.analytics.AnalyticsEventHomeScreenLoaded;
import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

public class HomeFragment extends BaseFragment {
	
	public static final String TAG = "HomeFragment";
	
	
	private static final long BANNER_ANIM_DUR = 500;
	private static final float BANNER_ANIM_SCALE = 1.15f;
	private static final long SPINNER_ANIM_DUR = 1000;
	private static final float SPINNER_ANIM_SCALE = 0.75f;
	private static final long INDICATOR_ANIM_DUR = 250;
	private static final float INDICATOR_ANIM_SCALE_SEL = 1.75f;
	private static final String BANNER_IMAGELOADER_TAG = "HomeFragment.BANNER_IMAGELOADER_TAG";
	
	/**
	 * Animates only the vertical scale of an indicator. get always returns 0, so the animations in
	 * updateSelectionState pass explicit start and end values (1f to 1.75f and back).
	 */
	private static final Property<View, Float> INDICATOR_SCALE_PROPERTY = new Property<View, Float>(Float.class,
			"INDICATOR_SCALE_PROPERTY") {
		@Override
		public void set(View object, Float value) {
			if (object != null && value != null)
				object.setScaleY(value);
		}
		
		@Override
		public Float get(View object) {
			return 0f;
		}
	};
	
	/**
	 * Index of the selected page. refreshViewPager clamps it to the range 0 to banner count minus
	 * 1.
	 */
	@SaveInstanceState
	private int				mCurrentImage			= 0;
	private ArrayList<HomeBanner>	mBanners;
	/**
	 * Margins read from the inflated layout in onCreateView, before any insets are applied.
	 * handleWindowInsets recomputes from these base values, so repeated inset calls do not stack.
	 */
	private int				mBaseIndicatorBottomMargin;
	private int				mBaseCTABottomMargin;
	
	@FromXML (root = true, value = R.layout.fragment_home)
	private ViewGroup	mRootView;
	@FromXML (R.id.fragment_home_viewpager)
	private ViewPager	mViewPager;
	@FromXML (R.id.fragment_home_splashindicator_linearlayout)
	private LinearLayout	mIndicatorLinearLayout;
	@FromXML (R.id.fragment_home_splashindicator1_view)
	private View			mIndicatorView1;
	@FromXML (R.id.fragment_home_splashindicator2_view)
	private View			mIndicatorView2;
	@FromXML (R.id.fragment_home_splashindicator3_view)
	private View			mIndicatorView3;
	@FromXML (R.id.fragment_home_splashindicator4_view)
	private View			mIndicatorView4;
	@FromXML (R.id.fragment_home_splashindicator5_view)
	private View			mIndicatorView5;
	@FromXML (R.id.home_promocalloutttextview)
	private TextView		mPromoCalloutView;
	
	/**
	 * The five indicator views, indexed by page position.
	 */
	private View[] mIndicatorViews;
	
	private static WeakReference<HomeFragment> sInstance = new WeakReference<HomeFragment>(null);
	public static synchronized HomeFragment instance() {
		return sInstance.get();
	}
	private static synchronized void setInstance(HomeFragment homeFragment) {
		sInstance = new WeakReference<HomeFragment>(homeFragment);
	}
	/**
	 * Does nothing when no fragment is registered. It passes internal=false, so a list equal to
	 * the current one is ignored.
	 */
	public static synchronized void giveNewBanners(ArrayList<HomeBanner> newBanners) {
		HomeFragment inst = instance();
		if (inst != null)
			inst.giveNewBanners(newBanners, false);
	}
	
	/**
	 * Holds a single entry of URL and bitmap. The bitmap can be reclaimed, after which the lookup
	 * returns null.
	 */
	private static SoftReference<Bitmap> _selectedBannerCache = null;
	private static String _selectedBannerCacheUrl = null;
	@SuppressWarnings("unused")
	private static Bitmap getSelectedBannerCache(String ifUrlMatchesStr) {
		if (!App.currentThreadIsUIThread())
			throw new IllegalStateException(
					"HomeFragment.getSelectedBannerCache failed: must be called on UI thread.");
		Bitmap result = null;
		final boolean urlsMatch = (_selectedBannerCacheUrl != null && ifUrlMatchesStr != null
				&& _selectedBannerCacheUrl.equals(ifUrlMatchesStr));
		if (urlsMatch && _selectedBannerCache != null)
			result = _selectedBannerCache.get();
		Log.e("TEST", "GOT CACHED BANNER? : " + (result == null ? false : true));
		return result;
	}
	private static void setSelectedBannerCache(String url, Bitmap bmp) {
		if (!App.currentThreadIsUIThread())
			throw new IllegalStateException(
					"HomeFragment.setSelectedBannerCache failed: must be called on UI thread.");
		// A null or empty URL, or a null bitmap, leaves the existing entry in place.
		if (url == null || url.length() == 0 || bmp == null) return;
		Log.e("TEST", "setSelectedBannerCache for url: '" + url + "'");
		_selectedBannerCacheUrl = url;
		_selectedBannerCache = new SoftReference<Bitmap>(bmp);
	}
	
	
	public HomeFragment() {
		super();
	}
	
	
	@Override
	public void getDataFromResources(Resources res) {}
	
	@Override
	protected int getNavBarTranslucencyMode() {
		// Reports mode 2 while this fragment is selected and -1 otherwise.
		return (!selected() ? -1 : 2);
	}
	
	@Override
	protected void handleWindowInsets(Rect insets) {
		if (!viewCreated()) { return; }
		ViewUtil.setPadding(mRootView, Integer.MIN_VALUE, App.getStatusHeightIfTranslucent(),
				Integer.MIN_VALUE, Integer.MIN_VALUE);
		// A bottom inset above 40 px becomes the indicator row's whole margin, the base margin
		// moves into its bottom padding, and the callout margin shrinks to 75%. For example, inset
		// 96, base 24 and CTA base 40 give margin 96, padding 24 and CTA margin 30. A smaller
		// inset is added to the base margin instead, with no padding.
		if (insets.bottom > 40) {
			((MarginLayoutParams) mIndicatorLinearLayout.getLayoutParams()).bottomMargin =
					insets.bottom;
			mIndicatorLinearLayout.setPadding(0, 0, 0, mBaseIndicatorBottomMargin);
			mIndicatorLinearLayout.requestLayout();
			((MarginLayoutParams) mPromoCalloutView.getLayoutParams()).bottomMargin =
					Math.round(mBaseCTABottomMargin * 0.75f);
			mPromoCalloutView.requestLayout();
		} else {
			((MarginLayoutParams) mIndicatorLinearLayout.getLayoutParams()).bottomMargin =
					mBaseIndicatorBottomMargin + insets.bottom;
			mIndicatorLinearLayout.setPadding(0, 0, 0, 0);
			mIndicatorLinearLayout.requestLayout();
			((MarginLayoutParams) mPromoCalloutView.getLayoutParams()).bottomMargin =
					mBaseCTABottomMargin;
			mPromoCalloutView.requestLayout();
		}
		// Margins changed, so the indicator gradient is sized again from the root height.
		setupIndicatorBgGrad();
	}
	
	@Override
	public void createViewState1(final Bundle savedInstanceState) {
		Log.i("HomeFragment", "createViewState");

		// The top gradient covers the action bar height plus one standard vertical increment.
		final int tabHeight = getResources().getDimensionPixelSize(
				R.dimen.standard_vertical_increment);
		final View grad = mRootView.findViewById(R.id.fragment_home_top_bggrad);
		grad.getLayoutParams().height = ActionBarManager.instance().getActionBarHeight(false)
				+ tabHeight;
		grad.requestLayout();
		// Only the selected fragment sets the translucent action bar and rebuilds the pager.
		// refreshViewPager ignores a null adapter, so a pager that never received banners stays
		// empty.
		if (selected()) {
			final ActionBarManager mgr = ActionBarManager.instance();
			mgr.beginConfiguration().withTranslucentBackground().commit();
			final HomeFragmentAdapter hfa = (HomeFragmentAdapter) mViewPager.getAdapter();
			refreshViewPager(hfa);
		}
	}
	
	@Override
	public void onSelected() {
		new AnalyticsEventHomeScreenLoaded(App.getUser_2().getCardNumber(), App.getUser_2()
				.getEmailAddress()).send();
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		Log.i("HomeFragment", "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Captured before setAdjustForWindowInsets below, so they hold the layout's own values.
		mBaseIndicatorBottomMargin =
				((MarginLayoutParams) mIndicatorLinearLayout.getLayoutParams()).bottomMargin;
		mBaseCTABottomMargin =
				((MarginLayoutParams) mPromoCalloutView.getLayoutParams()).bottomMargin;
		
		// Array order must match page order, because updateSelectionState indexes it by position.
		mIndicatorViews = new View[5];
		mIndicatorViews[0] = mIndicatorView1;
		mIndicatorViews[1] = mIndicatorView2;
		mIndicatorViews[2] = mIndicatorView3;
		mIndicatorViews[3] = mIndicatorView4;
		mIndicatorViews[4] = mIndicatorView5;
		
		mViewPager.setOffscreenPageLimit(getOffscreenPageLimit());
		mViewPager.setOnPageChangeListener(mOnPageSelectedListener);
		mPromoCalloutView.setOnClickListener(mPromoCalloutOnClickListener);
		
		// internal=true applies the list even if it equals mBanners, because the freshly inflated
		// pager has no adapter yet.
		giveNewBanners(BannerManager.getHomeBanners(), true);
		
		// setupIndicatorBgGrad needs the measured root height, so it waits for the first global
		// layout.
		App.runOnGlobalLayout(mRootView, new LayoutReadyListener() {
			@Override
			public void onLayoutReady(View v) {
				if (viewCreated()) {
					setupIndicatorBgGrad();
				}
			}
		}, false);
		
		adjustForLandscapeIfNecessary();
		
		setAdjustForWindowInsets(true, null, null);
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Until this runs, the static giveNewBanners has no fragment to reach.
		setInstance(this);
	}
	
	@Override
	public void onDestroyView() {
		Log.i("HomeFragment", "onDestroyView");
		// Stops banner loads for pages that are going away. Late callbacks are also filtered by
		// their own checks.
		ImageLoader.cancelAll(BANNER_IMAGELOADER_TAG);
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		Log.i("HomeFragment", "onDestroy");
		setInstance(null);
		super.onDestroy();
	}
	
	private void giveNewBanners(ArrayList<HomeBanner> newBanners, boolean internal) {
		// Trims the caller's list itself down to five, one entry per indicator view.
		if (!viewCreated()) { return; }
		// Only five indicator views exist, so extra banners are dropped.
		while (newBanners != null && newBanners.size() > 5)
			newBanners.remove(newBanners.size() - 1);
		// Lists with fewer than three banners are ignored and the current pager stays.
		// ArrayList.equals compares element by element, so an equal list from outside causes no
		// rebuild.
		if (newBanners != null && newBanners.size() >= 3
				&& (internal || !newBanners.equals(mBanners))) {
			mBanners = newBanners;
			refreshViewPager(new HomeFragmentAdapter());
		}
	}
	
	private void refreshViewPager(HomeFragmentAdapter adapter) {
		if (!viewCreated() || adapter == null) { return; }
		// Loads started by the old adapter are cancelled before the new adapter creates pages.
		ImageLoader.cancelAll(BANNER_IMAGELOADER_TAG);
		// Example: a selection of 4 with 3 banners becomes 2, and an empty list gives 0.
		mCurrentImage = Math.max(Math.min(mCurrentImage, mBanners.size() - 1), 0);
		// Runs before setAdapter, while the old pages still exist. This caches the displayed
		// bitmap, so the new adapter's page at the same URL shows it at once.
		updateSelectionState(mCurrentImage);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(mCurrentImage);
	}
	
	private void updateSelectionState(int oldPosition) {
		if (!viewCreated()) { return; }
		// Updates the callout text, caches the selected bitmap and sets indicator states.
		// oldPosition names the indicator that animates back to normal size.
		if (mBanners != null) {
			if (mBanners.size() > mCurrentImage) {
				mPromoCalloutView.setText(mBanners.get(mCurrentImage).getCallToActionText());
				animatePromoCalloutViewToNewWidth();
			}
			if (mViewPager != null) {
				// BannerIVTag equality looks only at position, so this probe matches a page's tag
				// whatever its URL. Pages get a tag only after their bitmap loads, so pages still
				// loading are not found.
				final View findV = mViewPager.findViewWithTag(new BannerIVTag(mCurrentImage));
				if (findV != null && findV instanceof ImageView) {
					final ImageView iv = (ImageView) findV;
					final Object ivTag = iv.getTag();
					if (ivTag instanceof BannerIVTag) {
						setSelectedBannerCache(((BannerIVTag) ivTag).url,
								ViewUtil.getBitmapFromImageView(iv));
					}
				}
			}
		}
		// Indicators past the banner count are hidden. The selected one turns red and grows to
		// 1.75. The old one shrinks back, and the rest snap to 1. When oldPosition equals the
		// selection, only the grow animation runs.
		for (int i = 0; i < mIndicatorViews.length; i++) {
			if (mBanners != null && i < mBanners.size()) {
				mIndicatorViews[i].setVisibility(View.VISIBLE);
			} else {
				mIndicatorViews[i].setVisibility(View.GONE);
			}
			if (i == mCurrentImage) {
				mIndicatorViews[i].setBackgroundResource(R.drawable.indicator_red);
				AnimUtil.playFloatAnim(mIndicatorViews[i], INDICATOR_SCALE_PROPERTY, 1f,
						INDICATOR_ANIM_SCALE_SEL, INDICATOR_ANIM_DUR, null, -2, true);
			} else if (i == oldPosition) {
				mIndicatorViews[i].setBackgroundResource(R.drawable.indicator_light);
				AnimUtil.playFloatAnim(mIndicatorViews[i], INDICATOR_SCALE_PROPERTY,
						INDICATOR_ANIM_SCALE_SEL, 1f, INDICATOR_ANIM_DUR, null, -2, true);
			} else {
				mIndicatorViews[i].setBackgroundResource(R.drawable.indicator_light);
				INDICATOR_SCALE_PROPERTY.set(mIndicatorViews[i], 1f);
			}
		}
		
	}
	
	private void animatePromoCalloutViewToNewWidth() {
		if (!viewCreated()) { return; }
		// Skipped before the first layout (zero size) or when AnimUtil.powerLvl() is 0 or less. In
		// that case the text still changes, without the width animation.
		if (mPromoCalloutView.getWidth() != 0 && mPromoCalloutView.getHeight() != 0
				&& AnimUtil.powerLvl() > 0) {
			final int oldWidth = mPromoCalloutView.getWidth();
			// Measuring with unspecified width and the current exact height gives the width the
			// new text needs. The view then animates, for example from 180 to 240 px, over 250 ms.
			mPromoCalloutView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(mPromoCalloutView.getHeight(),
							MeasureSpec.EXACTLY));
			final int newWidth = mPromoCalloutView.getMeasuredWidth();
			AnimUtil.playFloatAnim(mPromoCalloutView, AnimUtil.WIDTH_PROPERTY, (float) oldWidth, (float) newWidth,
					250L, null, -2, true);
		}
	}
	
	@SuppressWarnings("deprecation")
	private static int getOffscreenPageLimit() {
		// Keeps 3 pages on each side on KitKat and later, 2 on Jelly Bean MR2, and 1 below that.
		final int sdkInt = android.os.Build.VERSION.SDK_INT;
		return (sdkInt >= Build.VERSION_CODES.KITKAT ? 3 : sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? 2
				: 1);
	}
	
	private final OnClickListener mPromoCalloutOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Acts only when App.guardedAction passes and the selection indexes a real banner. It
			// runs the banner's action and then reports the click with the banner's details and
			// position.
			if (App.guardedAction("HomeFragment.mPromoCalloutOnClickListener") && viewCreated()
					&& mBanners != null && mBanners.size() > mCurrentImage) {
				final HomeBanner banner = mBanners.get(mCurrentImage);
				banner.performActionFromUserInput();
				new AnalyticsEventBannerClicked(App.getUser_2().getCardNumber(), App.getUser_2()
						.getEmailAddress(), banner.getImageURL(), banner.getURI(),
						banner.getURIType().toString(), banner.getCallToActionText(), mCurrentImage)
						.send();
			}
		}
	};
	
	private final SimpleOnPageChangeListener mOnPageSelectedListener = new SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if (viewCreated()) {
				// The previous index is kept so its indicator can animate back.
				final int oldPosition = mCurrentImage;
				mCurrentImage = position;
				updateSelectionState(oldPosition);
			}
		}
	};
	
	/**
	 * Takes the mBanners reference and its size when built. Later assignments to mBanners do not
	 * change this adapter's count; a new list gets a new adapter.
	 */
	public class HomeFragmentAdapter extends PagerAdapter {
		private final int bannerCount;
		private final ArrayList<HomeBanner> banners;
		public HomeFragmentAdapter() {
			this.banners = mBanners;
			this.bannerCount =
					(mBanners == null ? 0 : mBanners.size());
		}
		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			// Returns null once the fragment's view is gone.
			if (!viewCreated()) { return null; }
			final FrameLayout layout = new FrameLayout(getActivity());
			android.support.v4.view.ViewPager.LayoutParams lps = new ViewPager.LayoutParams();
			lps.width = ViewPager.LayoutParams.MATCH_PARENT;
			lps.height = ViewPager.LayoutParams.MATCH_PARENT;
			layout.setLayoutParams(lps);
			final ImageView imageView = new ImageView(getActivity());
			imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			layout.addView(imageView);
			container.addView(layout);
			
			// The fitting below needs the container's real width and height, so this runs only
			// after the container is sized.
			LayoutReadyListener lrl = new LayoutReadyListener() {
				
				@Override
				public void onLayoutReady(View v) {
					if (viewCreated()) {
						if (banners == null) {
							Log.e("HomeFragment", "HOME BANNER " + position
									+ " LOADED WITH NULL BANNERS");
						} else {
							final HomeBanner banner = banners.get(position);
							final boolean bannerIsBackup = banner.isBackupBanner();
							final String bannerImageUrl = banner.getImageURL();
							final Bitmap cachedImg = HomeFragment.getSelectedBannerCache(bannerImageUrl);
							final boolean hadCachedImg = (cachedImg != null);
							// With no cached bitmap, a centered spinner rotates until the image
							// arrives. A cached bitmap skips the spinner.
							if (!hadCachedImg) {
								imageView.setLayoutParams(new FrameLayout.LayoutParams(
										LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
										Gravity.CENTER));
								imageView.setScaleType(ScaleType.FIT_CENTER);
								imageView.setImageResource(R.drawable.gamestop_spinner_white_trans);
								AnimUtil.scaleAndFadeInAndRotateForever(imageView, 875,
										SPINNER_ANIM_SCALE, SPINNER_ANIM_DUR, null, 2, true);
							}
							ImageLoadCallback imgLoadCb = new ImageLoadCallback() {
								@Override
								public void onImageLoadComplete(String tag, boolean success,
																final Bitmap bmp) {
									// Results are dropped when this adapter has been replaced or
									// its page or container has been detached.
									if (viewCreated() && mViewPager != null
											&& HomeFragmentAdapter.this == mViewPager.getAdapter()
											&& layout.getParent() != null
											&& container.getParent() != null) {
										// A null bitmap is requested again after 250 ms with this
										// same callback.
										if (bmp == null) {
											Log.i("HomeFragment", "HOME BANNER " + position
													+ " RETRYING BITMAP FETCH...");
											new ImageLoader(BANNER_IMAGELOADER_TAG, this)
													.noFallbackImage()
													.setCacheDuration(86400000)
													.startDelayed(250, bannerImageUrl);
										} else {
											Log.i("HomeFragment", "HOME BANNER " + position
													+ " GOT BITMAP!");
											imageView.setLayoutParams(new FrameLayout.LayoutParams(
													LayoutParams.MATCH_PARENT,
													LayoutParams.MATCH_PARENT));
											imageView.setScaleType(ScaleType.MATRIX);
											// Clears the spinner animation and the alpha and scale
											// it left behind.
											AnimUtil.cancelAnimForView(imageView);
											imageView.setAlpha(1f);
											imageView.setScaleX(1f);
											imageView.setScaleY(1f);
											
											final float intrinsicW = bmp.getWidth();
											final float intrinsicH = bmp.getHeight();
											final float intrinsicRatio = (intrinsicW) / (intrinsicH);
											final float containerW = container.getWidth();
											final float containerH = container.getHeight();
											final float containerRatio = (containerW) / (containerH);
											final boolean landscape = (containerW > containerH);
											
											// An image relatively wider than the container is
											// scaled to its height. Otherwise it fills half the
											// width in landscape or the full width in portrait.
											// For example, a 1200x800 image in a 1080x1920
											// container gives mult 2.4, size 2880x1920, and x from
											// -900 to 1980. An 800x1200 image in a 1920x1080
											// container gives mult 1.2, size 960x1440, and y from
											// -180 to 1260.
											final float mult;
											if (intrinsicRatio > containerRatio)
												mult = containerH / intrinsicH;
											else if (landscape)
												mult = 0.5f * containerW / intrinsicW;
											else
												mult = containerW / intrinsicW;
											
											final float actualW = intrinsicW * mult;
											final float actualH = intrinsicH * mult;
											
											final RectF viewRect;
											// Landscape centers the image on both axes. Portrait
											// centers it horizontally and aligns it to the top.
											if (landscape) {
												viewRect =
														new RectF(containerW / 2 - actualW / 2,
																containerH / 2 - actualH / 2,
																containerW / 2 + actualW / 2,
																containerH / 2 + actualH / 2);
											} else {
												viewRect =
														new RectF(containerW / 2 - actualW / 2, 0,
																containerW / 2 + actualW / 2,
																actualH);
											}
											
											imageView.setScaleType(ScaleType.MATRIX);
											final Matrix matrix = new Matrix();
											// viewRect already has the bitmap's aspect ratio, so
											// CENTER maps the whole bitmap onto it with no extra
											// offset.
											matrix.setRectToRect(new RectF(0, 0, intrinsicW,
													intrinsicH), viewRect, ScaleToFit.CENTER);
											imageView.setImageMatrix(matrix);
											
											imageView.setImageBitmap(bmp);
											// The tag lets updateSelectionState find this page by
											// position and read its URL for the cache.
											imageView.setTag(new BannerIVTag(position, bannerImageUrl));
											imageView.requestLayout();
											// Only the selected page gets the entry animation and
											// updates the cache. Splasher.notifyBannerReady is
											// called only for non-backup banners. The
											// scale-and-fade plays only when that call does not
											// return true and the bitmap did not come from the
											// cache.
											if (position == mCurrentImage) {
												final boolean slideDone =
														(!bannerIsBackup && Splasher
																.notifyBannerReady());
												if (!slideDone && !hadCachedImg) {
													AnimUtil.scaleAndFadeIn(imageView,
															BANNER_ANIM_SCALE, BANNER_ANIM_DUR,
															null, -2, true);
												}
												HomeFragment.setSelectedBannerCache(bannerImageUrl, bmp);
											}
										}
									}
								}
							};
							// A cached bitmap is handed to the callback directly
							// instead of being loaded again
							if (hadCachedImg) {
								// A cached bitmap goes straight to the callback with success true,
								// so no load starts.
								imgLoadCb.onImageLoadComplete("HomeFragment.BANNER_IMAGELOADER_TAG", true, cachedImg);
							} else {
								new ImageLoader(BANNER_IMAGELOADER_TAG,
										imgLoadCb).noFallbackImage()
										.setCacheDuration(86400000).start(bannerImageUrl);
							}
						}
					}
				}
			};
			// If the container has no size yet, the work waits for its global layout. Otherwise it
			// runs now.
			if (container.getWidth() == 0 || container.getHeight() == 0)
				App.runOnGlobalLayout(container, lrl, true);
			else
				lrl.onLayoutReady(container);
			return layout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (container != null && object instanceof View)
				container.removeView((View) object);
		}
		
		@Override
		public int getCount() {
			return bannerCount;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page's FrameLayout, so the key object is the view
			// itself.
			return object == view;
		}
		
		
	}
	
	/**
	 * Equality and hash use only pos, so a position-only probe finds a page's tag. A hash of pos
	 * plus a constant stays consistent with equals.
	 */
	private static class BannerIVTag {
		private final int	 pos;
		private final String url;
		public BannerIVTag(int pos) {
			this.pos = pos;
			this.url = "";
		}
		public BannerIVTag(int pos, String url) {
			this.pos = pos;
			this.url = url;
		}
		@Override
		public boolean equals(Object other) {
			return (other instanceof BannerIVTag)
					&& ((BannerIVTag) other).pos == this.pos;
		}
		@Override
		public int hashCode() {
			return pos + 0x20F;
		}
	}
	
	private void adjustForLandscapeIfNecessary() {
		if (!viewCreated()) { return; }
		final int width = mRootView.getWidth();
		// Before the root is measured, the check posts itself to the pager again until a width
		// exists.
		if (width == 0) {
			mViewPager.post(new Runnable() {
				@Override
				public void run() {
					adjustForLandscapeIfNecessary();
				}
			});
		} else {
			final boolean inLandscapeMode =
					(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
			
			if (inLandscapeMode) {
				// A negative margin of half the root width makes pages step by half the width. For
				// example, width 1920 gives margin -960, which suits the landscape fit of images
				// half the container width wide.
				mViewPager.setPageMargin(-(width / 2));
			} else {
				mViewPager.setPageMargin(0);
			}
		}
	}
	
	private void setupIndicatorBgGrad() {
		if (!viewCreated()) { return; }
		final View indicatorGrad = mRootView.findViewById(R.id.fragment_home_indicator_bggrad);
		final LayoutParams indicatorGradLps = indicatorGrad.getLayoutParams();
		// The indicator gradient covers the bottom third of the root height.
		indicatorGradLps.height = mRootView.getHeight() / 3;
		indicatorGrad.requestLayout();
	}
	
	
}
