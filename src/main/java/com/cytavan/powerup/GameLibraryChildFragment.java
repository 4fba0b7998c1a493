/*
 * Shows one game library list as a paged list fragment and lets the user move a row's item to
 * another list or delete it. Pages come from RequestManager.getGameLibrary, and each response is
 * accepted only when its message id matches the one stored when the request was sent. Selecting
 * the fragment loads page one, but only while mRequestingInitialItems is raised around
 * dispatchRequestInitialItems. A move or delete shows a blocking progress, then a toast 750 ms
 * later, then a reload from offset zero that replaces the rows. A move also marks the destination
 * sibling fragment so it reloads on its next selection.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

public abstract class GameLibraryChildFragment extends RequestedDataListFragment
implements RequestManager.GetGameLibraryListener, RequestManager.ModifyGameLibraryListener {
	
	/**
	 * Uses the runtime subclass name, so log lines and guardedAction keys differ for each concrete
	 * list fragment.
	 */
	private String TAG() {return getClass().getSimpleName();}
	
	/**
	 * Move entries use list indices 0 to ALL_LISTS.length-1 as menu ids, so -1 cannot clash with
	 * them.
	 */
	private static final int MENU_DELETE_ID = -1;

	@FromXML(root = true, value= R.layout.fragment_gamelibrary_child)
	private View mRootView;
	@FromXML(R.id.gamelibrary_child_listview)
	private ListView mListView;
	
	/**
	 * An empty string means no request is pending; callbacks compare incoming ids against these
	 * fields and ignore any mismatch.
	 */
	private String mModifyLibraryMsgId = "";
	private String mGetGameLibraryMsgId = "";
	/**
	 * Records whether the pending modify request is a delete or a move, which picks the toast text
	 * in both modify callbacks.
	 */
	private boolean mDeletingItem;
	/**
	 * Gate read by requestInitialItems; it is raised only for the duration of this class's own
	 * dispatchRequestInitialItems calls.
	 */
	private boolean mRequestingInitialItems;
	@SaveInstanceState
	private boolean mInitialItemsRequested;
	@SaveInstanceState
	private boolean mResetListRequested;
	/**
	 * True while a reload after a modify request is in flight, so its response replaces the rows
	 * instead of appending to them.
	 */
	private boolean mRefreshingList;
	
	/**
	 * Stored as the tag of each row's menu view, carrying the ids that the popup's move or delete
	 * request needs.
	 */
	private static class GameLibModTag {
		
		final String updateId;
		final String productId;
		
		public GameLibModTag(String updateId, String productId) {
			
			this.updateId = updateId;
			this.productId = productId;
		}
	}

	/**
	 * Called on a sibling fragment by resetList(list); the next onSelected then clears the adapter
	 * and loads again from scratch.
	 */
	public void resetList() {

		mInitialItemsRequested = false;
		mResetListRequested = true;
	}

	@Override
	public void getDataFromResources(Resources res) {
		
	}
	
	@Override
	public void onModifyGameLibrarySuccess(String msgId) {
		
		// Drops responses to requests that this fragment did not send, or to earlier ones.
		if (!msgId.equals(mModifyLibraryMsgId)) return;
		
		mModifyLibraryMsgId = "";
		
		// With the view gone, only the blocking progress is hidden and no reload is started.
		if (!viewCreated()) {
			setBlockingProgressVisible(false);
			return;
		}
		
		if (mDeletingItem) {
			// The toast is posted 750 ms later and checks viewCreated again, because the view may
			// be destroyed during the delay.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				
				@Override
				public void run() {

					if (viewCreated()) ToastUtil.showToast(R.string.item_deleted);
				}
			}, 750);
		}
		else {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				
				@Override
				public void run() {

					if (viewCreated()) ToastUtil.showToast(R.string.item_moved);
				}
			}, 750);
		}
		
		// Reloads from offset zero through the gate; the returned flag marks the reload so its
		// response clears the adapter, and if nothing was sent, no response will come to end the
		// progress, so it is hidden here.
		mRequestingInitialItems = true;
		mRefreshingList = dispatchRequestInitialItems();
		if (!mRefreshingList) setBlockingProgressVisible(false);
		mRequestingInitialItems = false;
	}

	@Override
	public void onModifyGameLibraryError(String msgId, RequestManager.RequestError error) {
		
		if (!msgId.equals(mModifyLibraryMsgId)) return;
		
		mModifyLibraryMsgId = "";
		
		if (!viewCreated()) {
			setBlockingProgressVisible(false);
			return;
		}
		
		if (mDeletingItem) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					if (viewCreated()) ToastUtil.showToast(R.string.failed_to_delete_item);
				}
			}, 750);
		}
		else {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					if (viewCreated()) ToastUtil.showToast(R.string.failed_to_move_item);
				}
			}, 750);
		}
		
		// A failed modify also reloads, so the rows match whatever the server now holds.
		mRequestingInitialItems = true;
		mRefreshingList = dispatchRequestInitialItems();
		if (!mRefreshingList) setBlockingProgressVisible(false);
		mRequestingInitialItems = false;
	}
	
	@Override
	public void onGetGameLibrarySuccess(String msgId,
			ArrayList<GameLibraryItem> item, int totalResults) {

		if (!msgId.equals(mGetGameLibraryMsgId)) return;
		
		mGetGameLibraryMsgId = "";
		
		// The flag is read and cleared before the view check, so it cannot carry over to a later
		// page response.
		boolean refreshing = mRefreshingList;
		mRefreshingList = false;
		
		if (!viewCreated()) {
			 setBlockingProgressVisible(false);
			 return;
		 }
		
		// Only a reload clears the old rows; ordinary page responses are appended by the base
		// class.
		if (refreshing) clearAdapter();
		
		notifySuperRequestSucceeded(item, totalResults);
		
		// The options menu is rebuilt so the alert item reflects the current sAlertCount.
		ActionBarManager.instance().invalidateOptionsMenu();
	}

	@Override
	public void onGetGameLibraryError(String msgId, RequestManager.RequestError error) {

		if (!msgId.equals(mGetGameLibraryMsgId)) return;
		
		mGetGameLibraryMsgId = "";
		
		boolean refreshing = mRefreshingList;
		mRefreshingList = false;
		
		if (!viewCreated()) {
			 setBlockingProgressVisible(false);
			 return;
		 }
		
		if (refreshing) clearAdapter();
		
		handleRequestError(error);
		notifySuperRequestFailed(error);
		
		ActionBarManager.instance().invalidateOptionsMenu();
	}
	
	@Override
	protected boolean requestMoreItems(int itemsPerRequest) {

		// The offset is the number of items already loaded; for example, with 20 items loaded and
		// 20 per request, it asks for items 20 to 39. A null id means nothing was sent, and the
		// field goes back to the empty "none pending" value.
		if ((mGetGameLibraryMsgId = RequestManager.instance().getGameLibrary(getCurrentItemCount(), itemsPerRequest, getGameLibraryList())) != null)
			return true;
		else {
			mGetGameLibraryMsgId = "";
			return false;
		}
	}

	@Override
	protected boolean requestInitialItems(int itemsPerRequest) {
		
		// Returns false without sending anything unless the gate is raised, so only the gated
		// calls in this class load page one.
		boolean result = false;
		
		if (mRequestingInitialItems) {
			if ((mGetGameLibraryMsgId = RequestManager.instance().getGameLibrary(0, itemsPerRequest, getGameLibraryList())) != null)
				result = true;
			else
				mGetGameLibraryMsgId = "";
		}
		
		return result;
	}

	@Override
	protected void setupListItemView(int pos, View row, ViewGroup parent, Object item) {

		final GameLibraryItem libItem = (GameLibraryItem)item;
		
		ImageView mainImageView = (ImageView)row.findViewById(R.id.gamelibrary_listitem_mainimageview);
		TextView titleTextView = (TextView)row.findViewById(R.id.gamelibrary_listitem_titletextview);
		TextView subTitleTextView = (TextView)row.findViewById(R.id.gamelibrary_listitem_subtitletextview);
		TextView releaseDateTextView = (TextView)row.findViewById(R.id.gamelibrary_listitem_releasedatetextview);
		
		View menuView = row.findViewById(R.id.gamelibrary_listitem_menulayout);
		// Rows are recycled, so the tag is replaced on every bind to match the item now shown.
		menuView.setTag(new GameLibModTag(libItem.getGameLibraryUpdateId(), libItem.getProductId()));
		menuView.setOnClickListener(mModifyItemOnClickListener);
		
		String imageURL = libItem.getBoxArtURL();
		String name = libItem.getName();
		String platformStr = libItem.getPlatformString();
		String releaseDateFormatted = "";
		// The release date line stays empty when the formatted date is blank.
		if (libItem.getReleaseDateFormatted().trim().length() > 0)
			releaseDateFormatted = getString(R.string.release_date) + ": " + libItem.getReleaseDateFormatted();
		
		// The image view's tag holds the URL of the last load started, so a recycled row already
		// showing the same URL is not reloaded; each load gets a unique loader name.
		Object mainImageViewTag = mainImageView.getTag();
		
		if ((mainImageViewTag == null) || !((String)mainImageViewTag).equals(imageURL)) {
			
			mainImageView.setTag(imageURL);
			
			(new ImageLoader(TAG()+"."+UUID.randomUUID().toString(), mainImageView)).start(imageURL);
		}
		
		// A null or empty name falls back to the unknown-product string.
		if ((name == null) || (name.length() == 0))
			titleTextView.setText(R.string.unknown_product);
		else
			titleTextView.setText(name);
		subTitleTextView.setText(platformStr);
		releaseDateTextView.setText(releaseDateFormatted);
	}
	
	@Override
	public void onSelected() {
		
		// Loads only on the first selection after the view is created or after resetList; the
		// result of the dispatch is not checked here.
		if (viewCreated() && !mInitialItemsRequested) {
			
			mInitialItemsRequested = true;
			if (mResetListRequested) clearAdapter();
			mRequestingInitialItems = true;
			dispatchRequestInitialItems();
			mRequestingInitialItems = false;
			ActionBarManager.instance().invalidateOptionsMenu();
		}
	}
	
	@Override
	public boolean onBackPressed() {

		// Only the selected child handles back presses, and only while its view exists.
		if (selected()) {
			Log.i(TAG(), "onBackPressed");
			if (viewCreated()) return super.onBackPressed();
			else return false;
		}
		else
			return false;
	}
	
	@Override
	public boolean onActionBarEvent(int eventId) {

		if (selected()) {
		
			switch (eventId) {
				case R.id.action_add:
					// guardedAction is keyed per action name, and a refused guard reports the
					// event as unhandled.
					if (App.guardedAction(TAG()+".ADD")) {
						ActionBarManager.instance().dispatchSearchEvent();
						// The toast is centred and offset vertically by minus one eighth of the
						// content height; for example, 800 px of content gives an offset of -100.
						ToastUtil.showToast(R.string.search_for_items_to_add_to_your_game_library, Toast.LENGTH_SHORT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -App.getActivityContentHeight()/8);
						return true;
					}
					else
						return false;
				
				case R.id.action_alert:
					if (App.guardedAction(TAG()+".ALERT")) {
						// System.nanoTime gives a distinct tag for each navigation.
						App.navigateToFragment(new GameLibraryAlertFragment(), true, String.valueOf(System.nanoTime()));
						return true;
					}
					else
						return false;
	
				default: return super.onActionBarEvent(eventId);
			}
		}
		else
			return false;
	}
			
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		ActionBarManager abManager = ActionBarManager.instance();
		
		if (!selected()) {
	        abManager.clearMenu(menu);
	        // The alert item is added only when sAlertCount is positive; the add item is always
	        // added.
	        if (GameLibraryFragment.sAlertCount > 0)
	        	abManager.addActionItemAlert(menu, inflater, GameLibraryFragment.sAlertCount);
	        abManager.addActionItemAdd(menu, inflater);
		}
		else {
			abManager.clearMenu(menu);
			if (GameLibraryFragment.sAlertCount > 0)
				abManager.addActionItemAlert(menu, inflater, GameLibraryFragment.sAlertCount);
			abManager.addActionItemAdd(menu, inflater);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Without this call, the framework does not call onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void createViewState1(Bundle savedInstanceState) {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.i(TAG(), "onCreateView");
		
		// mRootView and mListView are not assigned anywhere in this class, so the base call runs
		// before either is used.
		super.onCreateView(inflater, container, savedInstanceState);

		super.setRowEnterAnimationType(2);
		mListView.setOnItemClickListener(mOnItemClickListener);
		registerListView(mListView);
		registerStrings(getString(R.string.failed_to_get_game_library_list), getString(R.string.you_have_no_items_in_this_game_library_list));
		registerListItemLayoutResId(R.layout.view_gamelibrary_listitem);
		
		// The listeners are added here and removed in onDestroyView, which limits callbacks to the
		// life of the view; the callbacks still check viewCreated.
		RequestManager.instance().addGetGameLibraryListener(this);
		RequestManager.instance().addModifyGameLibraryListener(this);
		
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		
		return mRootView;
	}

	@Override
	public void onDestroyView() {
		
		Log.i(TAG(), "onDestroyView");

		RequestManager.instance().removeGetGameLibraryListener(this);
		RequestManager.instance().removeModifyGameLibraryListener(this);
		
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		
		super.onDestroyView();
	}
	
	private void addItemToLibrary(String updateId, String productId, GameLibraryItem.List list) {
		
		if (viewCreated()) {
			
			// The true flag adds the item to the target list; once the request is sent, the
			// sibling fragment showing that list is marked for reset.
			if ((mModifyLibraryMsgId = RequestManager.instance().modifyGameLibrary(updateId, productId, list, true)) != null) {
				setBlockingProgressVisible(true);
				resetList(list);
			}
			else
				mModifyLibraryMsgId = "";
			
			// Cleared whether or not the request was sent, so the callbacks treat the outcome as a
			// move.
			mDeletingItem = false;
		}
	}
	
	private void deleteItem(String updateId, String productId) {
		
		if (viewCreated()) {
			
			// The false flag removes the item from this fragment's own list.
			if ((mModifyLibraryMsgId = RequestManager.instance().modifyGameLibrary(updateId, productId, getGameLibraryList(), false)) != null) {
				mDeletingItem = true;
				setBlockingProgressVisible(true);
			}
			else {
				mDeletingItem = false;
				mModifyLibraryMsgId = "";
			}
		}
	}

	public abstract GameLibraryItem.List getGameLibraryList();
	
	/**
	 * Searches the fragment manager for the first child fragment whose list equals the target and
	 * resets only that one; a null manager or empty list does nothing.
	 */
	private void resetList(GameLibraryItem.List list) {
		
		if (viewCreated()) {
		
			FragmentManager fm = getFragmentManager();
	
			if (fm == null) return;
	
			List<Fragment> fragments = fm.getFragments();
	
			if ((fragments == null) || (fragments.size() == 0)) return;
	
			for (Fragment fragment : fragments) {
	
				if ((fragment != null) && (fragment instanceof GameLibraryChildFragment)) {
					GameLibraryChildFragment glChildFragment = (GameLibraryChildFragment)fragment;
					if (glChildFragment.getGameLibraryList().equals(list)) {
						glChildFragment.resetList();
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the left, top and right padding and replaces the bottom padding with the inset's
	 * bottom value.
	 */
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener() {
		
		@Override
		public void onWindowInsetsAvailable(Rect insets) {
			
			if (viewCreated())
				mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), insets.bottom);
		}
	};
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			Log.i(TAG(), "mOnListItemClickListener.onItemClick");
			
			// The guard key includes the clicked view's id, so guardedAction tracks each row's
			// clicks separately.
			if (App.guardedAction(TAG()+".mOnListItemClickListener:"+ViewUtil.uniqueViewId(view)) && viewCreated()) {
				
				GameLibraryItem libItem = (GameLibraryItem)getItemAt(position);
				App.navigateToProduct(libItem.getProductId());
			}
		}
	};
	
	private final View.OnClickListener mModifyItemOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			Log.i(TAG(), "mModifyItemOnClickListener");
			
			if (App.guardedAction(TAG()+".mModifyItemOnClickListener:"+ViewUtil.uniqueViewId(view)) && viewCreated()) {
				
				Object tag = view.getTag();
				
				// Ignores views that carry no GameLibModTag.
				if ((tag == null) || !(tag instanceof GameLibModTag)) return;
				
				final GameLibModTag modTag = (GameLibModTag)tag;
				
				PopupMenu popup = new PopupMenu(getActivity(), view);
				// Each menu item id is that list's index in ALL_LISTS, and the current list is
				// skipped; for example, with three lists and this fragment showing index 1, the
				// menu offers ids 0 and 2 plus delete.
				for (int i=0; i<GameLibraryItem.ALL_LISTS.length; i++) {
					if (!GameLibraryItem.ALL_LISTS[i].equals(getGameLibraryList())) {
						popup.getMenu().add(Menu.NONE, i, Menu.NONE, GameLibraryItem.ALL_LISTS[i].getDisplayStringResId(false));
					}
				}
				popup.getMenu().add(Menu.NONE, MENU_DELETE_ID, Menu.NONE, R.string.delete_notupper);
				
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						if (viewCreated()) {
						
							int id = item.getItemId();
							
							if (id != MENU_DELETE_ID) {
								// Maps the chosen id back to its list by index; an id with no
								// matching index returns false.
								for (int i=0; i<GameLibraryItem.ALL_LISTS.length; i++) {
									if (id == i) {
										addItemToLibrary(modTag.updateId, modTag.productId, GameLibraryItem.ALL_LISTS[i]);
										return true;
									}
								}
								
								return false;
								
							}
							else {
								deleteItem(modTag.updateId, modTag.productId);
								return true;
							}
						}
						
						return false;
					}
				});
				
				// Any exception from show is swallowed, so the click then simply shows no menu.
				try {
					popup.show();
				}
				catch (Exception ex) {}
			}
		}
	};
}
