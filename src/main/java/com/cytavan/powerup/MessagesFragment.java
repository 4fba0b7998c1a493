/*
 * Shows the rich-push inbox as a list of messages, newest first, grouped under date headers, with
 * an edit mode for selecting and deleting several messages. Messages flow from
 * RichPushInbox.getMessages into SelectableMessage wrappers held by a freshly built
 * MessagesArrayAdapter. A DataSetObserver then rebuilds the date section maps that getView reads,
 * and refreshes the empty view, the action bar menu and the select and delete buttons. Edit mode
 * is switched by action bar items, the back key or a long press; it slides a footer in or out, and
 * rows bound soon after the switch animate. Inbox and window inset listeners are added in
 * onCreateView and removed in onDestroyView, and the insets drive the bottom padding of the footer
 * and the list.
 */
package com.cytavan.powerup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavan.powerup.analytics.AnalyticsEventMessagesList;
import com.cytavan.powerup.utils.AlertDialogUtil;
import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.SharedPrefUtil;
import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import com.cytavan.utilities.utils.LogUtil.Log;

/**
 * Implements both rich-push listener interfaces so it can register itself: inbox changes rebuild
 * the list, and message refresh results stop the refresh spinner.
 */
public class MessagesFragment extends BaseFragment implements RichPushManager.Listener,
		RichPushInbox.Listener {

	// Logging
	private static final String TAG = "MessagesFragment";

	// Map of the dates at which the message was received and the index in the
	// array where we can find the message
	private final HashMap<String, Integer> mSectionMap = new HashMap<String, Integer>();
	/**
	 * Holds the number of messages under each date string, shown in the header as "date (n)". For
	 * dates A, A, B the observer gives mSectionMap {A:0, B:2} and this map {A:2, B:1}.
	 */
	private final HashMap<String, Integer> mSectionSizeMap = new HashMap<String, Integer>();

	// Strings and animation constants
	private String mDeleteStr;
	/**
	 * Used both as the length of every edit-mode animation and as the window in which
	 * justChangedEditState reports a recent switch.
	 */
	private int mAnimDur;
	private Interpolator mAnimEnterInterpolator;
	private Interpolator mAnimExitInterpolator;
	/**
	 * Starting offset for the footer's slide-in when it has not been measured yet and its height
	 * is still 0.
	 */
	private int mOffScreenTranslate;
	/**
	 * Time of the last edit-mode switch; rows bound within mAnimDur of it animate instead of
	 * snapping.
	 */
	private long mLastEditChangeTimeMs;

	// View management
	private boolean mEditing;
	private View mRootView;
	private TextView mEmptyMessagesTextView;
	private TextView mSelectAllTextView;
	private TextView mDeleteTextView;
	private ListView mListView;
	private MessagesArrayAdapter mMessagesAdapter;
	private View mEditFooter;
	/**
	 * The layout's own bottom padding, kept so updateBottomPadding can add the inset to it without
	 * the padding growing on each call.
	 */
	private int mEditFooterPaddingBottom;

	// bottom padding, specifically the bottom window inset (i.e. the height of
	// the system window, normally the system window decor) this activity
	private int mBottomPadding;

	// the user has pressed the refresh button and we are waiting for an update
	// messages response
	private boolean mRefreshing;

	// ////////////////////////////////////////////////////////////////////////////
	// onSomething methods
	// ////////////////////////////////////////////////////////////////////////////

	@Override
	public void getDataFromResources(Resources res) {
		mDeleteStr = res.getString(R.string.delete);
		// 100 ms, short enough that scrolling shortly after a switch rarely catches a row still
		// inside the animation window.
		mAnimDur = 100;
		mAnimEnterInterpolator = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.decelerate_cubic);
		mAnimExitInterpolator = AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.accelerate_cubic);
		// 128 dp converted to pixels for the footer's fallback offset.
		mOffScreenTranslate = App.dpToPx(128);
	}

	@Override
	public void onUpdateInbox() {
		Log.i(TAG, "onUpdateInbox");
		// Builds a new adapter, so any selection made in edit mode is lost when the inbox changes.
		updateMessagesFromNewData();
	}

	@Override
	public void onUpdateMessages(boolean success) {
		Log.i(TAG, "onUpdateMessages");
		// A toast appears only for a failed refresh the user asked for; failures of updates the
		// user did not ask for stay silent.
		if (mRefreshing && (!success) && viewCreated()) {
			ToastUtil.showToast(R.string.failed_to_refresh_messages);
		}
		// Reset before stopping the spinner, so a later background result is not taken for a user
		// refresh.
		mRefreshing = false;
		stopSpinningRefresh();
	}

	@Override
	public void onUpdateUser(boolean success) {
		// nothing
	}

	@Override
	public boolean onBackPressed() {
		Log.i(TAG, "onBackPressed");
		// While editing, the back key only leaves edit mode and is reported handled; without a
		// view the event is left unhandled.
		if (viewCreated()) {
			if (mEditing) {
				setEditing(false);
				return true;
			} else {
				return super.onBackPressed();
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean onActionBarEvent(int eventId) {
		if (viewCreated()) {
			switch (eventId) {
			case R.id.action_done:
				// Done and Edit pass the same key to App.guardedAction; when it returns false the
				// event is reported unhandled.
				if (App.guardedAction("MessagesFragment.EDITORDONE")) {
					setEditing(false);
					return true;
				} else {
					return false;
				}
			case R.id.action_edit:
				if (App.guardedAction("MessagesFragment.EDITORDONE")) {
					setEditing(true);
					return true;
				} else {
					return false;
				}
			case R.id.action_refresh:
				// Set before the call so onUpdateMessages can tell that this result answers the
				// user's request.
				mRefreshing = true;
				startSpinningRefresh();
				try {
					RichPushManager.shared().refreshMessages();
				} catch (Exception e) {
					// If refreshMessages throws, the failure path runs at once, so the spinner
					// stops and the failure toast shows.
					onUpdateMessages(false);
				}
				return true;
			case R.id.action_settings:
				// Opens the push opt-in dialog on the shared preferences named "MainActivity" with
				// the key "ENABLE_PUSH".
				AlertDialogUtil.showPushOptInDialog(SharedPrefUtil.getSharedPrefs(getActivity(),
						"MainActivity"), "ENABLE_PUSH");
				return true;
			}
			return super.onActionBarEvent(eventId);
		} else {
			return false;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		ActionBarManager abManager = ActionBarManager.instance();
		// Editing shows only Done; otherwise Settings and Refresh, plus Edit only when there is at
		// least one message. The observer invalidates the menu so Edit tracks the message count.
		if (mEditing) {
			abManager.clearMenu(menu).addActionItemDone(menu, inflater);
		} else {
			abManager.clearMenu(menu).addActionItemSettings(menu, inflater).addActionItemRefresh(menu, inflater);
			if ((mMessagesAdapter != null) && (mMessagesAdapter.getCount() > 0)) {
				abManager.addActionItemEdit(menu, inflater);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called at all.
		setHasOptionsMenu(true);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// createViewState1
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public void createViewState1(Bundle savedInstanceState) {
		// withPaddedView takes mRootView, which onCreateView assigns.
		ActionBarManager.instance().beginConfiguration().withoutTabs().withUpNavigation(R.string.messages)
				.withSolidBackground().withPaddedView(mRootView).commit();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// onCreateView
	// ////////////////////////////////////////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);

		// tracking
		new AnalyticsEventMessagesList(App.getUser_2().getCardNumber(), App.getUser_2().getEmailAddress()).send();

		// inflate root view
		mRootView = inflater.inflate(R.layout.fragment_messages, container, false);

		// viewgroups
		mEmptyMessagesTextView = (TextView) mRootView.findViewById(R.id.cart_emptymessagestextview);

		// edit footer
		mEditFooter = mRootView.findViewById(R.id.messages_editfooter);
		// Captured once from the inflated layout, before updateBottomPadding starts changing this
		// padding.
		mEditFooterPaddingBottom = mEditFooter.getPaddingBottom();
		mSelectAllTextView = (TextView) mRootView.findViewById(R.id.messages_selectalltextview);
		mSelectAllTextView.setOnClickListener(mSelectAllOnClickListener);
		mDeleteTextView = (TextView) mRootView.findViewById(R.id.messages_deletetextview);
		mDeleteTextView.setOnClickListener(mDeleteOnClickListener);

		// listview
		mListView = (ListView) mRootView.findViewById(R.id.messages_listview);
		mListView.setOnItemClickListener(mOnListItemClickListener);
		mListView.setOnItemLongClickListener(mOnListItemLongClickListener);

		// bind messages and updates
		updateMessagesFromNewData();
		updateEmptyMessagesViewState();
		// get notified when the messages change, or are read from the server
		RichPushManager.shared().addListener(this);
		// Registered after the first build, so a callback never finds the list without an adapter.
		RichPushInbox.shared().addListener(this);

		// get notified when system insets change
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

		// return rootview
		return mRootView;
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		// Stops the spinner while the view still exists, because cancelSpinningRefresh does
		// nothing once viewCreated is false.
		cancelSpinningRefresh();
		// Removing these listeners stops callbacks from arriving after the views are gone.
		RichPushManager.shared().removeListener(this);
		RichPushInbox.shared().removeListener(this);
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

		// only if it exists
		if (mMessagesAdapter != null) {
			// data set observer
			mMessagesAdapter.unregisterDataSetObserver(mMessagesDataSetObserver);
		}
		super.onDestroyView();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// onClick / private methods
	// ////////////////////////////////////////////////////////////////////////////
	private void updateSelectAndDeleteButtonStates() {
		// select all text view
		int selectedMessageCount = getSelectedMessageCount();
		// The label flips to "deselect all" when every message is selected; with no messages the
		// counts are 0 and 0, so it also reads "deselect all".
		if (selectedMessageCount == mMessagesAdapter.getCount()) {
			mSelectAllTextView.setText(R.string.deselect_all);
		} else {
			mSelectAllTextView.setText(R.string.select_all);
		}
		// delete text view
		if (selectedMessageCount > 0) {
			mDeleteTextView.setEnabled(true);
			// For example, with three messages selected the label reads "Delete (3)".
			mDeleteTextView.setText(mDeleteStr + " (" + getSelectedMessageCount() + ")");
		} else {
			mDeleteTextView.setEnabled(false);
			mDeleteTextView.setText(mDeleteStr);
		}
	}

	private void startSpinningRefresh() {
		if (viewCreated()) {
			View refresh = getActivity().findViewById(R.id.action_refresh);
			if (refresh != null) {
				// Finds the refresh item's view in the activity and passes 875 to
				// AnimUtil.rotateForever, the same figure stopSpinningRefresh scales.
				AnimUtil.rotateForever(refresh, 875, null, true);
			}
		}
	}

	private void stopSpinningRefresh() {
		if (viewCreated()) {
			View refresh = getActivity().findViewById(R.id.action_refresh);
			if (refresh != null) {
				// Brings the angle into one turn so the rest of the spin to 360 gets a
				// proportional time. For example, 540 degrees becomes 180, and (1 - 180/360) * 875
				// gives 437 ms to finish the turn.
				refresh.setRotation(refresh.getRotation() % 360.0f);
				AnimUtil.rotateTo(refresh, refresh.getRotation(), 360, (long) ((1.0f - refresh.getRotation() / 360.0f) * 875), null, true);
			}
		}
	}

	private void cancelSpinningRefresh() {
		if (viewCreated()) {
			View refresh = getActivity().findViewById(R.id.action_refresh);
			if (refresh != null) {
				// Drops any spin at once without finishing the turn; used when the view is being
				// destroyed.
				AnimUtil.cancelAnimForView(refresh);
			}
		}
	}

	private boolean justChangedEditState() {
		// For example, a row bound 40 ms after a switch animates, while one bound 150 ms after it
		// snaps into its final state.
		return (System.currentTimeMillis() - mLastEditChangeTimeMs) < mAnimDur;
	}

	private int getSelectedMessageCount() {
		// Counts by scanning every wrapper; this is called on each selection change.
		int count = 0;
		for (SelectableMessage sm : mMessagesAdapter.mMessages) {
			if (sm.selected) {
				count++;
			}
		}
		return count;
	}

	private void setEditing(boolean editing) {
		// Does nothing when the state is unchanged or no adapter exists yet.
		if ((mEditing != editing) && (mMessagesAdapter != null)) {
			// deselect all messages
			for (SelectableMessage sm : mMessagesAdapter.mMessages) {
				// Selections are cleared on entering and on leaving edit mode, so each edit
				// session starts empty.
				sm.selected = false;
			}
			// update the list
			mEditing = editing;
			// animate the editing footer
			if (editing) {
				// Places the footer one footer-height below its resting place, or 128 dp below
				// when it is unmeasured, then slides it up to 0.
				mEditFooter.setTranslationY((mEditFooter.getHeight() == 0) ? mOffScreenTranslate : mEditFooter.getHeight());
				mEditFooter.animate().setDuration(mAnimDur).setInterpolator(mAnimEnterInterpolator).translationY(0.0f)
						.setListener(null);
				mEditFooter.setVisibility(View.VISIBLE);
			} else {
				// Slides the footer down by its own height; the listener hides it only if the
				// slide-out reaches that offset.
				mEditFooter.animate().setDuration(mAnimDur).setInterpolator(mAnimExitInterpolator)
						.translationY(mEditFooter.getHeight()).setListener(mEditFooterAnimListenerAdapter);
			}
			// update the actionbar and adapter display
			mLastEditChangeTimeMs = System.currentTimeMillis();
			// The timestamp is set first so the rows redrawn by this notify fall inside the
			// animation window and animate.
			mMessagesAdapter.notifyDataSetChanged();
			ActionBarManager.instance().invalidateOptionsMenu();
			// The list's bottom padding depends on whether the footer is showing, so it is
			// recomputed on every switch.
			updateBottomPadding();
		}
	}

	private void updateBottomPadding() {
		if (viewCreated()) {
			// Waits for the footer's next layout pass via App.runOnGlobalLayout before reading
			// heights, since the footer may not be measured yet.
			App.runOnGlobalLayout(mEditFooter, new App.LayoutReadyListener() {

				@Override
				public void onLayoutReady(View v) {
					if (viewCreated()) {
						// Footer bottom padding is the inset plus the layout's own value; for
						// example, an inset of 48 px and a padding of 16 px give 64 px.
						mEditFooter.setPadding(mEditFooter.getPaddingLeft(), mEditFooter.getPaddingTop(),
								mEditFooter.getPaddingRight(), mBottomPadding + mEditFooterPaddingBottom);
						if (mEditing) {
							// While editing, the list is padded by the footer height so the last
							// rows can scroll clear of the footer; otherwise only by the inset.
							mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(),
									mListView.getPaddingRight(), mEditFooter.getHeight());
						} else {
							mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(),
									mListView.getPaddingRight(), mBottomPadding);
						}
					}
				}

			}, true);
		}
	}

	private void updateMessagesFromNewData() {
		if (viewCreated()) {
			ArrayList<SelectableMessage> selectableMessages = new ArrayList<SelectableMessage>();
			List<RichPushMessage> richPushMessages = getRichPushMessages();
			if (richPushMessages != null) {
				for (RichPushMessage rpm : richPushMessages) {
					try {
						// A message that fails to wrap is skipped without a trace, so the list can
						// hold fewer rows than the inbox.
						selectableMessages.add(new SelectableMessage(new Message(rpm)));
					} catch (Exception e) {
					}
				}
				// Newest first, via SelectableMessage.compareTo; this puts messages with the same
				// date string next to each other, which the section counting needs.
				Collections.sort(selectableMessages);
			}
			mMessagesAdapter = new MessagesArrayAdapter(getActivity(), selectableMessages);
			// Registering an observer does not fire it, so onChanged is called by hand to build
			// the section maps before setAdapter triggers getView.
			mMessagesAdapter.registerDataSetObserver(mMessagesDataSetObserver);
			mMessagesDataSetObserver.onChanged();
			mListView.setAdapter(mMessagesAdapter);
		}
	}

	/**
	 * Returns null both for an empty inbox and when reading it throws, and the caller treats both
	 * as an empty list.
	 */
	private List<RichPushMessage> getRichPushMessages() {
		try {
			List<RichPushMessage> messages = RichPushInbox.shared().getMessages();
			if ((messages == null) || (messages.size() == 0)) {
				return null;
			} else {
				return messages;
			}
		} catch (Exception e) {
			return null;
		}
	}

	private void updateEmptyMessagesViewState() {
		if (viewCreated()) {
			// Shows the empty-inbox text in place of the list when the adapter holds no messages.
			if (mMessagesAdapter.mMessages.size() == 0) {
				mEmptyMessagesTextView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			} else {
				mEmptyMessagesTextView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// private classes
	// ////////////////////////////////////////////////////////////////////////////
	private static class SelectableMessage implements Comparable<SelectableMessage> {
		/**
		 * Starts unselected, because a boolean field defaults to false.
		 */
		public SelectableMessage(Message message) {
			this.message = message;
		}

		boolean selected;
		Message message;

		@Override
		public int compareTo(SelectableMessage another) {
			// Compares in reverse so later dates sort first; a message received today sorts ahead
			// of one received yesterday.
			return another.message.getReceivedDate().compareTo(message.getReceivedDate());
		}

	}

	/**
	 * ArrayAdapter keeps the very list passed in, so mMessages and the adapter's data are one
	 * list, and remove changes both.
	 */
	private class MessagesArrayAdapter extends ArrayAdapter<SelectableMessage> {
		private final Context mContext;
		private ArrayList<SelectableMessage> mMessages;

		public MessagesArrayAdapter(Context context, ArrayList<SelectableMessage> messages) {
			super(context, R.layout.view_message_listitem, messages);
			mContext = context;
			mMessages = messages;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Binds a row when the view exists or no recycled row is given; otherwise the recycled
			// row is returned as it is.
			if (viewCreated() || (convertView == null)) {
				SelectableMessage message = mMessages.get(position);
				ViewGroup row = (ViewGroup) convertView;
				if (row == null) {
					LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
					row = (ViewGroup) inflater.inflate(R.layout.view_message_listitem, parent, false);
				}
				TextView tv = (TextView) row.findViewById(R.id.view_message_listitem_titletextview);
				tv.setText(message.message.getTitle());
				// The row's SelectableMessage is kept in the tag, so mEditItemOnClickListener can
				// toggle it without the row's position.
				tv.setTag(message);

				// bold and font
				if (message.message.isRead()) {
					((TextViewCustomFont) tv).setCustomFont("Solido-Book");
				} else {
					((TextViewCustomFont) tv).setCustomFont("Solido-Bold");
				}
				// setup clickability
				int tvTranslateX = -((ViewGroup.MarginLayoutParams) tv.getLayoutParams()).leftMargin;
				// In edit mode the title is shifted by minus its left margin and the fade view is
				// shown; outside edit mode both return to their rest state.
				if (mEditing) {
					tv.setClickable(true);
					tv.setOnClickListener(mEditItemOnClickListener);
					// Only rows bound just after a switch animate; rows scrolled in later are set
					// directly so they do not replay the animation.
					if (justChangedEditState()) {
						// animate to be clickable
						row.findViewById(R.id.view_message_listitem_fadeview).animate().setDuration(mAnimDur)
								.setInterpolator(mAnimEnterInterpolator).alpha(1.0f);
						tv.animate().setDuration(mAnimDur).setInterpolator(mAnimEnterInterpolator)
								.translationX(tvTranslateX);
					} else {
						// set clickable
						row.findViewById(R.id.view_message_listitem_fadeview).setAlpha(1.0f);
						tv.setTranslationX(tvTranslateX);
					}
				} else {
					tv.setClickable(false);
					if (justChangedEditState()) {
						// animate to be not clickable
						row.findViewById(R.id.view_message_listitem_fadeview).animate().setDuration(mAnimDur)
								.setInterpolator(mAnimExitInterpolator).alpha(0.0f);
						tv.animate().setDuration(mAnimDur).setInterpolator(mAnimExitInterpolator).translationX(0.0f);
					} else {
						// set not clickable
						row.findViewById(R.id.view_message_listitem_fadeview).setAlpha(0.0f);
						tv.setTranslationX(0.0f);
					}
					// Leaving edit mode also clears the selection of each row as it binds.
					message.selected = false;
				}
				tv.setCompoundDrawablesWithIntrinsicBounds(
						message.selected ? R.drawable.checkbox_checked : R.drawable.checkbox_empty, 0, 0, 0);
				// show a date section header on the first message of each date
				String dateStrkey = message.message.getReceivedDateFormattedString();
				// A header goes only on the row whose position is the first index stored for its
				// date string.
				Integer sectionPos = mSectionMap.get(dateStrkey);
				if (sectionPos != null && sectionPos == position) {
					// The row has two children until a header is put at index 0; recycled rows may
					// already have three, and then the existing header is reused.
					if (row.getChildCount() == 2) {
						LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
						TextView section = (TextView) inflater.inflate(R.layout.view_messages_listsection, row, false);
						row.addView(section, 0);
					}

					// update
					((TextView) row.getChildAt(0)).setText(dateStrkey + " (" + mSectionSizeMap.get(dateStrkey) + ")");
					row.getChildAt(0).setVisibility(View.VISIBLE);
				} else {
					// no header for message
					if (row.getChildCount() == 3) {
						// A recycled row that carries a header hides it, so the header does not
						// show on a row that is not first for its date.
						row.getChildAt(0).setVisibility(View.GONE);
					}
				}
				return row;
			} else {
				return convertView;
			}
		}

	}

	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {

		@Override
		public void onWindowInsetsAvailable(Rect insets) {
			// The bottom inset is kept for padding footer and list and is applied at once.
			mBottomPadding = insets.bottom;
			updateBottomPadding();
		}

	};

	private final View.OnClickListener mEditItemOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "mEditItemOnClickListener.onClick");
			// The key holds the view's id, so quick taps on different rows are guarded apart.
			if (App.guardedAction("MessagesFragment.mEditItemOnClickListener:" + ViewUtil.uniqueViewId(v))) {
				if (viewCreated()) {
					if ((mMessagesAdapter != null) && (mMessagesAdapter.mMessages != null)) {
						SelectableMessage message = (SelectableMessage) v.getTag();
						// Only this row's checkbox is redrawn, instead of the whole list, so other
						// rows do not rebind.
						message.selected = !message.selected;
						((TextView) v).setCompoundDrawablesWithIntrinsicBounds(
								message.selected ? R.drawable.checkbox_checked : R.drawable.checkbox_empty, 0, 0, 0);
						updateSelectAndDeleteButtonStates();
					}
				}
			}
		}
	};

	private final View.OnClickListener mSelectAllOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "mSelectAllOnClickListener.onClick");
			if (App.guardedAction("MessagesFragment.mSelectAllOnClickListener")) {
				if (viewCreated()) {
					if ((mMessagesAdapter != null) && (mMessagesAdapter.mMessages != null)) {
						// if all are seleceted, deselect all
						if (getSelectedMessageCount() == mMessagesAdapter.getCount()) {
							for (SelectableMessage sm : mMessagesAdapter.mMessages) {
								sm.selected = false;
							}
						} else {
							// select all
							for (SelectableMessage sm : mMessagesAdapter.mMessages) {
								sm.selected = true;
							}
						}
						updateSelectAndDeleteButtonStates();
						mMessagesAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	private final View.OnClickListener mDeleteOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "mDeleteOnClickListener.onClick");
			if (App.guardedAction("MessagesFragment.mDeleteOnClickListener")) {
				if (viewCreated()) {
					if ((mMessagesAdapter != null) && (mMessagesAdapter.mMessages != null)) {
						// compile set of message ids to be deleted
						HashSet<String> messagesToDelete = new HashSet<String>();
						// Walks backwards because each remove shifts the later entries down one
						// place.
						for (int i = mMessagesAdapter.mMessages.size() - 1; i >= 0; i--) {
							SelectableMessage sm = mMessagesAdapter.mMessages.get(i);
							if (sm.selected) {
								String msgId = sm.message.getMessageId();
								// Only non-empty ids go to the inbox, but the selected message
								// leaves the local list either way.
								if (msgId != null && msgId.length() != 0) {
									messagesToDelete.add(sm.message.getMessageId());
								}
								// Each remove notifies the adapter, so the observer rebuilds
								// sections and the empty view after every single removal.
								mMessagesAdapter.remove(sm);
							}
						}
						if (messagesToDelete.size() != 0) {
							try {
								// A failure here is swallowed; the messages are already gone from
								// the local list until the next rebuild.
								RichPushInbox.shared().deleteMessages(messagesToDelete);
							} catch (Exception e) {
							}
						}
						updateSelectAndDeleteButtonStates();
						// exit edit mode
						if (mMessagesAdapter.mMessages.size() == 0) {
							setEditing(false);
						}
					}
				}
			}
		}
	};

	private final AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(TAG, "mOnListItemClickListener.onItemClick");
			if (App.guardedAction("MessagesFragment.mOnListItemClickListener:" + ViewUtil.uniqueViewId(view))) {
				if (viewCreated()) {
					if ((mMessagesAdapter != null) && (mMessagesAdapter.mMessages != null)) {
						// Marking the message read and notifying makes its title switch to the
						// book font before the detail page opens.
						mMessagesAdapter.mMessages.get(position).message.setRead(true);
						mMessagesAdapter.notifyDataSetChanged();
						MessageDetailFragment mdf = MessageDetailFragment.newInstance(mMessagesAdapter.mMessages
								.get(position).message.getMessageId());
						App.navigateToFragment(mdf, true);
					}
				}
			}
		}
	};

	private final AdapterView.OnItemLongClickListener mOnListItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Log.i(TAG, "mOnListItemLongClickListener.onItemLongClick");
			// Enters edit mode, which clears every selection when it was off, then selects the
			// pressed row.
			setEditing(true);
			mMessagesAdapter.mMessages.get(position).selected = true;
			((TextView) view.findViewById(R.id.view_message_listitem_titletextview)).setCompoundDrawablesWithIntrinsicBounds(
					mMessagesAdapter.mMessages.get(position).selected ? R.drawable.checkbox_checked : R.drawable.checkbox_empty,
					0, 0, 0);
			updateSelectAndDeleteButtonStates();
			// Returns true to consume the press, so no item click follows the long press.
			return true;
		}
	};

	// ////////////////////////////////////////////////////////////////////////////
	// methods that monitor changes in the dataset and adapter
	// ////////////////////////////////////////////////////////////////////////////
	private DataSetObserver mMessagesDataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			// Runs on every data change: it refreshes the menu, empty state and buttons, then
			// rebuilds both section maps from scratch.
			ActionBarManager.instance().invalidateOptionsMenu();
			updateEmptyMessagesViewState();
			updateSelectAndDeleteButtonStates();
			mSectionSizeMap.clear();
			mSectionMap.clear();
			int count = 0;
			// count holds the size of the current date run; it is stored and reset to 0 when the
			// next message starts a date not yet seen, or at the last message.
			for (int i = 0; i < mMessagesAdapter.mMessages.size(); i++) {
				count++;
				SelectableMessage sm = mMessagesAdapter.mMessages.get(i);
				String dateStr = sm.message.getReceivedDateFormattedString();
				if (!mSectionMap.containsKey(dateStr)) {
					mSectionMap.put(dateStr, i);
				}
				if (i == mMessagesAdapter.mMessages.size() - 1) {
					mSectionSizeMap.put(dateStr, count);
				} else {
					// detect a new date and act accordingly
					SelectableMessage nextSm = mMessagesAdapter.mMessages.get(i + 1);
					String nextDateStr = nextSm.message.getReceivedDateFormattedString();
					// Counting assumes messages with the same date string are next to each other;
					// a date string seen before would not start a new run.
					if (!mSectionMap.containsKey(nextDateStr)) {
						mSectionSizeMap.put(dateStr, count);
						count = 0;
					}
				}
			}
		}
	};

	private AnimatorListenerAdapter mEditFooterAnimListenerAdapter = new AnimatorListenerAdapter() {

		@Override
		public void onAnimationEnd(Animator animation) {
			if (viewCreated()) {
				// Hides the footer only when a slide-out has reached its full offset, not when an
				// entering slide cut it short.
				if (mEditFooter.getTranslationY() == mEditFooter.getHeight()) {
					mEditFooter.setVisibility(View.GONE);
				}
			}
		}

	};

}
