/*
 * Shows game-library suggestion items as a list of alerts, where each row can be added to its
 * suggested library list or dismissed. Paging comes from the superclass through
 * requestInitialItems and requestMoreItems, which ask RequestManager for the SUGGESTION list and
 * keep the returned message ID. Row buttons send a modify request, whose outcome triggers a
 * delayed toast and a reload from offset 0; mRefreshingList tells the next list response to clear
 * the adapter first. RequestManager and window-inset listeners are added in onCreateView and
 * removed in onDestroyView. Responses are matched against the stored message IDs, and those with a
 * different ID are ignored.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytavan.powerup.utils.ToastUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.util.ArrayList;
import java.util.UUID;
import com.cytavan.utilities.utils.LogUtil.Log;

public class GameLibraryAlertFragment extends RequestedDataListFragment 	implements RequestManager.GetGameLibraryListener, 
																			RequestManager.ModifyGameLibraryListener
{
	private static final String TAG = "GameLibraryAlertFragment";

	/**
	 * Every request from this screen uses the SUGGESTION list.
	 */
	private final static GameLibraryItem.List GAMELIBRARY_LIST = GameLibraryItem.List.SUGGESTION;
	
	/**
	 * An empty string means no get request is outstanding; it is reset to empty after each
	 * matching reply or a failed dispatch.
	 */
	private String mGetGameLibraryMsgId= "";
	
	/**
	 * Same empty-means-idle rule as mGetGameLibraryMsgId; issuing a new modify request overwrites
	 * it, so a reply to an older request no longer matches.
	 */
	private String mModifyLibraryMsgId = "";
	/**
	 * Picks which toast text follows a modify reply: dismiss messages when true, add-to-library
	 * messages when false.
	 */
	private boolean mDeletingItem;
	
	/**
	 * Set when a reload is dispatched after a modify; the next get reply reads it and clears it,
	 * clearing the adapter so the reloaded page replaces the old rows instead of being appended.
	 */
	private boolean mRefreshingList;
	
	@FromXML(root = true, value = R.layout.fragment_gamelibrary_alert)
	private ViewGroup mRootView;
	
	@FromXML(R.id.gamelibrary_alert_listview)
	private ListView mListView;

	
	//================================================================================================================//
	
	
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener()
	{
		@Override
		public void onWindowInsetsAvailable(Rect insets)
		{
			if (viewCreated())
			{
				// Only the bottom padding changes, set to the bottom inset; the other three sides
				// keep their current values.
				mListView.setPadding(	mListView.getPaddingLeft(),
										mListView.getPaddingTop(),
										mListView.getPaddingRight(),
										insets.bottom);
			}
		}
	};
	
	
	//================================================================================================================//
	
	
	private final View.OnClickListener mDeleteItemOnClickListener = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			Log.i(TAG, "mDeleteItemOnClickListener");
	     
			// The guard tag includes the view's unique ID, so each row's button is guarded
			// separately.
			String tag = "GameLibraryAlertFragment.mDeleteItemOnClickListener:" + ViewUtil.uniqueViewId(v);
			
			if (!App.guardedAction(tag))
			{
				return;
			}

			if (viewCreated())
			{
				Object o = v.getTag();
				// Only rows bound by setupListItemView carry an AddToLibButtonTag; any other tag
				// is ignored.
				if (o != null && o instanceof AddToLibButtonTag)
				{
					AddToLibButtonTag tagObj = (AddToLibButtonTag)o;
					// The tag's list is not passed on, because deleteItem always sends List.NONE.
					deleteItem(tagObj.updateId, tagObj.productId);
				}
			}
		}
	};
	
	
	//================================================================================================================//
	
	
	private final View.OnClickListener mAddToLibraryOnClickListener = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			Log.i(TAG, "mAddToLibraryOnClickListener");
	     
			String tag = "GameLibraryAlertFragment.mAddToLibraryOnClickListener:" + ViewUtil.uniqueViewId(v);
			
			if (!App.guardedAction(tag))
			{
				return;
			}
			
			if (viewCreated())
			{
				Object o = v.getTag();
				if (o != null && o instanceof AddToLibButtonTag)
				{
					AddToLibButtonTag tagObj = (AddToLibButtonTag)o;
					addItemToLibrary(tagObj.updateId, tagObj.productId, tagObj.list);
				}
			}
		}
	};
	

	//================================================================================================================//
	

	private final View.OnClickListener mNavigateToProductOnClickListener = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			Log.i(TAG, "mNavigateToProductOnClickListener");
	     
			String tag = "GameLibraryAlertFragment.mNavigateToProductOnClickListener:" + ViewUtil.uniqueViewId(v);
			
			if (!App.guardedAction(tag))
			{
				return;
			}

			if (viewCreated())
			{
				Object o = v.getTag();
				if (o != null && o instanceof ListItemImageViewTag)
				{
					ListItemImageViewTag tagObj = (ListItemImageViewTag)o;
					App.navigateToProduct(tagObj.productId);
				}
			}
		}
	};

	
	//================================================================================================================//
	
	
	@Override
	public void getDataFromResources(Resources r)
	{
		
	}

	@Override
	public void onModifyGameLibrarySuccess(String messageId) 
	{
		// Replies to other requests, or arriving after the ID has been cleared, fail this check
		// and are ignored.
		if (messageId.equals(mModifyLibraryMsgId))
		{
			mModifyLibraryMsgId = "";

			// With no view, only the progress indicator is hidden; no toast or reload is
			// attempted.
			if (!viewCreated())
			{
				setBlockingProgressVisible(false);
			}
			else
			{
				if (mDeletingItem)
				{
					// The toast is posted 750 ms later and re-checks viewCreated, so it is skipped
					// if the view has been torn down in the meantime.
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						@Override
						public void run() 
						{
							if (viewCreated())
							{
								ToastUtil.showToast(R.string.alert_dismissed);
							}
						}
					}, 750);
				}
				else
				{
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						@Override
						public void run() 
						{
							if (viewCreated())
							{
								ToastUtil.showToast(R.string.item_added_to_library);
							}
						}
					}, 750);
				}
				
				//Success! Dispatch another request for list
				if (!dispatchRequestInitialItems())
				{
					mRefreshingList = false;
					setBlockingProgressVisible(false);
				}
				else
				{
					mRefreshingList = true;
				}
			}
		}
	}

	@Override
	public void onModifyGameLibraryError(String messageId, RequestManager.RequestError error) 
	{
		if (messageId.equals(mModifyLibraryMsgId))
		{
			mModifyLibraryMsgId = "";
			
			if (!viewCreated())
			{
				setBlockingProgressVisible(false);
			}
			else
			{
				if (mDeletingItem)
				{
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						@Override
						public void run() 
						{
							if (viewCreated())
							{
								ToastUtil.showToast(R.string.failed_to_dismiss_alert);
							}
						}
					}, 750);
				}
				else
				{
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						@Override
						public void run() 
						{
							if (viewCreated())
							{
								ToastUtil.showToast(R.string.failed_to_add_item_to_library);
							}
						}
					}, 750);
				}
				
				//Failure.. Dispatch another request for list
				if (!dispatchRequestInitialItems())
				{
					mRefreshingList = false;
					setBlockingProgressVisible(false);
				}
				else
				{
					mRefreshingList = true;
				}
			}
		}
	}
	

	@Override
	public void onGetGameLibrarySuccess(String messageId, ArrayList<GameLibraryItem> items, int totalResults) 
	{
		if (messageId.equals(mGetGameLibraryMsgId))
		{
			mGetGameLibraryMsgId = "";
			
			// The flag is copied and cleared before any branch, so it applies only to this one
			// reply, even when the view is gone.
			boolean refreshing = mRefreshingList;
			mRefreshingList = false;
			
			if (!viewCreated())
			{
				setBlockingProgressVisible(false);
			}
			else
			{
				if (refreshing)
				{
					clearAdapter();
				}
				
				notifySuperRequestSucceeded(items, totalResults);
			}
		}
	}

	@Override
	public void onGetGameLibraryError(String messageId, RequestManager.RequestError error) 
	{
		if (messageId.equals(mGetGameLibraryMsgId))
		{
			mGetGameLibraryMsgId = "";
			
			boolean refreshing = mRefreshingList;
			mRefreshingList = false;
			
			if (!viewCreated())
			{
				setBlockingProgressVisible(false);
			}
			else
			{
				if (refreshing)
				{
					clearAdapter();
				}
				
				// The error is handled here before the superclass is told that the request failed.
				handleRequestError(error);
				
				notifySuperRequestFailed(error);
			}
		}
	}


	@Override
	protected boolean requestMoreItems(int itemsPerRequest) 
	{
		boolean ret = false;
		
		// The offset is the number of rows already loaded; for example, 20 rows with 10 per
		// request asks for items 20–29.
		mGetGameLibraryMsgId = RequestManager.instance().getGameLibrary(getCurrentItemCount(), itemsPerRequest, GAMELIBRARY_LIST);
		
		// A null ID means RequestManager did not dispatch; it is stored as empty so the idle rule
		// holds and false tells the caller nothing is pending.
		if (mGetGameLibraryMsgId != null)
		{
			ret = true;
		}
		else
		{
			mGetGameLibraryMsgId = "";
		}
		
		return ret;
	}

	@Override
	protected boolean requestInitialItems(int itemsPerRequest) 
	{
		boolean ret = false;
		
		// Always starts at offset 0, which is what the post-modify reload relies on.
		mGetGameLibraryMsgId = RequestManager.instance().getGameLibrary(0, itemsPerRequest, GAMELIBRARY_LIST);
		
		if (mGetGameLibraryMsgId != null)
		{
			ret = true;
		}
		else
		{
			mGetGameLibraryMsgId = "";
		}
		
		return ret;
	}


	@Override
	protected void setupListItemView(int position, View view, ViewGroup parent, Object lib) 
	{
		GameLibraryItem libItem = (GameLibraryItem)lib;
		
		ImageView mainImageView = (ImageView)view.findViewById(R.id.gamelibrary_alert_listitem_mainimageview);
		TextView titleTextView = (TextView)view.findViewById(R.id.gamelibrary_alert_listitem_titletextview);
		TextView subTitleTextView = (TextView)view.findViewById(R.id.gamelibrary_alert_listitem_subtitletextview);
		TextView dateTextView = (TextView)view.findViewById(R.id.gamelibrary_alert_listitem_datetextview);
		TextView actionTextView = (TextView)view.findViewById(R.id.gamelibrary_alert_listitem_actiontextview);
		
		View deleteView = view.findViewById(R.id.gamelibrary_alert_listitem_deleteview);
		
		String imageURL = libItem.getBoxArtURL();
		String name = libItem.getName();
		String platform = libItem.getPlatformString();
		String date = libItem.getTriggerDateFormatted();
		
		final GameLibraryItem.Suggestion.Trigger trigger = libItem.getSuggestion().trigger;
		final GameLibraryItem.List list = libItem.getSuggestion().suggestedList;
		
		// A recycled row keeps its image tag, so the tag is created only the first time this view
		// is bound.
		if (mainImageView.getTag() == null) 
		{
			mainImageView.setTag(new ListItemImageViewTag());
		}
		
		ListItemImageViewTag mainImageViewTag = (ListItemImageViewTag)mainImageView.getTag();
		
		// New tags are set on every bind because a recycled row may now show a different item.
		deleteView.setTag(new AddToLibButtonTag(libItem.getGameLibraryUpdateId(), libItem.getProductId(), list));
		deleteView.setOnClickListener(mDeleteItemOnClickListener);
		
		actionTextView.setTag(new AddToLibButtonTag(libItem.getGameLibraryUpdateId(), libItem.getProductId(), list));
		actionTextView.setOnClickListener(mAddToLibraryOnClickListener);
		
		mainImageViewTag.productId = libItem.getProductId();
		mainImageView.setOnClickListener(mNavigateToProductOnClickListener);
		
		// The image is reloaded only when the URL differs from the one this view last loaded,
		// which avoids restarting the load when the same item is bound again.
		if (mainImageViewTag.imageURL == null || !mainImageViewTag.imageURL.equals(imageURL))
		{
			mainImageViewTag.imageURL = imageURL;
			// A random UUID in the name gives each loader a distinct identifier.
			new ImageLoader("GameLibraryAlertFragment." + UUID.randomUUID().toString(), mainImageView).start(imageURL);
		}
		
		// A null or empty name shows the unknown_product string.
		if (name == null || name.length() == 0)
		{
			titleTextView.setText(R.string.unknown_product);
		}
		else
		{
			titleTextView.setText(name);
		}
		
		subTitleTextView.setText(platform);
		
		// The trigger chooses a localized prefix for the date; any other trigger shows the bare
		// date.
		switch(trigger)
		{
			case RETURN:
				dateTextView.setText(getString(R.string.returned_on) + " " + date);
				break;
			case PURCHASE:
				dateTextView.setText(getString(R.string.purchased_on) + " " + date);
				break; 
			case TRADE:
				dateTextView.setText(getString(R.string.traded_on) + " " + date);
				break;
			default:
				dateTextView.setText(date);
				break;
		}
		
		// The action button's text names the list the item would be added to.
		actionTextView.setText(list.getDisplayStringResId());
	}
	
	
	//================================================================================================================//

	
	@Override
	public int getEnterAnimResId() 
	{
		return R.anim.fade_in;
	}

	@Override
	public int getPopExitAnimResId() 
	{
		return R.anim.fade_out;
	}


	//================================================================================================================//

		
	@Override
	public void createViewState1(Bundle savedInstanceState)
	{
		ActionBarManager.instance().beginConfiguration()
									.withoutTabs()
									.withUpNavigation(R.string.alerts)
									.withSolidBackground()
									.withPaddedView(mRootView)
									.commit();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView");
		
		// mRootView and mListView are not assigned in this class and are first read after this
		// call.
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Sets the row animation type to 1.
		super.setRowEnterAnimationType(1);
		
		registerListView(mListView);
		registerStrings(getString(R.string.failed_to_get_game_library_list),
						getString(R.string.you_have_no_items_in_this_game_library_list));
		registerListItemLayoutResId(R.layout.view_gamelibrary_alert_listitem);
		
		// These listener registrations are paired with the removals in onDestroyView, so replies
		// stop arriving once the view is gone.
		RequestManager.instance().addGetGameLibraryListener(this);
		RequestManager.instance().addModifyGameLibraryListener(this);
		
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		
		return mRootView;
	}
	
    @Override
    public void onDestroyView() 
    {
    	Log.i(TAG, "onDestroyView");
    	
    	// Listeners are removed before super.onDestroyView.
    	RequestManager.instance().removeGetGameLibraryListener(this);
    	RequestManager.instance().removeModifyGameLibraryListener(this);
    	
    	MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
    	
        super.onDestroyView();
    }
	
	
	//================================================================================================================//
	
	
	private void addItemToLibrary(String updateId, String productId, GameLibraryItem.List list)
	{
		// The final argument is true here and false for a dismissal; the list passed is the item's
		// suggested list.
		mModifyLibraryMsgId = RequestManager.instance().modifyGameLibrary(updateId, productId, list, true);
		if (mModifyLibraryMsgId != null)
		{
			setBlockingProgressVisible(true);
		}
		else
		{
			mModifyLibraryMsgId = "";
		}
		// Cleared whether or not dispatch succeeded, so a later reply shows the add-to-library
		// toasts.
		mDeletingItem = false;
	}
	
	private void deleteItem(String updateId, String productId)
	{
		// A dismissal is sent as a modify with List.NONE and false.
		mModifyLibraryMsgId = RequestManager.instance().modifyGameLibrary(updateId, productId, GameLibraryItem.List.NONE, false);
		if (mModifyLibraryMsgId != null)
		{
			// Set only when dispatch succeeded; on failure no progress is shown and the flag is
			// cleared.
			mDeletingItem= true;
			setBlockingProgressVisible(true);
		}
		else
		{
			mDeletingItem = false;
			mModifyLibraryMsgId = "";
		}
	}
	
	
	//================================================================================================================//
	
	
	private static class AddToLibButtonTag
	{
		final String updateId;
		final String productId;
		final GameLibraryItem.List list;
		
		public AddToLibButtonTag(String updateId, String productId, GameLibraryItem.List list)
		{
			this.updateId = updateId;
			this.productId = productId;
			this.list = list;
		}
	}
	
	/**
	 * Mutable state kept on the image view across binds: the last loaded URL (used to skip
	 * reloads) and the product to open on tap.
	 */
	private static class ListItemImageViewTag
	{
		String imageURL;
		String productId;
	}
	
	
	//================================================================================================================//

}
