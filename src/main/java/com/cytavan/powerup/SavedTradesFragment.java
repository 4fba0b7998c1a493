/*
 * Shows the user's saved trades from RequestManager in a list split into an active section and an
 * expired section, with an edit mode for selecting and deleting rows and a per-row action that
 * asks for a fresh estimate on expired trades. Each request stores the message id it returns, and
 * the matching listener callback ignores any other id; when the id matches, delete and refresh
 * callbacks, success or error, issue a new getTrades so the list is rebuilt from the server. Each
 * fetch result is wrapped in SelectableTrade, sorted and given to a new TradesArrayAdapter, whose
 * DataSetObserver recomputes the section maps, empty view, menu and footer buttons. setEditing
 * toggles edit mode and slides the footer, and getView animates rows only within mAnimDur of that
 * toggle. Listeners are added in onCreateView and removed in onDestroyView, and the rows survive
 * view destruction through mAfterDestroyTrades.
 */
package com.cytavan.powerup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * Receives get, delete and refresh results from RequestManager; every callback acts only when its
 * message id equals the id stored when the request was made.
 */
public class SavedTradesFragment extends BaseFragment
								 implements RequestManager.GetTradesListener,
								            RequestManager.DeleteTradesListener,
								            RequestManager.RefreshTradesListener {

	private static final String TAG = "SavedTradesFragment";

	@FromXML(root=true, value=R.layout.fragment_savedtrades)
	private ViewGroup mRootView;

	@FromXML(R.id.savedtrades_listview)
	private ListView mListView;

	@FromXML(R.id.savedtrades_emptymessagestextview)
	private TextView mEmptyMessagesTextView;

	/**
	 * Footer holding the select-all and delete buttons; it is shown only in edit mode and slides
	 * in from below.
	 */
	@FromXML(R.id.savedtrades_editfooter)
	private View mEditFooter;
	/**
	 * The footer's layout bottom padding, captured once in onCreateView so updateBottomPadding
	 * adds the window inset to this base instead of to an already padded value.
	 */
	private int mEditFooterPaddingBottom;

	@FromXML(R.id.savedtrades_selectalltextview)
	private TextView mSelectAllTextView;

	@FromXML(R.id.savedtrades_deletetextview)
	private TextView mDeleteTextView;

	/**
	 * True while rows show checkboxes; only setEditing changes it, and getView, the click
	 * listeners and the menu all branch on it.
	 */
	private boolean mEditing;

	private TradesArrayAdapter mAdapter;
	/**
	 * Time the current adapter was installed; getView plays its staggered entry animation only
	 * during the first 250 ms after this.
	 */
	private long mAdapterSetTimeMs;

	/**
	 * Snapshot of the adapter rows kept across view destruction and instance saving, so
	 * onActivityCreated can rebuild the list without a new request; null when there is nothing to
	 * keep.
	 */
	@SaveInstanceState
	private ArrayList<SelectableTrade> mAfterDestroyTrades;

	/**
	 * Time of the last edit-mode toggle; justChangedEditState compares against it so rows bound
	 * within mAnimDur animate rather than snap.
	 */
	private long mLastEditChangeTimeMs;

	private int mAnimDur;
	private Interpolator mAnimEnterInterpolator;
	private Interpolator mAnimExitInterpolator;

	/**
	 * Start offset, 128 dp, for the footer's slide-in when the footer has not been measured yet
	 * and its height is still 0.
	 */
	private int mOffScreenTranslate;

	/**
	 * Section label (the active or expired string) mapped to the position of the first row in that
	 * section; getView shows a header only on that row.
	 */
	private final HashMap<String, Integer> mSectionMap = new HashMap<String, Integer>();
	/**
	 * Section label mapped to the number of rows in that section, shown in the header as a count.
	 */
	private final HashMap<String, Integer> mSectionSizeMap = new HashMap<String, Integer>();

	/**
	 * Ids of the pending requests; the empty string means none is pending, and a null return from
	 * RequestManager means no request went out, so no blocking progress is shown for it.
	 */
	private String mGetTradesMsgId = "";
	private String mDeleteTradesMsgId = "";
	private String mRefreshTradesMsgId = "";

	private String mDeleteStr;

	private int mBottomPadding;

	/**
	 * Refresh icon of the row whose estimate is being updated; kept so the get-trades callback can
	 * stop its rotation, and dropped in onDestroyView so no row view is held after the view is
	 * gone.
	 */
	private ImageView mRotatingRefreshSpinner = null;

	/**
	 * Stores the bottom window inset and reapplies padding so the list and footer clear the system
	 * bar.
	 */
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		@Override
		public void onWindowInsetsAvailable(Rect insets) {
			mBottomPadding = insets.bottom;
			updateBottomPadding();
		}
	};

	/**
	 * Sent by the update-estimate button on an expired row; the button's tag holds the trade quote
	 * id set in getView.
	 */
	private View.OnClickListener mUpdateEstimateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "mUpdateEstimateOnClickListener.onClick");
			// The guard key includes the view's unique id, so each row's button is guarded on its
			// own.
			if (App.guardedAction("SavedTradesFragment.mUpdateEstimateOnClickListener:" + ViewUtil.uniqueViewId(v))) {
				if (viewCreated() && mAdapter != null && !mEditing) {
					// The spinner is a sibling of the clicked text view, found through their
					// shared parent.
					final ImageView spinner = (ImageView)((ViewGroup)v.getParent()).findViewById(R.id.savedtrade_listitem_updateestimateimageview);
					mRefreshTradesMsgId = RequestManager.instance().refreshTrades(new String[] { (String)v.getTag() });
					if (mRefreshTradesMsgId != null) {
						setBlockingProgressVisible(true);
						spinner.setRotation(0f);
						// Starts a rotation with a huge target and an unbounded duration so the
						// icon keeps turning until a get-trades callback replaces the animation
						// with a short finishing turn.
						spinner.animate()
							   .rotation(3.7947588E18f)
							   .setDuration(Long.MAX_VALUE)
							   .setInterpolator(new LinearInterpolator());
						mRotatingRefreshSpinner = spinner;
					}
				}
			}
		}
	};

	private final View.OnClickListener mSelectAllOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "mSelectAllOnClickListener.onClick");
			if (App.guardedAction("SavedTradesFragment.mSelectAllOnClickListener")) {
				if (viewCreated() && mAdapter != null) {
					// Toggles as a whole: if every row is selected all are cleared, otherwise all
					// are selected; with an empty list 0 equals 0, so the clearing branch runs.
					if (getSelectedCount() == mAdapter.getCount()) {
						for (SelectableTrade sm : mAdapter.mTrades) {
							sm.selected = false;
						}
					} else {
						for (SelectableTrade sm : mAdapter.mTrades) {
							sm.selected = true;
						}
					}
					updateSelectAndDeleteButtonStates();
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	private final View.OnClickListener mDeleteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "mDeleteOnClickListener.onClick");
			if (App.guardedAction("SavedTradesFragment.mDeleteOnClickListener")) {
				if (viewCreated() && mAdapter != null) {
					// Collects the quote ids of the selected rows; the delete button is disabled
					// when nothing is selected, so the array normally has at least one id.
					final ArrayList<SelectableTrade> selectedItems = getSelectedItems();
					final String[] deleteOfferIds = new String[selectedItems.size()];
					for (int i = 0; i < deleteOfferIds.length; ++i) {
						final SelectableTrade st = selectedItems.get(i);
						deleteOfferIds[i] = st.trade.getTradeQuoteId();
					}
					mDeleteTradesMsgId = RequestManager.instance().deleteTrades(deleteOfferIds);
					if (mDeleteTradesMsgId != null) {
						setBlockingProgressVisible(true);
					}
					// Selection is left unchanged here; the list and button states are rebuilt
					// when the chained getTrades result replaces the adapter.
					updateSelectAndDeleteButtonStates();
				}
			}
		}
	};

	private final AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(TAG, "mOnListItemClickListener.onItemClick");
			if (App.guardedAction("SavedTradesFragment.mOnListItemClickListener:" + ViewUtil.uniqueViewId(view))) {
				if (viewCreated() && mAdapter != null) {
					// In edit mode a tap only flips the row's selection and updates its checkbox
					// directly, without rebinding the list.
					if (mEditing) {
						SelectableTrade trade = mAdapter.getItem(position);
						trade.selected = !trade.selected;
						view.findViewById(R.id.savedtrade_listitem_checkview)
							.setBackgroundResource(trade.selected ? R.drawable.checkbox_checked : R.drawable.checkbox_empty);
						updateSelectAndDeleteButtonStates();
					} else {
						final Trade trade = mAdapter.getItem(position).trade;
						// An expired trade has no detail screen; tapping it does the same as its
						// update-estimate button.
						if (trade.getExpirationDate().before(new Date())) {
							
							view.findViewById(R.id.savedtrade_listitem_updateestimatetextview).performClick();
							
						} else {
							// for active trades, show trade detail screen
							final SavedTradeDetailFragment stdf = SavedTradeDetailFragment.newInstance(trade);
							// The nanoTime value gives each navigation a distinct tag.
							App.navigateToFragment(stdf, true, String.valueOf(System.nanoTime()));
						}
					}
				}
			}
		}
  	};

	private final AdapterView.OnItemLongClickListener mOnListItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(TAG, "mOnListItemLongClickListener.onItemLongClick");
			// A long press enters edit mode with the pressed row selected; setEditing clears all
			// selections first, so the row is marked selected again after it.
			if (viewCreated() && mAdapter != null) {
				final SelectableTrade trade = mAdapter.getItem(position);
				trade.selected = !trade.selected;
				setEditing(true);
				trade.selected = true;
				view.findViewById(R.id.savedtrade_listitem_checkview)
					.setBackgroundResource(trade.selected ? R.drawable.checkbox_checked : R.drawable.checkbox_empty);
				updateSelectAndDeleteButtonStates();
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Runs on every adapter change and once by hand in initAdapter, keeping the menu, empty view,
	 * footer buttons and section maps in step with the rows.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			if (viewCreated() && mAdapter != null) {
				ActionBarManager.instance().invalidateOptionsMenu();
				updateEmptyViewState();
				updateSelectAndDeleteButtonStates();
				mSectionSizeMap.clear();
				mSectionMap.clear();
				int count = 0;
				Date curDate = new Date();
				// Walks the rows, which are sorted so each section forms one run, recording the
				// first index of each label and closing a section's count when the next row starts
				// a label not yet seen. Example with active, active, expired: i=0 maps active to
				// 0; i=1 sees expired next, stores active=2 and resets count; i=2 maps expired to
				// 2 and, as the last row, stores expired=1.
				for (int i = 0; i < getAdapterTrades().size(); i++) {
					count++;
					SelectableTrade sm = getAdapterTrades().get(i);
					final Date date = sm.trade.getExpirationDate();
					String dStr = "";
					if (date.after(curDate)) {
						dStr = getString(R.string.active);
					} else {
						dStr = getString(R.string.expired);
					}
					// Only the first row of a label is recorded, so later rows of the same section
					// leave the header position unchanged.
					if (!mSectionMap.containsKey(dStr)) {
						mSectionMap.put(dStr, i);
					}
					// The last row has no successor, so its section's count is stored here.
					if (i == getAdapterTrades().size() - 1) {
						mSectionSizeMap.put(dStr, count);
						continue;
					}
					final SelectableTrade nextSm = getAdapterTrades().get(i + 1);
					final Date nextDate = nextSm.trade.getExpirationDate();
					String nDStr = "";
					if (nextDate.after(curDate)) {
						nDStr = getString(R.string.active);
					} else {
						nDStr = getString(R.string.expired);
					}
					if (!mSectionMap.containsKey(nDStr)) {
						mSectionSizeMap.put(dStr, count);
						count = 0;
					}
				}
			}
		}
	};

	/**
	 * Hides the footer after the exit slide, but only if it actually ended fully off screen; if
	 * edit mode was re-entered mid-slide the translation differs and the footer stays visible.
	 */
	private AnimatorListenerAdapter mEditFooterAnimListenerAdapter = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animation) {
			if (viewCreated() && mEditFooter.getTranslationY() == mEditFooter.getHeight()) {
				mEditFooter.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void getDataFromResources(Resources res) {
		mDeleteStr = res.getString(R.string.delete);
		mAnimDur = res.getInteger(android.R.integer.config_shortAnimTime);
		mAnimEnterInterpolator = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.decelerate_cubic);
		mAnimExitInterpolator = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.accelerate_cubic);
		mOffScreenTranslate = App.dpToPx(128);
	}

	@Override
	public void onRefreshTradesSuccess(String msgId) {
		// Refresh success and error are handled the same way: the list is reloaded, and blocking
		// progress stays up until the get-trades callback unless no request could be sent.
		if (msgId.equals(mRefreshTradesMsgId)) {
			mRefreshTradesMsgId = "";
			mGetTradesMsgId = RequestManager.instance().getTrades();
			if (mGetTradesMsgId == null) {
				setBlockingProgressVisible(false);
			}
		}
	}

	@Override
	public void onRefreshTradesError(String msgId, RequestManager.RequestError error) {
		if (msgId.equals(mRefreshTradesMsgId)) {
			mRefreshTradesMsgId = "";
			mGetTradesMsgId = RequestManager.instance().getTrades();
			if (mGetTradesMsgId == null) {
				setBlockingProgressVisible(false);
			}
		}
	}

	@Override
	public void onDeleteTradesSuccess(String msgId) {
		// After a delete, successful or not, the full list is fetched again, so the shown rows
		// reflect the server and not the local selection.
		if (msgId.equals(mDeleteTradesMsgId)) {
			mDeleteTradesMsgId = "";
			mGetTradesMsgId = RequestManager.instance().getTrades();
			if (mGetTradesMsgId == null) {
				setBlockingProgressVisible(false);
			}
		}
	}

	@Override
	public void onDeleteTradesError(String msgId, RequestManager.RequestError error) {
		if (msgId.equals(mDeleteTradesMsgId)) {
			mDeleteTradesMsgId = "";
			mGetTradesMsgId = RequestManager.instance().getTrades();
			if (mGetTradesMsgId == null) {
				setBlockingProgressVisible(false);
			}
		}
	}

	@Override
	public void onGetTradesSuccess(String msgId, ArrayList<Trade> trades) {
		if (msgId.equals(mGetTradesMsgId)) {
			mGetTradesMsgId = "";
			setBlockingProgressVisible(false);
			if (viewCreated()) {
				mEmptyMessagesTextView.setText(R.string.you_have_no_saved_trades);
				if (mRotatingRefreshSpinner != null) {
					// Reduces the endless spin to one turn and finishes it at the same pace; the
					// duration is the remaining fraction of an 875 ms turn, e.g. at 90 degrees (1
					// - 0.25) * 875 = 656 ms.
					mRotatingRefreshSpinner.setRotation(mRotatingRefreshSpinner.getRotation() % 360f);
					mRotatingRefreshSpinner.animate()
										   .rotation(360f)
										   .setDuration((long)((1f - mRotatingRefreshSpinner.getRotation() / 360f) * 875f))
										   .setInterpolator(new LinearInterpolator());
					mRotatingRefreshSpinner = null;
				}
				updateFromNewData(trades);
				// Leaves edit mode when no rows remain, which also slides the footer away.
				if (getAdapterTrades().size() == 0) {
					setEditing(false);
				}
			}
		}
	}

	@Override
	public void onGetTradesError(String msgId, RequestManager.RequestError error) {
		if (msgId.equals(mGetTradesMsgId)) {
			mGetTradesMsgId = "";
			setBlockingProgressVisible(false);
			if (viewCreated()) {
				// On failure the list is emptied and the empty view shows the failure message
				// instead of the no-trades text.
				mEmptyMessagesTextView.setText(R.string.failed_to_get_saved_trades);
				if (mRotatingRefreshSpinner != null) {
					mRotatingRefreshSpinner.setRotation(mRotatingRefreshSpinner.getRotation() % 360f);
					mRotatingRefreshSpinner.animate()
										   .rotation(360f)
										   .setDuration((long)((1f - mRotatingRefreshSpinner.getRotation() / 360f) * 875f))
										   .setInterpolator(new LinearInterpolator());
					mRotatingRefreshSpinner = null;
				}
				updateFromNewData(new ArrayList<Trade>());
				if (getAdapterTrades().size() == 0) {
					setEditing(false);
				}
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		Log.i(TAG, "onBackPressed");
		boolean handled = false;
		if (viewCreated()) {
			
			if (mEditing) {
				setEditing(false);
				handled = true;
			} else {
				handled = super.onBackPressed();
			}
		}
		return handled;
	}

	@Override
	public boolean onActionBarEvent(int eventId) {
		boolean handled = false;
		switch(eventId) {
			// Up navigation goes straight to the base back handling, leaving edit mode without the
			// separate exit step that onBackPressed takes.
			case android.R.id.home:
				handled = super.onBackPressed();
				break;
			case R.id.action_done:
				if (App.guardedAction("SavedTradesFragment.EDITORDONE")) {
					setEditing(false);
					handled = true;
				}
				break;
			case R.id.action_edit:
				// Done and Edit share one guard key, so a quick second tap on the swapped menu
				// item is guarded together with the first.
				if (App.guardedAction("SavedTradesFragment.EDITORDONE")) {
					setEditing(true);
					handled = true;
				}
				break;
			default:
				handled = super.onActionBarEvent(eventId);
				break;
		}
		return handled;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ActionBarManager abManager = ActionBarManager.instance();
		if (mEditing) {
			abManager.clearMenu(menu)
				     .addActionItemDone(menu, inflater);
		} else {
			abManager.clearMenu(menu);
			if (mAdapter != null && mAdapter.getCount() > 0) {
				abManager.addActionItemEdit(menu, inflater);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu would not be called.
		setHasOptionsMenu(true);
	}

	@Override
	public void createViewState1(Bundle savedInstanceState) {
		ActionBarManager.instance()
						.beginConfiguration()
						.withoutTabs()
						.withUpNavigation(R.string.trades)
						.withSolidBackground()
						.withPaddedView(mRootView)
						.commit();
  	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		// Every listener added here is removed in onDestroyView, keeping the pairing one to one
		// across view recreation.
		mEditFooterPaddingBottom = mEditFooter.getPaddingBottom();
		mSelectAllTextView.setOnClickListener(mSelectAllOnClickListener);
		mDeleteTextView.setOnClickListener(mDeleteOnClickListener);
		mListView.setOnItemClickListener(mOnListItemClickListener);
		mListView.setOnItemLongClickListener(mOnListItemLongClickListener);
		RequestManager.instance().addGetTradesListener(this);
		RequestManager.instance().addDeleteTradesListener(this);
		RequestManager.instance().addRefreshTradesListener(this);
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh fragment requests the trades; a recreated one rebuilds the adapter from the
		// snapshot and clears it so it is not reused later.
		if (justCreated()) {
			mGetTradesMsgId = RequestManager.instance().getTrades();
			if (mGetTradesMsgId != null) {
				setBlockingProgressVisible(true);
			}
		} else {
			if (mAfterDestroyTrades != null) {
				initAdapter(mAfterDestroyTrades);
				mAfterDestroyTrades = null;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Ensures the rows are in mAfterDestroyTrades before the base class saves the annotated
		// fields.
		populateAfterDestroyTradesIfNecessary();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		mRotatingRefreshSpinner = null;
		// Must run before freeAdapter: once the adapter is released getAdapterTrades returns an
		// empty list and the rows would be lost.
		populateAfterDestroyTradesIfNecessary();
		App.setIndefiniteProgressVisible(false);
		RequestManager.instance().removeGetTradesListener(this);
		RequestManager.instance().removeDeleteTradesListener(this);
		RequestManager.instance().removeRefreshTradesListener(this);
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		freeAdapter();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The fragment itself is going away, so the snapshot is no longer needed.
		mAfterDestroyTrades = null;
		freeAdapter();
		super.onDestroy();
	}

	/**
	 * Keeps an existing non-empty snapshot; otherwise takes the adapter's own list, using null
	 * instead of an empty list so onActivityCreated skips rebuilding.
	 */
	private void populateAfterDestroyTradesIfNecessary() {
		if (mAfterDestroyTrades == null || mAfterDestroyTrades.size() == 0) {
			mAfterDestroyTrades = getAdapterTrades();
			if (mAfterDestroyTrades.size() == 0) {
				mAfterDestroyTrades = null;
			}
		}
	}

	/**
	 * Replaces any previous adapter, unregistering its observer first. Registration does not fire
	 * onChanged, so it is called directly to build section maps and button states before the list
	 * first binds rows.
	 */
	private void initAdapter(ArrayList<SelectableTrade> trades) {
		freeAdapter();
		mAdapter = new TradesArrayAdapter(getActivity(), trades);
		mAdapter.registerDataSetObserver(mDataSetObserver);
		mDataSetObserver.onChanged();
		mAdapterSetTimeMs = System.currentTimeMillis();
		mListView.setAdapter(mAdapter);
		updateEmptyViewState();
	}

	private void freeAdapter() {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
			mAdapter = null;
		}
	}

	/**
	 * Labels the select-all button by whether every row is selected (also true for zero rows) and
	 * enables delete only with a selection, showing its count, e.g. three selected gives the
	 * delete text followed by " (3)".
	 */
	private void updateSelectAndDeleteButtonStates() {
		final int selectedCount = getSelectedCount();
		if (selectedCount == getAdapterCount()) {
			mSelectAllTextView.setText(R.string.deselect_all);
		} else {
			mSelectAllTextView.setText(R.string.select_all);
		}
		if (selectedCount > 0) {
			mDeleteTextView.setEnabled(true);
			mDeleteTextView.setText(new StringBuilder(String.valueOf(mDeleteStr))
										.append(" (")
										.append(getSelectedCount())
										.append(")")
										.toString());
		} else {
			mDeleteTextView.setEnabled(false);
			mDeleteTextView.setText(mDeleteStr);
		}
	}

	private int getAdapterCount() {
		return (mAdapter != null) ? mAdapter.getCount() : 0;
	}

	private ArrayList<SelectableTrade> getAdapterTrades() {
		// Returns the adapter's live list, so changing a returned row changes the adapter; with no
		// adapter a new empty list is returned and changes to it are lost.
		return (mAdapter != null && mAdapter.mTrades != null) ? mAdapter.mTrades : new ArrayList<SavedTradesFragment.SelectableTrade>();
	}

	private boolean justChangedEditState() {
		// True for mAnimDur ms after a toggle, the window in which getView animates rows into the
		// new mode.
		return (System.currentTimeMillis() - mLastEditChangeTimeMs < mAnimDur);
	}

	private int getSelectedCount() {
		int count = 0;
		for (SelectableTrade sm : getAdapterTrades()) {
			if (sm.selected) {
				++count;
			}
		}
		return count;
	}

	private ArrayList<SelectableTrade> getSelectedItems() {
		ArrayList<SelectableTrade> selectedItems = new ArrayList<SelectableTrade>();
		for (SelectableTrade sm : getAdapterTrades()) {
			if (sm.selected) {
				selectedItems.add(sm);
			}
		}
		return selectedItems;
	}

	/**
	 * Does nothing if the mode is unchanged or there is no adapter. Every selection is cleared on
	 * each switch, so no stale choice carries across modes.
	 */
	private void setEditing(boolean editing) {
		if (mEditing != editing && mAdapter != null) {
			// deselect everything
			for (SelectableTrade sm : getAdapterTrades()) {
				sm.selected = false;
			}
			mEditing = editing;
			if (editing) {
				// In edit mode the list selector is replaced so taps show the checkbox change
				// instead of the row highlight.
				mListView.setSelector(R.drawable.nothing);
				// Starts the footer one footer-height below its place, or 128 dp below if it is
				// unmeasured, then slides it up; the null listener keeps the hide-on-end listener
				// from a previous exit from firing.
				mEditFooter.setTranslationY((mEditFooter.getHeight() == 0) ? mOffScreenTranslate : mEditFooter.getHeight());
				mEditFooter.animate()
						   .setDuration(mAnimDur)
						   .setInterpolator(mAnimEnterInterpolator)
						   .translationY(0)
						   .setListener(null);
				mEditFooter.setVisibility(View.VISIBLE);
			} else {
				mListView.setSelector(R.drawable.trans_normal_transgrey_selected);
				mEditFooter.animate()
						   .setDuration(mAnimDur)
						   .setInterpolator(mAnimExitInterpolator)
						   .translationY(mEditFooter.getHeight())
						   .setListener(mEditFooterAnimListenerAdapter);
			}
			// Recorded before notifying the adapter so the rows rebound next fall inside the
			// animation window.
			mLastEditChangeTimeMs = System.currentTimeMillis();
			mAdapter.notifyDataSetChanged();
			ActionBarManager.instance().invalidateOptionsMenu();
			updateBottomPadding();
		}
	}

	private void updateBottomPadding() {
		if (viewCreated()) {
			// Waits for layout so footer height is known; in edit mode the list is padded by that
			// height so the last row isn't hidden behind the footer, otherwise by the window inset
			// only.
			App.runOnGlobalLayout(mEditFooter,
								  new App.LayoutReadyListener() {
				@Override
				public void onLayoutReady(View v) {
					if (viewCreated()) {
						mEditFooter.setPadding(mEditFooter.getPaddingLeft(),
											   mEditFooter.getPaddingTop(),
											   mEditFooter.getPaddingRight(),
											   mBottomPadding + mEditFooterPaddingBottom);
						if (mEditing) {
							mListView.setPadding(mListView.getPaddingLeft(),
												 mListView.getPaddingTop(),
												 mListView.getPaddingRight(),
												 mEditFooter.getHeight());						
						} else {
							mListView.setPadding(mListView.getPaddingLeft(),
									 			 mListView.getPaddingTop(),
									 			 mListView.getPaddingRight(),
									 			 mBottomPadding);
						}
					}
				}
			}, true);
		}
	}

	/**
	 * Sorting before installing the adapter is required: the section logic assumes each label
	 * forms one run.
	 */
	private void updateFromNewData(ArrayList<Trade> trades) {
		if (viewCreated()) {
			ArrayList<SelectableTrade> selectableTrades = new ArrayList<SelectableTrade>();
			for (Trade trade : trades) {
				selectableTrades.add(new SelectableTrade(trade));
			}
			Collections.sort(selectableTrades);
			initAdapter(selectableTrades);
		}
	}

	private void updateEmptyViewState() {
		if (viewCreated()) {
			if (getAdapterTrades().size() == 0) {
				mEmptyMessagesTextView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			} else {
				mEmptyMessagesTextView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Row model pairing a trade with its selection flag; Serializable so the row list can be kept
	 * in the saved instance state.
	 */
	private static class SelectableTrade implements Comparable<SelectableTrade>, Serializable {

		private static final long serialVersionUID = 3L;

		Trade trade;
		boolean selected;

		public SelectableTrade(Trade message) {
			trade = message;
		}

		@Override
		public int compareTo(SelectableTrade another) {
			// Orders by expiration date descending, latest first, so future (active) trades come
			// before past (expired) ones and each section is one run.
			return another.trade.getExpirationDate().compareTo(trade.getExpirationDate());
		}
	}
	
	/**
	 * Animatable property that shifts a row's checkbox and its content together: setting a left
	 * margin m on the checkbox sets the opposite view's right margin to -normMargin - m. With
	 * normMargin d, m = -d gives 0 and m = 0 gives -d.
	 */
	private static final class RowLeftMarginAnimProperty extends Property<View, Float> {

		WeakReference<View> oppositeViewRef;
		final int normMargin;

		public RowLeftMarginAnimProperty(View oppositeView, float normMargin) {
			super(Float.class, "RowLeftMarginAnimProperty");
			oppositeViewRef = new WeakReference<View>(oppositeView);
			this.normMargin = Math.round(normMargin);
		}
		
		@Override
		public void set(View v, Float val) {
			// Skips null input and views whose params are not margin params, and requests layout
			// only when a margin actually changes, so repeated frames with equal values cost
			// nothing.
			if (v != null && val != null) {
				int margin = Math.round(val);
				if (v != null) {
					View oppositeView = oppositeViewRef.get();
					if (oppositeView != null) {
						final ViewGroup.LayoutParams lp = (v != null) ? v.getLayoutParams() : null;
						if (lp != null) {
							final ViewGroup.LayoutParams oppLp = oppositeView.getLayoutParams();
							if (oppLp != null && lp instanceof ViewGroup.MarginLayoutParams && oppLp instanceof ViewGroup.MarginLayoutParams) {
								final ViewGroup.MarginLayoutParams marginLp = (ViewGroup.MarginLayoutParams)lp;
								final ViewGroup.MarginLayoutParams oppMarginLp = (ViewGroup.MarginLayoutParams)oppLp;
								final int oppMargin = -normMargin - margin;
								if (marginLp.leftMargin != margin || oppMarginLp.rightMargin != oppMargin) {
									marginLp.leftMargin = margin;
									oppMarginLp.rightMargin = oppMargin;
									v.requestLayout();
									oppositeView.requestLayout();
								}
							}
						}
					}
				}
			}
		}

		@Override
		public Float get(View object) {return 0f;}
	}

	/**
	 * Binds SelectableTrade rows; mTrades is the same list passed to the base adapter, so changes
	 * to it show after notifyDataSetChanged.
	 */
	private class TradesArrayAdapter extends ArrayAdapter<SelectableTrade> {

		private ArrayList<SelectableTrade> mTrades;

		public TradesArrayAdapter(Context context, ArrayList<SelectableTrade> trades) {
			super(context, R.layout.view_savedtrade_listitem, trades);
			mTrades = trades;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds or rebinds the row; if the view is gone and a recycled view is passed, that
			// view is returned unchanged.
			if (viewCreated() || convertView == null) {
				final SelectableTrade trade = mTrades.get(position);
				ViewGroup row = (ViewGroup) convertView;
				if (row == null) {
					final LayoutInflater inflater = getActivity().getLayoutInflater();
					row = (ViewGroup) inflater.inflate(R.layout.view_savedtrade_listitem, parent, false);
				}
				final View checkView = row.findViewById(R.id.savedtrade_listitem_checkview);
				final ImageView mainImageView = (ImageView) row.findViewById(R.id.savedtrade_listitem_main_imageview);
				final ViewGroup mainContentLayout = (ViewGroup) row.findViewById(R.id.savedtrade_listitem_main_contentlayout);
				final TextView titleTextView = (TextView) row.findViewById(R.id.savedtrade_listitem_titletextview);
				final TextView subTitleTextView = (TextView) row.findViewById(R.id.savedtrade_listitem_subtitletextview);
				final TextView updateEstimateTextView = (TextView) row.findViewById(R.id.savedtrade_listitem_updateestimatetextview);
				final ImageView updateEstimateImageView = (ImageView) row.findViewById(R.id.savedtrade_listitem_updateestimateimageview);
				final TextView creditLabelTextView = (TextView) row.findViewById(R.id.savedtrade_listitem_creditlabeltextview);
				final TextView cashLabelTextView = (TextView) row.findViewById(R.id.savedtrade_listitem_cashlabeltextview);
				final TextView creditValueTextView = (TextView) row.findViewById(R.id.savedtrade_listitem_creditvaluetextview);
				final TextView cashValueTextView = (TextView) row.findViewById(R.id.savedtrade_listitem_cashvaluetextview);
				final TextView headerTextView = (TextView) row.findViewById(R.id.savedtrade_listitem_headertextview);
				final View fadeView = row.findViewById(R.id.savedtrade_listitem_fadeview);
				final String imageURL = trade.trade.getImageURL();
				final Object mainImageViewTag = mainImageView.getTag();
				// The image URL is stored as the view's tag so a recycled row already showing the
				// same image skips a new load.
				if (mainImageViewTag == null || !((String)mainImageViewTag).equals(imageURL)) {
					mainImageView.setTag(imageURL);
					new ImageLoader("SavedTradesFragment." + UUID.randomUUID().toString(), mainImageView).start(imageURL);
				}
				titleTextView.setText(trade.trade.getTitle());
				subTitleTextView.setText(trade.trade.getPlatformAndOptionsString());
				if (trade.trade.getExpirationDate().after(new Date())) {
					updateEstimateTextView.setVisibility(View.GONE);
					updateEstimateImageView.setVisibility(View.GONE);
					creditLabelTextView.setVisibility(View.VISIBLE);
					cashLabelTextView.setVisibility(View.VISIBLE);
					creditValueTextView.setVisibility(View.VISIBLE);
					cashValueTextView.setVisibility(View.VISIBLE);
					final float proCredit = trade.trade.getProCreditAmount();
					final float proCash = trade.trade.getProCashAmount();
					final float credit = trade.trade.getCreditAmount();
					final float cash = trade.trade.getCashAmount();
					// Pro prices are shown only to pro users and only when they differ from the
					// standard amounts; otherwise the standard labels and values are used.
					if (App.getUser_2().getType() == User.Type.PRO && (proCredit != credit || proCash != cash)) {
						creditLabelTextView.setText(R.string.pro_trade_credit_value);
						cashLabelTextView.setText(R.string.pro_cash_value);
						creditValueTextView.setText(App.makeCurrencyFormattedString(proCredit));
						cashValueTextView.setText(App.makeCurrencyFormattedString(proCash));
					} else {
						creditLabelTextView.setText(R.string.trade_credit_value);
						cashLabelTextView.setText(R.string.cash_value);
						creditValueTextView.setText(App.makeCurrencyFormattedString(credit));
						cashValueTextView.setText(App.makeCurrencyFormattedString(cash));
					}
				} else {
					updateEstimateTextView.setVisibility(View.VISIBLE);
					updateEstimateImageView.setVisibility(View.VISIBLE);
					creditLabelTextView.setVisibility(View.GONE);
					cashLabelTextView.setVisibility(View.GONE);
					creditValueTextView.setVisibility(View.GONE);
					cashValueTextView.setVisibility(View.GONE);
					// Only expired rows get the update-estimate tag and listener, matching the
					// item click that forwards taps on expired rows to this button.
					updateEstimateTextView.setTag(trade.trade.getTradeQuoteId());
					updateEstimateTextView.setOnClickListener(mUpdateEstimateOnClickListener);
				}
				// Checkbox slide distance of 42 dp: the checkbox moves from -42 dp (hidden) to 0
				// when entering edit mode and back when leaving.
				final float tvTranslateX = -App.dpToPx(42);
				if (mEditing) {
					updateEstimateTextView.setClickable(false);
					// Within the toggle window the row animates into edit mode; a row bound later
					// snaps straight to the final layout.
					if (justChangedEditState()) {
						fadeView.setVisibility(View.VISIBLE);
						fadeView.animate().translationX(0).setDuration(mAnimDur).setInterpolator(mAnimEnterInterpolator);
						AnimUtil.playFloatAnim(checkView, new RowLeftMarginAnimProperty(mainContentLayout, -tvTranslateX), tvTranslateX, 0f, (long) mAnimDur, null, mAnimEnterInterpolator, true);
					} else {
						fadeView.setVisibility(View.VISIBLE);
						fadeView.setTranslationX(0f);
						new RowLeftMarginAnimProperty(mainContentLayout, -tvTranslateX).set(checkView, 0f);
					}
				} else {
					updateEstimateTextView.setClickable(true);
					if (justChangedEditState()) {
						// The fade view is pushed right by its width plus 10 px to put it fully
						// off the row.
						fadeView.animate().translationX(fadeView.getLayoutParams().width + 10).setDuration(mAnimDur).setInterpolator(mAnimExitInterpolator);
						AnimUtil.playFloatAnim(checkView, new RowLeftMarginAnimProperty(mainContentLayout, -tvTranslateX), 0f, tvTranslateX, (long) mAnimDur, null, mAnimExitInterpolator, true);
					} else {
						fadeView.setTranslationX(fadeView.getLayoutParams().width + 10);
						new RowLeftMarginAnimProperty(mainContentLayout, -tvTranslateX).set(checkView, tvTranslateX);
					}
					// Outside edit mode no row may stay selected.
					trade.selected = false;
				}
				checkView.setBackgroundResource(trade.selected ? R.drawable.checkbox_checked : R.drawable.checkbox_empty);
				final Date dateKey = trade.trade.getExpirationDate();
				String dateStrkey = "";
				if (dateKey.after(new Date())) {
					dateStrkey = getString(R.string.active);
				} else {
					dateStrkey = getString(R.string.expired);
				}
				final Integer sectionPos = mSectionMap.get(dateStrkey);
				// Shows the header only on the first row of its section, e.g. "Active (2)" on
				// position 0 with two active rows.
				if (sectionPos != null && sectionPos == position) {
					headerTextView.setText(dateStrkey + " (" + mSectionSizeMap.get(dateStrkey) + ")");
					headerTextView.setVisibility(View.VISIBLE);
				} else {
					headerTextView.setVisibility(View.GONE);
				}
				// Staggers the entry animation of freshly installed rows: delay is 300 ms times
				// position over min(count - 1, 5), e.g. position 3 of 10 rows waits 180 ms and
				// rows past the sixth wait longer. A single row would give 0/0, so the divisor is
				// replaced by a tiny number and its delay is 0.
				if (System.currentTimeMillis() - mAdapterSetTimeMs < 250) {
					float fpos = position;
					float lastPos = Math.min(getCount() - 1, 5);
					if (lastPos == 0) {
						lastPos = 0.000001f;
					}
					final float ratio = fpos / lastPos;
					AnimUtil.scaleAndFadeIn(row, 1.15f, 400L, (long) (300f * ratio), -3, true);
				}
				convertView = row;
			}
			return convertView;
		}
	}
}
