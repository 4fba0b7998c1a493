/*
 * Shows a paged list of items fetched by a subclass, with an empty-message header row and a "more"
 * footer that loads further pages. Subclasses start fetches in
 * requestInitialItems/requestMoreItems and report back through notifySuperRequestSucceeded or
 * notifySuperRequestFailed. Results are appended to an InternalAdapter that shares its backing
 * list with mData, and the adapter's observer then refreshes the header and footer. onCreateView
 * builds the adapter, registerListView wires the ListView to it, and onActivityCreated issues the
 * first request on a fresh creation. Rows animate in together on the first fill or one by one
 * while scrolling, and paging stops before 500 items would be exceeded.
 */
package com.cytavan.powerup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import com.cytavan.utilities.utils.LogUtil.Log;

public abstract class RequestedDataListFragment extends BaseFragment {
    private static final String TAG = "RequestedDataListFragment";

	/**
	 * Row entry animation types passed to doRowAnimation; NONE skips animation, and any value
	 * other than SIMPLEFADE or SCALE_AND_FADE falls through to the translate-and-fade branch.
	 */
	public static final int ROW_ANIMATION_NONE          = -1;
	public static final int ROW_ANIMATION_DEFAULT       = 0; // default is translation+alpha
	public static final int ROW_ANIMATION_SIMPLEFADE    = 1; // simple fade 
	public static final int ROW_ANIMATION_SCALE_AND_FADE= 2;
	
	/**
	 * A further page is allowed only while current count + ITEMS_PER_REQUEST stays within this
	 * cap: at 480 items one more page (to 500) is allowed, at 481 it is refused.
	 */
	private static final int MAX_TOTAL_ITEMS = 500;
	public static final int ITEMS_PER_REQUEST = 20;
	
	private static final boolean USE_OLD_ANIMATION_STYLE = false;

	private View 		  mMoreFooterDivider;
	private TextView 	  mMoreFooterTextView;
	private ImageView 	  mMoreFooterSpinner;

	/**
	 * True from registering a one-shot global layout listener until it fires; it stops a second
	 * listener being added and gates which row animation getView picks.
	 */
	private boolean       mLayoutObserverWaiting;
	/**
	 * Set when an animated add goes into an empty adapter; cleared after the following layout so
	 * later rows stop using the staggered entry.
	 */
	private boolean       mJustAddedItemsToEmptyAdapter;
	/**
	 * True while the list's scroll state is anything but idle, as reported by mOnScrollListener.
	 */
	private boolean       mScrolling;
	
	/**
	 * Loaded once in onCreate and passed to doRowAnimation for every row built in getView.
	 */
	private Interpolator  mCubicDecelInterp;
	private int           mMediumAnimTime;
	
	@SaveInstanceState
	private int                           mRowAnimationType = ROW_ANIMATION_DEFAULT;

	@SaveInstanceState
    private int                           mPreLast;
	@SaveInstanceState
	private boolean                       mTriggeredMaxResultsError;

	@SaveInstanceState
	private ArrayList<Object>							  mData;
	@SaveInstanceState
	private String                        mEmptyListMessageStr;
	@SaveInstanceState
	private String                        mRequestFailedMessageStr;
	@SaveInstanceState
	private int							  mTotalItemCount         = 0;
	@SaveInstanceState
	private int							  mFakeItemCount          = 0;
	
	private InternalAdapter               mAdapter;
	@SaveInstanceState
	private int                           mListItemResId;
	
	private ListView mListView;

	private TextView mEmptyHeaderTextView;
	private ViewGroup mEmptyHeader;
	private ViewGroup mMoreFooter;
	
	/**
	 * Switches a view to a hardware layer when its animation starts and restores the earlier layer
	 * type when it ends; the weak reference keeps the listener from holding the view alive.
	 */
	private static class HardwareLayerAnimatorListener extends AnimatorListenerAdapter {
		private final WeakReference<View> vRef;
		private final int normLayerType;
		
		public HardwareLayerAnimatorListener(View v) {
			super();
			vRef = new WeakReference<View>(v);
			// The restored type is the one the view had when this listener was built, not when the
			// animation started.
			normLayerType = v.getLayerType();
		} // HardwareLayerAnimatorListener()
		
	    @Override
	    public void onAnimationStart(Animator animation) {
			View v = vRef.get();
			if (v != null) {
				try {
					v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				} catch (Exception e) { }
			}
	    } // onAnimationStart()

	    @Override
	    public void onAnimationEnd(Animator animation) {
			View v = vRef.get();
			if (v != null) {
				try {
					v.setLayerType(normLayerType, null);
				} catch (Exception e) { }
			}
	    } // onAnimationEnd()
	
	} // inner class HardwareLayerAnimatorListener

	/**
	 * Setter and getter pair for a float "rowAnimVal" that drives translation and alpha together:
	 * the first value set becomes the start, and alpha is (start - val) / start, so moving from
	 * 300 to 150 gives alpha 0.5 and reaching 0 gives full opacity.
	 */
	public static class RowSlideFadeInAnimProxy {
		private float val;
		/**
		 * -1 marks that no value has been set yet, so the first setRowAnimVal call records the
		 * start.
		 */
		private float startVal = -1;
		private boolean fadeOnly;
		private final WeakReference<View> vRef;
		
		public RowSlideFadeInAnimProxy(View v, boolean fadeOnly) {
			this.fadeOnly = fadeOnly;
			vRef = new WeakReference<View>(v);
		} // RowSlideFadeInAnimProxy()
		
		public void setRowAnimVal(float val) {
			this.val = val;
			if (startVal == -1) {
				startVal = val;
			}
			View v = vRef.get();
			if (v != null) {
				if (!fadeOnly) {
					v.setTranslationX(val);
				}
				v.setAlpha((startVal-val) / startVal);
			}
		} // setRowAnimVal()
		
		public float getRowAnimVal() {
			return val;
		} // getRowAnimVal()
		
	} // inner class RowSlideFadeInAnimProxy
	
	// animates a row entering the list; ROW_ANIMATION_NONE disables it
	public static void doRowAnimation(int rowAnimationType, View row, int pos, int count, int listViewWidth, int animLength, Interpolator animInterpolator, boolean newNonListView, boolean isScrolling) {
		if (rowAnimationType == RequestedDataListFragment.ROW_ANIMATION_NONE) { 
			return;
		} else if (row == null || animLength <= 0 || animInterpolator == null) { 
			return;
		} else if (AnimUtil.powerLvl() < 1) {
			// low powered devices only get the simple fade
			rowAnimationType = RequestedDataListFragment.ROW_ANIMATION_SIMPLEFADE;
		}
		
		
		// With no width yet there is nothing to size a slide from, so no type animates before the
		// list has been measured.
		if (listViewWidth == 0) { return; }
		// First-fill path: each row's start delay grows with its position up to rowTargetNum. For
		// 20 items and a non-TextView row, target = min(19, 4) = 4; position 2 gives percent 0.5
		// and a 200 ms fade delay, and positions 4 and beyond share the 400 ms maximum.
		if (newNonListView) { 
	        int rowTargetNum;
	        // index of the last row whose start is staggered; later rows share the maximum delay
	        if(row instanceof TextView){
	        	rowTargetNum = 9;
	        }else{
	        	rowTargetNum = 4;
	        }
			float pos2 = pos;
			float target = Math.min(count-1, rowTargetNum);
			// With a single item count-1 is 0, so a tiny divisor avoids dividing by zero; position
			// 0 still yields percent 0.
			if (target == 0) {
			    target = (float)1e-6;
			}
			float percent = Math.min(pos2 / target, 1f);
			if (rowAnimationType == ROW_ANIMATION_SIMPLEFADE) {
				AnimUtil.fadeIn(row, 500L, (long)(400*percent), animInterpolator, true);
			} else if (rowAnimationType == ROW_ANIMATION_SCALE_AND_FADE) {
				AnimUtil.scaleAndFadeIn(row, 1.15f, 400L, (long)(300*percent), -3, true);
			} else {
				// Slides in from a third of the list width, e.g. 300 px on a 900 px list.
				AnimUtil.translateAndFadeIn(row, (int) (listViewWidth/3f), 0f, 500L, (long)(400*percent), animInterpolator, true);
			}
			return;
		}
		// Outside a first fill, rows animate only while the user is scrolling, and they start at
		// once with no delay.
		if (!isScrolling) { return; }

		if (rowAnimationType == ROW_ANIMATION_SIMPLEFADE) {
			AnimUtil.fadeIn(row, 500L, null, animInterpolator, true);
		} else if (rowAnimationType == ROW_ANIMATION_SCALE_AND_FADE) {
			AnimUtil.scaleAndFadeIn(row, 1.15f, 400L, null, -3, true);
		} else {
			AnimUtil.translateAndFadeIn(row, (int) (listViewWidth/3f), 0f, 500L, null, animInterpolator, true);
		}
	} // doRowAnimation()
	
	@Override
	public void setToJustCreated() {
		super.setToJustCreated();

		mListView = null;

		mEmptyHeaderTextView = null;
		mEmptyHeader = null;
		mMoreFooter = null;
		mMoreFooterDivider = null;
		mMoreFooterTextView = null;
		mMoreFooterSpinner = null;
		
		mAdapter = null;

		mLayoutObserverWaiting = false;
		mJustAddedItemsToEmptyAdapter = false;
		mScrolling = false;
		
		mRowAnimationType = ROW_ANIMATION_DEFAULT;

		mPreLast          = 0;
		mTriggeredMaxResultsError = false;
		mData = null;
		mEmptyListMessageStr    = null;
		mRequestFailedMessageStr = null;
		mTotalItemCount = 0;
		mFakeItemCount = 0;
		mListItemResId = 0;
	} // setToJustCreated()
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCubicDecelInterp = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.decelerate_cubic);
		mMediumAnimTime =
                getResources().getInteger(android.R.integer.config_mediumAnimTime);
	} // onCreate()

	private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	mScrolling = scrollState != SCROLL_STATE_IDLE;
        } // onScrollStateChanged()
        
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (!viewCreated()) { return; }
			// One past the last visible position; when it reaches totalItemCount, the end of the
			// list, including header and footer rows, is on screen.
			final int lastItem = firstVisibleItem + visibleItemCount;

			// Fires only when the footer is offering more, which is when updateEmptyViewState has
			// made it clickable with its text shown; lastItem > 2 keeps a near-empty list from
			// triggering it.
			if (lastItem >= totalItemCount
					&& mPreLast != lastItem //to avoid multiple calls for last item
					&& lastItem > 2
					&& mMoreFooter.isClickable()
					&& mMoreFooterTextView.getVisibility() == View.VISIBLE
					) {
				Log.e(TAG, "LAST ITEM HIT: "+lastItem);
				mPreLast = lastItem;
				// Goes through mMoreOnClickListener, so auto-loading takes the same guarded path
				// and footer spinner as a tap.
				mMoreFooter.callOnClick();
			}
		} // onScroll()
	}; // mOnScrollListener

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			runWhenRowsUpdatedForNewData();
			updateEmptyViewState();
		} // onChanged()
		
		@Override
		public void onInvalidated() {
			runWhenRowsUpdatedForNewData();
		} // onInvalidated()
	}; // mDataSetObserver

	/**
	 * Adds a one-shot global layout listener; until it fires, creatingRowsFromScrolling is false,
	 * and creatingRowsFromZero is true if items were just added to an empty adapter, so rows built
	 * in that layout pass get the staggered entry rather than the scroll animation.
	 */
	private void runWhenRowsUpdatedForNewData() {
		// Only one listener may be pending; further data changes before the layout just wait for
		// it.
		if (mLayoutObserverWaiting || mListView == null) {
			return;
		}
		
		final ViewTreeObserver vto = mListView.getViewTreeObserver();
		if (vto == null || !vto.isAlive()) { return; }

		mLayoutObserverWaiting = true;
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onGlobalLayout() {
				mLayoutObserverWaiting = false;
				if (mListView != null) {
					final ViewTreeObserver vto = mListView.getViewTreeObserver();
					if (vto != null && vto.isAlive()) {
						// removeOnGlobalLayoutListener exists only from Jelly Bean, so older
						// releases use the deprecated name.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							vto.removeOnGlobalLayoutListener(this);
						} else {
							vto.removeGlobalOnLayoutListener(this);
						}
					}
				}
				mJustAddedItemsToEmptyAdapter = false;
			} // onGlobalLayout()
		});
	} // runWhenRowsUpdatedForNewData()
	
	/**
	 * Subclasses start a fetch of up to the given count; a true return is treated as a request in
	 * flight, and callers then show progress.
	 */
	abstract protected boolean requestInitialItems(int maxNumberToRequest);

	abstract protected boolean requestMoreItems(int maxNumberToRequest);
	
	protected boolean dispatchRequestMoreItems() {
		return dispatchRequestMoreItems(false);
	} // dispatchRequestMoreItems()
	
	/**
	 * Refuses without calling the subclass when the cap would be passed: 485 + 20 = 505 > 500. A
	 * footer press shows the footer spinner, while other callers get blocking progress.
	 */
	protected boolean dispatchRequestMoreItems(boolean fromMoreButtonPress) {
		if (getCurrentItemCount() + ITEMS_PER_REQUEST > MAX_TOTAL_ITEMS) {
			return false;
		}
		boolean result = requestMoreItems(ITEMS_PER_REQUEST);
		if (result) {
			App.hideSoftKeyboardAfterShortDelay(true);
			if (fromMoreButtonPress) {
				// The footer stops being clickable so neither taps nor the scroll listener can
				// start a second request until updateEmptyViewState enables it again.
				mMoreFooter.setClickable(false);
				mMoreFooterTextView.setVisibility(View.INVISIBLE);
				mMoreFooterSpinner.setVisibility(View.VISIBLE);
				AnimUtil.rotateForever(mMoreFooterSpinner, 875, null, true);
			} else {
				setBlockingProgressVisible(true);
			}
			mEmptyHeaderTextView.setVisibility(View.GONE);
		}
		return result;
	} // dispatchRequestMoreItems()
	
	// requests the first page of items and blocks the UI while it loads
	protected boolean dispatchRequestInitialItems() {
		boolean result = requestInitialItems(ITEMS_PER_REQUEST);
		if (result) {
			App.hideSoftKeyboardAfterShortDelay(true);
			setBlockingProgressVisible(true);
			mEmptyHeaderTextView.setVisibility(View.GONE);
		}
		return result;
	} // dispatchRequestInitialItems()

	protected void notifySuperRequestSucceeded(Collection<?> items, int totalResults) {
		notifySuperRequestSucceeded(items, totalResults, true, true);
	} // notifySuperRequestSucceeded()
	/**
	 * Callers can keep the blocking progress visible, or add rows without the staggered first-fill
	 * animation.
	 */
	protected void notifySuperRequestSucceeded(Collection<?> items, int totalResults, boolean setBlockingProgressHidden, boolean withAnimation) {
		if (setBlockingProgressHidden) {
			setBlockingProgressVisible(false);
		}
		addAll(items, totalResults, withAnimation);
	} // notifySuperRequestSucceeded()

	/**
	 * Puts the failure message into the header; updateEmptyViewState shows it only when the
	 * adapter is empty and re-enables the footer if more items remain.
	 */
	protected void notifySuperRequestFailed(RequestManager.RequestError requestError) {
		setBlockingProgressVisible(false);
		if (viewCreated()) {
			mEmptyHeaderTextView.setText(mRequestFailedMessageStr);
			updateEmptyViewState();
		}
	} // notifySuperRequestFailed()

	protected void addAll(Collection<?> items, int totalResults) {
		addAll(items, totalResults, true);
	} // addAll()
	protected void addAll(Collection<?> items, int totalResults, boolean withAnimation) {
		if (viewCreated()) {
			// Stored before the adapter add, because that add notifies mDataSetObserver, whose
			// updateEmptyViewState reads the total to decide the footer state.
			mTotalItemCount = totalResults;
			// Restores the empty-list text in case a failure message replaced it.
			mEmptyHeaderTextView.setText(mEmptyListMessageStr);
			
			// Must be evaluated before mAdapter.addAll makes the count non-zero; the observer call
			// that addAll triggers then arms the layout wait that makes creatingRowsFromZero true.
			mJustAddedItemsToEmptyAdapter = withAnimation && mAdapter.getCount() == 0; 
			// rows added to an empty adapter animate in together instead of
			// using the regular scroll animations
			mAdapter.addAll(items);

		}
	} // addAll()
	
	/**
	 * Takes a ListView position, where the empty header row is position 0, so position 1 returns
	 * the first item.
	 */
	protected Object getItemAt(int pos) {
		if (mAdapter == null) {
			return null;
		}
		return mAdapter.getItem(pos-1);
	} // getItemAt()
	
	protected int getCurrentItemCount() {
		if (mAdapter == null) {
			return 0;
		}
		return mAdapter.getCount() + mFakeItemCount;
	} // getCurrentItemCount()

	protected int getTotalItemCount() {
		if (mAdapter == null) {
			return 0;
		}
		// never report fewer items than are already held
		return Math.max(mTotalItemCount, getCurrentItemCount());
	} // getTotalItemCount()

	/**
	 * Nothing is notified here; the footer reflects the new count at the next
	 * updateEmptyViewState.
	 */
	protected void setFakeItemCount(int fakeCount) {
		mFakeItemCount = fakeCount;
	} // setFakeItemCount()

	protected int getFakeItemCount() {
		return mFakeItemCount;
	} // getFakeItemCount()
	
	protected void setRowEnterAnimationType(int type) {
		mRowAnimationType = type;
	} // setRowEnterAnimationType()

	abstract protected void setupListItemView(int pos, View convertView, ViewGroup parent, Object item);

	/**
	 * Inflates and wires the footer and header, then attaches mAdapter as it stands when this is
	 * called.
	 */
	protected void registerListView(ListView listView) {
		if (listView != null) {
			mListView = listView;
			mListView.setHeaderDividersEnabled(false);
			mListView.setFooterDividersEnabled(false);

			mMoreFooter = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.view_listfooter_more, mListView, false);
			mMoreFooter.setOnClickListener(mMoreOnClickListener);
			mMoreFooterDivider = mMoreFooter.findViewById(R.id.listfooter_more_divider);
			mMoreFooterDivider.setVisibility(View.GONE);
			mMoreFooterTextView = (TextView) mMoreFooter.findViewById(R.id.listfooter_more_textview);
			mMoreFooterSpinner = (ImageView) mMoreFooter.findViewById(R.id.listfooter_more_spinner);

			mEmptyHeader = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.view_listheader_empty, mListView, false);
			mEmptyHeaderTextView = (TextView) mEmptyHeader.findViewById(R.id.listheader_empty_textview);
			if (mEmptyListMessageStr != null) {
				mEmptyHeaderTextView.setText(mEmptyListMessageStr);
			}

			// Header and footer are added before setAdapter, which older Android releases require.
			mListView.addFooterView(mMoreFooter, null, false);
			mListView.addHeaderView(mEmptyHeader, null, false);
			mListView.setAdapter(mAdapter);
			mListView.setOnScrollListener(mOnScrollListener);
			
			// When existing data is restored, arming the layout wait stops restored rows from
			// getting the scroll animation during the first layout.
			if (!justCreated()) {
				runWhenRowsUpdatedForNewData();
			}
		}
	} // registerListView()

	protected void registerStrings(String requestFailedStr, String emptyListStr) {
		// Both strings are required; if either is null, neither is stored.
		if (requestFailedStr == null || emptyListStr == null) {
			return;
		}
		mRequestFailedMessageStr = requestFailedStr;
		mEmptyListMessageStr = emptyListStr;
		if (mEmptyHeader != null) {
			mEmptyHeaderTextView.setText(mEmptyListMessageStr);
		}
	} // registerStrings()

	protected void registerListItemLayoutResId(int resId) {
		mListItemResId = resId;
	} // registerListItemLayoutResId()
	
	/**
	 * Empties the shared list in place, so mData is emptied as well, and resets the counts and
	 * footer state.
	 */
	protected void clearAdapter() {
		if (!viewCreated()) {
			return;
		}
		mPreLast          = 0;
		mAdapter.clear();
		mFakeItemCount = 0;
		mTotalItemCount = 0;
		updateEmptyViewState();
	} // clearAdapter()

	protected void resetAdapter() {
		if (!viewCreated()) {
			return;
		}
		mPreLast          = 0;
		// The observer is detached first, so the invalidation below only reaches the ListView and
		// does not arm a layout wait.
		mAdapter.unregisterDataSetObserver(mDataSetObserver);
		mAdapter.notifyDataSetInvalidated();
		// The new adapter's constructor makes its fresh list the new mData, so the old list is no
		// longer referenced.
		mAdapter = new InternalAdapter(getActivity(), new ArrayList<Object>());
		mAdapter.registerDataSetObserver(mDataSetObserver);
		mListView.setAdapter(mAdapter);
		mFakeItemCount = 0;
		mTotalItemCount = 0;
		updateEmptyViewState();
	} // resetAdapter()

    protected void addHeaderView(View view) {
    	mEmptyHeader.addView(view, 0);
    } // addHeaderView
    
	/**
	 * Iterates the adapter's own backing list.
	 */
	protected Iterator<?> iterator() {
		return mData.iterator();
	} // iterator()

	protected void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	} // notifyDataSetChanged()
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// mData outlives the view until onDestroy, so a recreated view wraps the items it already
		// had.
		if (mData == null) {
			mData = new ArrayList<Object>();
		}
		mAdapter = new InternalAdapter(getActivity(), mData);
		mAdapter.registerDataSetObserver(mDataSetObserver);
        
		return v;
	} // onCreateView()

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	Log.i(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // On a fresh creation the first page is requested and blocking progress shown only if a
        // request started; otherwise the restored items just get their header and footer
        // refreshed.
        if (justCreated()) {
            if (requestInitialItems(ITEMS_PER_REQUEST)) {
            	setBlockingProgressVisible(true);
            }
        } else {
        	updateEmptyViewState();
        }
    } // onActivityCreated()
    
    @Override
    public void onDestroyView() {
    	Log.i(TAG, "onDestroyView");
        mListView = null;

        mEmptyHeaderTextView = null;
        mEmptyHeader = null;
		mMoreFooter = null;
		mMoreFooterDivider = null;
		mMoreFooterTextView = null;
		mMoreFooterSpinner = null;
		
        if (mAdapter != null) {
        	mAdapter.unregisterDataSetObserver(mDataSetObserver);
        	mAdapter = null;
        }
        super.onDestroyView();
    } // onDestroyView()

    @Override
    public void onDestroy() {
        mData = null;
        mAdapter = null;
    	super.onDestroy();
    } // onDestroy()

    private final View.OnClickListener mMoreOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "mMoreOnClickListener.onClick");
			// The request is dispatched only when App.guardedAction accepts a key built from this
			// footer view.
			if (App.guardedAction("RequestedDataListFragment.mMoreOnClickListener:"+ViewUtil.uniqueViewId(v))) {
				dispatchRequestMoreItems(true);
			}
		}
	}; // mMoreOnClickListener
    
	/**
	 * Fades the list in the first time it becomes visible, shows the header text only when the
	 * adapter is empty, and shows the footer's "more" text when more remain within the cap. For
	 * example, with a total of 57 and 40 held, "more" is offered; with 40 of 40, the footer is
	 * hidden and no toast appears.
	 */
	private void updateEmptyViewState() {
		if (viewCreated()) {
	        if (mListView.getVisibility() != View.VISIBLE) {
	        	mListView.setAlpha(0f);
				mListView.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
				mListView.setVisibility(View.VISIBLE);
	        }
			if (mAdapter.getCount() == 0) {
				if (mEmptyHeaderTextView.getVisibility() != View.VISIBLE) {
					mEmptyHeaderTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (mEmptyHeaderTextView.getVisibility() != View.GONE) {
					mEmptyHeaderTextView.setVisibility(View.GONE);
				}
			}
			if (getTotalItemCount() > getCurrentItemCount() && getCurrentItemCount() + ITEMS_PER_REQUEST <= MAX_TOTAL_ITEMS) {
				mMoreFooter.setClickable(true);
				mMoreFooterTextView.setVisibility(View.VISIBLE);
				mMoreFooterSpinner.setVisibility(View.GONE);
				mMoreFooterSpinner.clearAnimation();
				AnimUtil.cancelAnimForView(mMoreFooterSpinner);
				mMoreFooterDivider.setVisibility(View.GONE);
				mMoreFooterTextView.setVisibility(View.VISIBLE);
			} else {
				// The toast appears only when the cap, not the end of the results, is what hides
				// the footer.
				if (getCurrentItemCount() + ITEMS_PER_REQUEST > MAX_TOTAL_ITEMS && !mTriggeredMaxResultsError) {
					mTriggeredMaxResultsError = true;
					ToastUtil.showToast(R.string.maximum_number_of_results_reached);
				}
				mMoreFooterDivider.setVisibility(View.GONE);
				mMoreFooterTextView.setVisibility(View.GONE);
				mMoreFooterSpinner.setVisibility(View.GONE);
				mMoreFooterSpinner.clearAnimation();
				AnimUtil.cancelAnimForView(mMoreFooterSpinner);
			}
		}
	} // updateEmptyViewState()

    /**
     * Staggered first-fill rows: a layout wait is pending and items were just added to an empty
     * adapter.
     */
    private boolean creatingRowsFromZero() {
    	return mLayoutObserverWaiting && mJustAddedItemsToEmptyAdapter;
    } // creatingRowsFromZero()

    /**
     * Per-row scroll animation only with no layout wait, while actually scrolling and while the
     * search field lacks focus.
     */
    private boolean creatingRowsFromScrolling() {
    	return !mLayoutObserverWaiting && !mJustAddedItemsToEmptyAdapter && mScrolling && !ActionBarManager.instance().searchHasFocus();
    } // creatingRowsFromScrolling()
	
	/**
	 * Its constructor assigns the passed list to mData, keeping the fragment's list and the
	 * adapter's list the same object.
	 */
	private class InternalAdapter extends ArrayAdapter<Object> {
		public InternalAdapter(Context context, ArrayList<Object> items) {
		    // The resource id 0 goes unused, because getView inflates mListItemResId itself.
		    super(context, 0, items);
			mData = items;
		} // InternalAdapter()

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Rows are rebuilt when the view exists or nothing can be recycled; otherwise the
			// recycled view is returned as it is.
			if (viewCreated() || convertView == null) {
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(mListItemResId, parent, false);
				}
				int paddingL = convertView.getPaddingLeft();
				int paddingT = convertView.getPaddingTop();
				int paddingR = convertView.getPaddingRight();
				int paddingB = convertView.getPaddingBottom();
				
				// Only the last data row gets the div_darken background; the others are cleared so
				// a recycled view does not carry it over.
				if (pos == mData.size()-1) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.div_darken));
					} else {
						convertView.setBackground(getResources().getDrawable(R.drawable.div_darken));
					}
				} else {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						convertView.setBackgroundDrawable(null);
					} else {
		                convertView.setBackground(null);
					}
				}
				// setting the background resets padding, so restore it
				convertView.setPadding(paddingL, paddingT, paddingR, paddingB);
				
				Object item = mData.get(pos);
				setupListItemView(pos, convertView, parent, item);
				if (mListView != null) {
					// The count includes fake items, which affects the stagger target in
					// doRowAnimation.
					doRowAnimation(mRowAnimationType, convertView, pos, getCurrentItemCount(), mListView.getWidth(), mMediumAnimTime, mCubicDecelInterp, creatingRowsFromZero(), creatingRowsFromScrolling());
				}
			}
			return convertView;
		} // getView()
	} // inner class InternalAdapter

} // class RequestedDataListFragment
