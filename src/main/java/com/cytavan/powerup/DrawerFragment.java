/*
 * Builds and drives the app's navigation drawer: a header with avatar, name, store credit,
 * platform logo, home store, check-in and messages, plus a bottom menu whose rows depend on the
 * user type. createViewState1 sets which rows and badges are visible, and the count and credit
 * updaters later read those visibilities, so they rely on it having run first. Each click listener
 * first passes App.guardedAction and viewCreated, then either pushes a new fragment or just closes
 * the drawer. Check-in gets a location, searches stores through RequestManager and opens the
 * nearest store within 7242 m. Static helpers reach the live instance through a weak reference
 * that onActivityCreated sets and onDestroyView clears, and onCreateView and onDestroyView
 * register and remove the external listeners as a pair.
 */
package com.cytavan.powerup;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.SharedPrefUtil;
import com.cytavan.powerup.utils.ToastUtil;
import com.urbanairship.richpush.RichPushInbox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import com.cytavan.utilities.utils.LogUtil.Log;

public class DrawerFragment extends BaseFragment implements RequestManager.GetStoreCreditListener, RequestManager.SearchStoresListener
{
	/**
	 * Also used as the SharedPreferences file name for the tutorial flags, so changing it makes
	 * every header tutorial label show again.
	 */
	private static final String TAG = "DrawerFragment";

	/**
	 * Returned from onCreateView; the insets listener sets its bottom padding and
	 * updateHeightIfTooShort sets its height.
	 */
	@FromXML(root = true, value = R.layout.fragment_drawer) private ViewGroup mRootView;
	@FromXML(R.id.drawer_top_layout) private ViewGroup mTopView;
	@FromXML(R.id.dashboard_top_avatar_layout) private ViewGroup mAvatarLayout;
	@FromXML(R.id.dashboard_top_avatar_imageview) private ImageView mAvatarImageView;
	@FromXML(R.id.dashboard_top_username_textview) private TextView mNameTextView;
	@FromXML(R.id.dashboard_top_tradecredit_layout) private ViewGroup mCreditLayout;
	@FromXML(R.id.dashboard_top_tradecreditlabel_textview) private View mStoreCreditLabel;
	@FromXML(R.id.dashboard_top_tradecredit_textview) private TextView mStoreCreditTextView;
	@FromXML(R.id.dashboard_top_refreshcredit_imageview) private View mStoreCreditRefresh;
	/**
	 * The check-in icon and its tutorial label are shown only for BASIC and PRO users;
	 * updateTopViewTutorialLabels reads this icon's visibility.
	 */
	@FromXML(R.id.dashboard_top_checkin_imageview) private View mCheckInView;
	@FromXML(R.id.dashboard_top_checkin_textview) private TextView mCheckinTutTextView;
	@FromXML(R.id.dashboard_top_console_imageview) private ImageView mPlatformsImageView;
	@FromXML(R.id.dashboard_top_store_imageview) private ImageView mHomeStoreImageView;

	/**
	 * Each tutorial label is hidden once its section's flag has been stored by
	 * setTopSectionClicked.
	 */
	@FromXML(R.id.dashboard_top_store_textview) private TextView mHomeStoreTutTextView;
	@FromXML(R.id.dashboard_top_console_textview) private TextView mConsolesTutTextView;
	@FromXML(R.id.dashboard_top_message_textview) private TextView mMessagesTutTextView;

	/**
	 * The top-bar messages icon and badge are for non-guests, and guests get the bottom-menu
	 * messages row; getMessagesView and getMessagesNotificationTextView choose between them by
	 * this icon's visibility.
	 */
	@FromXML(R.id.dashboard_top_message_imageview) private View mMessagesView;
	@FromXML(R.id.dashboard_top_messagecount_textview) private TextView mMessagesNotificationTextView;
	/**
	 * mBottomView is shown for BASIC/PRO users, and mBottomNonPurView for every other type.
	 */
	@FromXML(R.id.drawer_bottomview) private ViewGroup mBottomView;
	@FromXML(R.id.drawer_bottomview_nonpur) private ViewGroup mBottomNonPurView;
	@FromXML(R.id.drawer_bottomview_signouttextview) private View mSignOutView;
	@FromXML(R.id.drawer_bottomview_nonpur_signouttextview) private TextView mSignOutNonPurView;
	@FromXML(R.id.drawer_bottomview_abouttextview) private View mAboutView;
	@FromXML(R.id.drawer_bottomview_savedtradestextview) private View mTradesView;
	@FromXML(R.id.drawer_bottomview_savedtradesnotificationcount) private TextView mTradesNotificationTextView;
	@FromXML(R.id.drawer_bottomview_offerstextview) private View mOffersView;
	@FromXML(R.id.drawer_bottomview_offersnotificationcount) private TextView mOffersNotificationTextView;
	@FromXML(R.id.drawer_bottomview_preorderstextview) private View mPreordersView;
	@FromXML(R.id.drawer_bottomview_preordersnotificationcount) private TextView mPreordersNotificationTextView;
	@FromXML(R.id.drawer_bottomview_rewardstextview) private View mRewardsView;
	@FromXML(R.id.drawer_bottomview_gamelibrarytextview) private View mGameLibraryView;
	@FromXML(R.id.drawer_bottomview_digitallockertextview) private View mDigitalLockerView;
	@FromXML(R.id.drawer_bottomview_nonpur_signintextview) private View mSignInView;
	@FromXML(R.id.drawer_bottomview_nonpur_messagestextview) private View mMessagesNonPurView;
	@FromXML(R.id.drawer_bottomview_nonpur_messagesnotificationcount) private TextView mMessagesNotificationNonPurTextView;
	@FromXML(R.id.drawer_bottomview_nonpur_savedtradestextview) private TextView mTradesNonPurView;
	@FromXML(R.id.drawer_bottomview_nonpur_savedtradesnotificationcount) private TextView mTradesNotificationNonPurTextView;
	@FromXML(R.id.drawer_bottomview_nonpur_abouttextview) private TextView mAboutNonPurView;
	@FromXML(R.id.drawer_bottomview_nonpur_rewardstextview) private TextView mRewardsNonPurView;

	private boolean mPaused;
	/**
	 * Holds the id of the pending check-in store search so onSearchStoresSuccess and
	 * onSearchStoresError can ignore replies to other requests; it is reset after a matching reply
	 * and is null when the request could not be issued.
	 */
	private String mSearchStoresMsgId = "";

	/**
	 * Duration in milliseconds of one full turn of the credit refresh icon; the credit callbacks
	 * also use it to time the rest of the current turn.
	 */
	private static final float REFRESHANIM_MS_PER_REVOLUTION = 875f;

	private static final String TOP_SECTION_HOMESTORE = "TOP_SECTION_HOMESTORE";
	private static final String TOP_SECTION_CONSOLES = "TOP_SECTION_CONSOLES";
	private static final String TOP_SECTION_CHECKIN = "TOP_SECTION_CHECKIN";
	private static final String TOP_SECTION_MESSAGES = "TOP_SECTION_MESSAGES";
	/**
	 * Prefix for the stored flag keys, giving for example "TOP_SECTION:TOP_SECTION_CHECKIN".
	 */
	private static final String TOP_SECTION_PREFS_TAG = "TOP_SECTION:";

	/**
	 * Sets the root's bottom padding to the bottom inset and keeps the other three paddings; the
	 * event is dropped while no view exists.
	 */
	private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener = new MainDrawerLayout.WindowInsetsAvailableListener()
	{
		@Override
		public void onWindowInsetsAvailable(final Rect insets)
		{
			if (viewCreated())
				mRootView.setPadding(mRootView.getPaddingLeft(), mRootView.getPaddingTop(), mRootView.getPaddingRight(), insets.bottom);
		}
	};

	private final View.OnClickListener mSignInOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mSignInOnClickListener") && viewCreated())
				ActionBarManager.instance().dispatchSigninEvent();
		}
	};

	private final View.OnClickListener mSignOutOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mSignoutOnClickListener") && viewCreated())
				ActionBarManager.instance().dispatchSignoutEvent();
		}
	};

	private final View.OnClickListener mRewardsOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mRewardsOnClickListener") && viewCreated())
			{
				// A new fragment is pushed only when no instance with a created view exists and
				// navigateBackToOldestFragment returns null; otherwise the drawer is just closed.
				// Because && short-circuits, navigateBackToOldestFragment runs only when the first
				// check finds no such fragment.
				if (!App.fragmentExistsWithViewCreated(RewardsMainFragment.class) && App.navigateBackToOldestFragment(RewardsMainFragment.class) == null)
				{
					RewardsMainFragment frag = new RewardsMainFragment();
					// The nanoTime string gives every push its own tag, for example
					// "83920154471236".
					App.navigateToFragment(frag, true, String.valueOf(System.nanoTime()));
				}
				else
					ActionBarManager.instance().closeDrawer();
			}
		}
	};

	private final View.OnClickListener mAboutOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mAboutOnClickListener") && viewCreated())
			{
				if (!App.fragmentExistsWithViewCreated(AboutFragment.class) && App.navigateBackToOldestFragment(AboutFragment.class) == null)
				{
					AboutFragment frag = new AboutFragment();
					App.navigateToFragment(frag, true, String.valueOf(System.nanoTime()));
				}
				else
					ActionBarManager.instance().closeDrawer();
			}
		}
	};

	private final View.OnClickListener mMessagesOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mMessagesOnClickListener") && viewCreated())
			{
				// The messages flag is stored before navigating, so its tutorial label is hidden
				// whichever branch follows.
				setTopSectionClicked(TOP_SECTION_MESSAGES);

				if (!App.fragmentExistsWithViewCreated(MessagesFragment.class) && App.navigateBackToOldestFragment(MessagesFragment.class) == null)
				{
					MessagesFragment frag = new MessagesFragment();
					App.navigateToFragment(frag, true, String.valueOf(System.nanoTime()));
				}
				else
					ActionBarManager.instance().closeDrawer();
			}
		}
	};

	private final View.OnClickListener mDigitalLockerOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mDigitalLockerOnClickListener") && viewCreated())
			{
				if (!App.fragmentExistsWithViewCreated(DigitalLockerFragment.class) && App.navigateBackToOldestFragment(DigitalLockerFragment.class) == null)
				{
					DigitalLockerFragment frag = new DigitalLockerFragment();
					App.navigateToFragment(frag, true, String.valueOf(System.nanoTime()));
				}
				else
					ActionBarManager.instance().closeDrawer();
			}
		}
	};

	private final View.OnClickListener mStoreCreditRefreshOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mStoreCreditRefreshOnClickListener") && viewCreated())
			{
				// The icon spins only if the credit request returned a non-null id;
				// onGetStoreCreditSuccess and onGetStoreCreditError then bring it to rest at 360
				// degrees.
				if (RequestManager.instance().getStoreCredit() != null)
					AnimUtil.rotateForever(mStoreCreditRefresh, REFRESHANIM_MS_PER_REVOLUTION, null, true);
			}
		}
	};

	private final View.OnClickListener mGameLibraryOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mGameLibraryOnClickListener") && viewCreated())
			{
				if (!App.fragmentExistsWithViewCreated(GameLibraryFragment.class) && App.navigateBackToOldestFragment(GameLibraryFragment.class) == null)
				{
					GameLibraryFragment frag = new GameLibraryFragment();
					App.navigateToFragment(frag, true, String.valueOf(System.nanoTime()));
				}
				else
					ActionBarManager.instance().closeDrawer();
			}
		}
	};

	private final View.OnClickListener mTradesOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mTradesOnClickListener") && viewCreated())
			{
				if (!App.fragmentExistsWithViewCreated(SavedTradesFragment.class) && App.navigateBackToOldestFragment(SavedTradesFragment.class) == null)
				{
					SavedTradesFragment frag = new SavedTradesFragment();
					App.navigateToFragment(frag, true, String.valueOf(System.nanoTime()));
				}
				else
					ActionBarManager.instance().closeDrawer();
			}
		}
	};

	private final View.OnClickListener mOffersOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mOffersOnClickListener") && viewCreated())
			{
				if (!App.fragmentExistsWithViewCreated(OffersFragment.class) && App.navigateBackToOldestFragment(OffersFragment.class) == null)
				{
					OffersFragment frag = new OffersFragment();
					App.navigateToFragment(frag, true, String.valueOf(System.nanoTime()));
				}
				else
					ActionBarManager.instance().closeDrawer();
			}
		}
	};

	private final View.OnClickListener mPreordersOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mPreordersOnClickListener") && viewCreated())
			{
				if (!App.fragmentExistsWithViewCreated(PreordersFragment.class) && App.navigateBackToOldestFragment(PreordersFragment.class) == null)
				{
					PreordersFragment frag = new PreordersFragment();
					App.navigateToFragment(frag, true, String.valueOf(System.nanoTime()));
				}
				else
					ActionBarManager.instance().closeDrawer();
			}
		}
	};

	/**
	 * Handles the location for check-in. The blocking progress shown by the check-in click must be
	 * hidden on every path except a successfully issued search, which hides it in the search
	 * callbacks.
	 */
	private final App.LocationAvailableCallback mLocAvailableCallback = new App.LocationAvailableCallback()
	{
		@Override
		public void onLocationAvailable(final Location location)
		{
			if (!viewCreated())
				setBlockingProgressVisible(false);
			else if (location == null)
			{
				setBlockingProgressVisible(false);

				// A null location leads to a prompt when location services are off, and to a
				// generic failure toast when they are on.
				if (!App.locationServicesAreAvailable())
					App.promptUserToEnableLocationServices();
				else
					ToastUtil.showToast(R.string.failed_to_check_in);
			}
			else
			{
				// The returned id is kept so that only the reply to this search is acted on.
				mSearchStoresMsgId = RequestManager.instance().searchStoresByLatitudeLongitude
				(
					location.getLatitude(), location.getLongitude(), 0, 20
				);

				// A null id means no search was issued and no callback will arrive, so progress is
				// hidden here.
				if (mSearchStoresMsgId == null)
				{
					setBlockingProgressVisible(false);
					ToastUtil.showToast(R.string.failed_to_check_in);
				}
			}
		}
	};

	private final View.OnClickListener mCheckInOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mCheckInOnClickListener") && viewCreated())
			{
				setTopSectionClicked(TOP_SECTION_CHECKIN);

				// Progress is shown before the location lookup, so mLocAvailableCallback is
				// responsible for hiding it.
				setBlockingProgressVisible(true);
				final Location loc = App.getMostRecentBestLocation();

				// A cached fix is reused only if it is at most 60000 ms old; for example, a fix
				// taken 90 s ago is stale and triggers App.getLocation, while one taken 20 s ago
				// goes straight to the callback.
				if (loc == null || System.currentTimeMillis() - loc.getTime() > 60000)
					App.getLocation(mLocAvailableCallback, 5000);
				else
					mLocAvailableCallback.onLocationAvailable(loc);
			}
		}
	};

	private final View.OnClickListener mAvatarOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mAvatarOnClickListener") && viewCreated())
			{
				if (!App.fragmentExistsWithViewCreated(SetAvatarFragment.class) && App.navigateBackToOldestFragment(SetAvatarFragment.class) == null)
				{
					SetAvatarFragment frag = new SetAvatarFragment();
					App.navigateToFragment(frag, true, String.valueOf(System.nanoTime()));
				}
				else
					ActionBarManager.instance().closeDrawer();
			}
		}
	};

	private final View.OnClickListener mPlatformsOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mPlatformsOnClickListener") && viewCreated())
			{
				setTopSectionClicked(TOP_SECTION_CONSOLES);

				if (!App.fragmentExistsWithViewCreated(SetConsolesFragment.class) && App.navigateBackToOldestFragment(SetConsolesFragment.class) == null)
				{
					SetConsolesFragment frag = new SetConsolesFragment();
					App.navigateToFragment(frag, true, String.valueOf(System.nanoTime()));
				}
				else
					ActionBarManager.instance().closeDrawer();
			}
		}
	};

	private final View.OnClickListener mHomeStoreOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			if (App.guardedAction("DrawerFragment.mHomeStoreOnClickListener") && viewCreated())
			{
				setTopSectionClicked(TOP_SECTION_HOMESTORE);

				// Unlike the other entries, home store always pushes a fresh SetHomeStoreFragment,
				// with no check for an existing one.
				final SetHomeStoreFragment frag = SetHomeStoreFragment.newInstance(null, true, true, R.string.select_home_store, 0, null, null);
				App.navigateToFragment(frag, true, String.valueOf(System.nanoTime()));
			}
		}
	};

	/**
	 * Refreshes the messages badge whenever the inbox changes.
	 */
	private final RichPushInbox.Listener mRichPushInboxListener = new RichPushInbox.Listener()
	{
		@Override
		public void onUpdateInbox()
		{
			updateMessageCountAndVisibility();
		}
	};

	public static synchronized void setListeningForOrientation(final boolean shouldListen)
	{
	}

	/**
	 * This and the next three helpers do nothing when no instance is alive. They are synchronized
	 * on the class, like setInstance, so the reference cannot change while one of them reads it.
	 */
	public static synchronized void updateHeight()
	{
		if (sInstance != null)
		{
			final DrawerFragment inst = sInstance.get();

			if (inst != null)
				inst.updateHeightIfTooShort();
		}
	}

	public static synchronized void refresh()
	{
		if (sInstance != null)
		{
			final DrawerFragment inst = sInstance.get();

			if (inst != null)
				inst.refreshViewState();
		}
	}

	public static synchronized void refreshCredit()
	{
		if (sInstance != null)
		{
			final DrawerFragment inst = sInstance.get();

			if (inst != null)
				inst.updateCredit();
		}
	}

	public static synchronized void refreshNotificationCounts()
	{
		if (sInstance != null)
		{
			final DrawerFragment inst = sInstance.get();

			if (inst != null)
				inst.updateNotificationsCountAndVisibility();
		}
	}

	/**
	 * Returns null when no fragment is registered or the registered one has been collected.
	 */
	public static synchronized DrawerFragment instance()
	{
		return sInstance.get();
	}

	private static synchronized void setInstance(final DrawerFragment drawerFragment)
	{
		sInstance = new WeakReference<DrawerFragment>(drawerFragment);
	}

	/**
	 * Starts as a reference to null and is set in onActivityCreated and cleared in onDestroyView.
	 * Being weak, it does not keep a destroyed fragment alive.
	 */
	private static WeakReference<DrawerFragment> sInstance = new WeakReference<DrawerFragment>(null);

	@Override
	public void getDataFromResources(final Resources res)
	{
	}

	@Override
	public void onSearchStoresSuccess(final String msgId, final ArrayList<Store> stores, final int totalResults)
	{
		// Replies for other requests are ignored. If the search could not be issued,
		// mSearchStoresMsgId is null, and equals then returns false.
		if (msgId.equals(mSearchStoresMsgId))
		{
			mSearchStoresMsgId = "";

			if (!viewCreated())
				setBlockingProgressVisible(false);
			else
			{
				// An empty result list shows the same failure toast as a failed request.
				if (stores.size() == 0)
				{
					setBlockingProgressVisible(false);
					ToastUtil.showToast(R.string.failed_to_check_in);
				}
				else
				{
					// Finds the nearest store. A store with no usable coordinates
					// (Double.MAX_VALUE), no id, or no current location gets a distance of
					// Float.MAX_VALUE. That never beats the initial smallestDist under the strict
					// <, so if every store is unusable nearestStore stays null and smallestDist
					// stays above 7242.
					Store nearestStore = null;
					float smallestDist = Float.MAX_VALUE;

					for (int i = 0; i < stores.size(); i++)
					{
						final Store store = stores.get(i);

						// Distances use the most recent location at reply time, read again for
						// each store, not the fix that was passed to the search.
						final Location latestLoc = App.getMostRecentBestLocation();
						final double storeLat = store.getLatitude();
						final double storeLon = store.getLongitude();
						final String storeId = store.getStoreId();
						final float distFromUserLoc;

						if (latestLoc == null || storeLat == Double.MAX_VALUE || storeLon == Double.MAX_VALUE || storeId == null || storeId.length() == 0)
							distFromUserLoc = Float.MAX_VALUE;
						else
						{
							final float results[] = new float[1];
							// distanceBetween writes the distance in meters into results[0].
							Location.distanceBetween(latestLoc.getLatitude(), latestLoc.getLongitude(), storeLat, storeLon, results);
							distFromUserLoc = results[0];
						}

						if (distFromUserLoc < smallestDist)
						{
							smallestDist = distFromUserLoc;
							nearestStore = store;
						}
					}

					// only use nearestStore if it is within 7242 meters
					if (smallestDist > 7242)
					{
						setBlockingProgressVisible(false);
						ToastUtil.showToast(R.string.no_stores_nearby_for_check_in);
					}
					else
					{
						setBlockingProgressVisible(false);
						StoreDetailFragment frag = StoreDetailFragment.newInstance(nearestStore, true);
						App.navigateToFragment(frag, true, String.valueOf(System.nanoTime()));
					}
				}
			}
		}
	}

	@Override
	public void onSearchStoresError(final String msgId, final RequestManager.RequestError error)
	{
		// Clears the pending id and the progress even without a view, but shows the toast only
		// while the view exists.
		if (msgId.equals(mSearchStoresMsgId))
		{
			mSearchStoresMsgId = "";
			setBlockingProgressVisible(false);

			if (viewCreated())
				ToastUtil.showToast(R.string.failed_to_check_in);
		}
	}

	@Override
	public void onGetStoreCreditSuccess(final String msgId, final float newStoreCredit)
	{
		if (viewCreated())
		{
			// Reduces the accumulated spin to under one turn and then rotates to 360 in time
			// proportional to what is left. For example, 1000 degrees becomes 280, and (1 -
			// 280/360) * 875 ≈ 194 ms. This reacts to any credit reply, whatever its msgId.
			mStoreCreditRefresh.setRotation(mStoreCreditRefresh.getRotation() % 360);
			AnimUtil.rotateTo(mStoreCreditRefresh, mStoreCreditRefresh.getRotation(), 360, (long)((1f - mStoreCreditRefresh.getRotation() / 360f) * REFRESHANIM_MS_PER_REVOLUTION), null, true);
		}
	}

	@Override
	public void onGetStoreCreditError(final String msgId, final RequestManager.RequestError error)
	{
		if (viewCreated())
		{
			mStoreCreditRefresh.setRotation(mStoreCreditRefresh.getRotation() % 360);
			AnimUtil.rotateTo(mStoreCreditRefresh, mStoreCreditRefresh.getRotation(), 360, (long)((1f - mStoreCreditRefresh.getRotation() / 360f) * REFRESHANIM_MS_PER_REVOLUTION), null, true);
			// The error branch stops the spinner the same way, then shows a refreshed-recently
			// toast.
			ToastUtil.showToast(R.string.refreshed_recently);
		}
	}

	@Override
	public void createViewState1(final Bundle savedInstanceState)
	{
		updateHeightIfTooShort();

		// A null full name becomes "" so the name view can be hidden when the trimmed name is
		// empty.
		final User user = App.getUser_2();
		final User.Type userType = user.getType();
		String userName = user.getFullName();
		if (userName == null)
			userName = "";
		userName = userName.trim();

		// Any type other than BASIC, PRO or GUEST, such as UNACTIVATED, counts as neither, gets
		// the non-PUR bottom menu, and keeps the header.
		final boolean isPur = (userType == User.Type.BASIC || userType == User.Type.PRO);
		final boolean isGuest = (userType == User.Type.GUEST);

		// Order matters here: updatePlatformGradient acts only while mTopView is visible,
		// updateCredit only while mCreditLayout is visible, and updateTopViewTutorialLabels reads
		// mCheckInView's visibility, so these visibilities must be set before those calls.
		mTopView.setVisibility(isGuest ? View.GONE : View.VISIBLE);
		mCheckInView.setVisibility(isPur? View.VISIBLE : View.GONE);
		mCheckinTutTextView.setVisibility(isPur ? View.VISIBLE : View.GONE);
		mCreditLayout.setVisibility(isPur ? View.VISIBLE : View.GONE);
		mNameTextView.setVisibility(userName.length() != 0 ? View.VISIBLE : View.GONE);
		// The home store icon switches to its selected drawable once the profile has a home store.
		mHomeStoreImageView.setImageResource(user.getProfile().getHomeStore() == null ? R.drawable.icon_stores_big_selectable : R.drawable.icon_homestore_selected_selectable);
		updateTopViewTutorialLabels();
		updateCredit();
		updatePlatformGradient();

		mNameTextView.setText(userName);

		mBottomView.setVisibility(isPur ? View.VISIBLE : View.GONE);
		mBottomNonPurView.setVisibility(isPur ? View.GONE : View.VISIBLE);
		mSignInView.setVisibility(isGuest ? View.VISIBLE : View.GONE);
		mSignOutNonPurView.setVisibility(isGuest ? View.GONE : View.VISIBLE);
		mTradesNonPurView.setVisibility(isGuest ? View.GONE : View.VISIBLE);
		mTradesNotificationNonPurTextView.setVisibility(isGuest ? View.GONE : View.VISIBLE);
		// Non-guests use the top-bar messages icon and badge, and guests use the bottom-menu row.
		mMessagesView.setVisibility(isGuest ? View.GONE : View.VISIBLE);
		mMessagesNotificationTextView.setVisibility(isGuest ? View.GONE : View.VISIBLE);
		mMessagesNonPurView.setVisibility(isGuest ? View.VISIBLE : View.GONE);
		mMessagesNotificationNonPurTextView.setVisibility(isGuest ? View.VISIBLE : View.GONE);

		mTradesView.setVisibility(isPur ? View.VISIBLE : View.GONE);
		mTradesNotificationTextView.setVisibility(isPur ? View.VISIBLE : View.GONE);
		// These replace the values given to the same two views a few lines above, so the non-PUR
		// trades row ends up visible only for users who are neither guest nor BASIC/PRO.
		mTradesNonPurView.setVisibility(isGuest || isPur ? View.GONE : View.VISIBLE);
		mTradesNotificationNonPurTextView.setVisibility(isGuest || isPur ? View.GONE : View.VISIBLE);

		mOffersView.setVisibility(isPur ? View.VISIBLE : View.GONE);
		mPreordersView.setVisibility(isPur ? View.VISIBLE : View.GONE);

		// The horizontal padding is set again after each setBackgroundResource, because a new
		// background drawable can replace the view's padding.
		final int lrpad = getResources().getDimensionPixelSize(R.dimen.padding_largemed);

		// UNACTIVATED users get the top-row divider and text-only rows, and every other type gets
		// the red icons.
		if (userType == User.Type.UNACTIVATED)
		{
			mRewardsNonPurView.setBackgroundResource(R.drawable.topdiv_toprow);
			mRewardsNonPurView.setPadding(lrpad, 0, lrpad, 0);
			mRewardsNonPurView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mTradesNonPurView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mAboutNonPurView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mSignOutNonPurView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		else
		{
			mRewardsNonPurView.setBackgroundResource(R.drawable.topdiv);
			mRewardsNonPurView.setPadding(lrpad, 0, lrpad, 0);
			mRewardsNonPurView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_power_thinred, 0, 0, 0);
			mTradesNonPurView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_trade_red, 0, 0, 0);
			mAboutNonPurView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_info_red, 0, 0, 0);
			mSignOutNonPurView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_signout_red, 0, 0, 0);
		}

		// Counts are updated after all the visibilities are set, because each badge copies its
		// row's visibility.
		updateNotificationsCountAndVisibility();
		mAvatarImageView.setImageResource(user.getProfile().getAvatarResId());
		mNameTextView.setText(user.getFullName());
	}

	@Override
	protected int getNavBarTranslucencyMode()
	{
		return -1;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView");

		setPriorityTier(0L);
		// The view fields used below and the mRootView returned at the end are not assigned in
		// this class, so they must be populated by the time this call returns.
		super.onCreateView(inflater, container, savedInstanceState);

		mSignInView.setOnClickListener(mSignInOnClickListener);
		mRewardsView.setOnClickListener(mRewardsOnClickListener);
		mGameLibraryView.setOnClickListener(mGameLibraryOnClickListener);
		mMessagesView.setOnClickListener(mMessagesOnClickListener);
		mTradesView.setOnClickListener(mTradesOnClickListener);
		mOffersView.setOnClickListener(mOffersOnClickListener);
		mPreordersView.setOnClickListener(mPreordersOnClickListener);
		mDigitalLockerView.setOnClickListener(mDigitalLockerOnClickListener);
		mAboutView.setOnClickListener(mAboutOnClickListener);
		mCheckInView.setOnClickListener(mCheckInOnClickListener);
		mSignOutView.setOnClickListener(mSignOutOnClickListener);
		// The sign-out, rewards, messages, trades and about listeners are each shared by the two
		// bottom-menu variants.
		mSignOutNonPurView.setOnClickListener(mSignOutOnClickListener);
		mRewardsNonPurView.setOnClickListener(mRewardsOnClickListener);
		mMessagesNonPurView.setOnClickListener(mMessagesOnClickListener);
		mTradesNonPurView.setOnClickListener(mTradesOnClickListener);
		mAboutNonPurView.setOnClickListener(mAboutOnClickListener);
		mAvatarLayout.setOnClickListener(mAvatarOnClickListener);
		mStoreCreditRefresh.setOnClickListener(mStoreCreditRefreshOnClickListener);
		mPlatformsImageView.setOnClickListener(mPlatformsOnClickListener);
		mHomeStoreImageView.setOnClickListener(mHomeStoreOnClickListener);

		// Each registration here has a matching removal in onDestroyView.
		RichPushInbox.shared().addListener(mRichPushInboxListener);
		RequestManager.instance().addSearchStoresListener(this);
		RequestManager.instance().addGetStoreCreditListener(this);
		MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);

		return mRootView;
	}

	@Override
	public void onDestroyView()
	{
		Log.i(TAG, "onDestroyView");

		RichPushInbox.shared().removeListener(mRichPushInboxListener);
		RequestManager.instance().removeSearchStoresListener(this);
		RequestManager.instance().removeGetStoreCreditListener(this);
		MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
		// Clearing the static reference stops refresh, refreshCredit and the other static helpers
		// from reaching this fragment once its views are gone.
		setInstance(null);

		super.onDestroyView();
	}

	@Override
	public void onPause()
	{
		Log.i(TAG, "onPause");

		super.onPause();
		mPaused = true;
	}

	@Override
	public void onResume()
	{
		Log.i(TAG, "onResume");

		super.onResume();
		mPaused = false;
		ActionBarManager.instance().updateDrawerTopPadding();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The fragment becomes reachable through the static helpers only once its activity exists.
		setInstance(this);
	}

	@Override
	public boolean onBackPressed()
	{
		return false;
	}

	@Override
	public boolean onActionBarEvent(final int eventId)
	{
		return false;
	}

	/**
	 * Returns false when there is no view or the preferences cannot be read, so a tutorial label
	 * shows until its section has been clicked.
	 */
	private boolean isTopSectionClicked(final String tag)
	{
		boolean clicked = false;

		if (viewCreated())
		{
			try
			{
				final SharedPreferences prefs = SharedPrefUtil.getSharedPrefs(App.context(), TAG);
				clicked = prefs.getBoolean(TOP_SECTION_PREFS_TAG + tag, false);
			}
			catch (Exception e)
			{
			}
		}

		return clicked;
	}

	/**
	 * apply writes to disk asynchronously but updates the in-memory preferences at once, so the
	 * updateTopViewTutorialLabels call below already sees the new flag.
	 */
	private void setTopSectionClicked(final String tag)
	{
		if (viewCreated())
		{
			try
			{
				final SharedPreferences prefs = SharedPrefUtil.getSharedPrefs(App.context(), TAG);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(TOP_SECTION_PREFS_TAG + tag, true);
				editor.apply();
			}
			catch (Exception e)
			{
			}

			updateTopViewTutorialLabels();
		}
	}

	private void updateTopViewTutorialLabels()
	{
		if (viewCreated())
		{
			mHomeStoreTutTextView.setVisibility(isTopSectionClicked(TOP_SECTION_HOMESTORE) ? View.GONE : View.VISIBLE);
			mConsolesTutTextView.setVisibility(isTopSectionClicked(TOP_SECTION_CONSOLES) ? View.GONE : View.VISIBLE);
			// The check-in label also requires the check-in icon to be visible, so users who are
			// not BASIC/PRO never see it.
			mCheckinTutTextView.setVisibility(mCheckInView.getVisibility() == View.VISIBLE && !isTopSectionClicked(TOP_SECTION_CHECKIN) ? View.VISIBLE : View.GONE);
			mMessagesTutTextView.setVisibility(isTopSectionClicked(TOP_SECTION_MESSAGES) ? View.GONE : View.VISIBLE);
		}
	}

	private void updateCredit()
	{
		// Runs only while the credit row is visible, which createViewState1 limits to BASIC/PRO
		// users.
		if (viewCreated() && mCreditLayout.getVisibility() == View.VISIBLE)
		{
			User user = App.getUser_2();
			float credit = user.getStoreCredit();

			// An unknown or non-positive credit is shown as a formatted 0. For example, 12.5 is
			// shown as 12.5, while -5 and STORE_CREDIT_UNKNOWN both show 0.
			if (credit != User.STORE_CREDIT_UNKNOWN.floatValue() && credit > 0)
				mStoreCreditTextView.setText(App.makeCurrencyFormattedString(credit));
			else
				mStoreCreditTextView.setText(App.makeCurrencyFormattedString(0f));
		}
	}

	private void updatePlatformGradient()
	{
		if (viewCreated() && mTopView.getVisibility() == View.VISIBLE)
		{
			final User user = App.getUser_2();
			// The primary platform must be non-null, since it is lowercased directly. Matching is
			// done on substrings, in order.
			final String primaryPlatform = user.getProfile().getPrimaryPlatform().toLowerCase(App.LOCALE);
			int logoResId = R.drawable.icon_controller_selectable;

			int logoW = App.dpToPx(38);
			int logoH = logoW;

			// Nintendo is tested first, so a value that matches several brands takes the first
			// match. For example, "playstation 4" gives a 30x30 dp logo, "xbox one" gives 32x42,
			// and an unmatched value keeps the generic controller at 38x38. The "ps " and "pc "
			// patterns need the trailing space.
			if (primaryPlatform.contains("nintendo"))
			{
				logoResId = R.drawable.icon_platform_nintendo_selectable;
				logoW = App.dpToPx(64);
				logoH = App.dpToPx(38);
			}
			else if (primaryPlatform.contains("playstation") || primaryPlatform.contains("ps ") || primaryPlatform.contains("sony"))
			{
				logoResId = R.drawable.icon_platform_ps_selectable;
				logoW = App.dpToPx(30);
				logoH = logoW;
			}
			else if (primaryPlatform.contains("xbox"))
			{
				logoResId = R.drawable.icon_platform_xbox_selectable;
				logoW = App.dpToPx(32);
				logoH = App.dpToPx(42);
			}
			else if (primaryPlatform.contains("pc "))
			{
				logoResId = R.drawable.icon_platform_pc_selectable;
				logoW = App.dpToPx(34);
				logoH = App.dpToPx(40);
			}

			mTopView.setBackgroundResource(App.getGradientResIdForPlatform(primaryPlatform));
			mPlatformsImageView.setImageResource(logoResId);
			// The existing layout params are changed in place, so requestLayout is needed to apply
			// the new size.
			mPlatformsImageView.getLayoutParams().width = logoW;
			mPlatformsImageView.getLayoutParams().height = logoH;
			mPlatformsImageView.requestLayout();
		}
	}

	private View getMessagesView()
	{
		// Returns null without a view; otherwise the BASIC/PRO row when it is visible, or the
		// non-PUR row.
		return !viewCreated() ? null :
			mMessagesView.getVisibility() == View.VISIBLE ? mMessagesView : mMessagesNonPurView;
	}

	private TextView getMessagesNotificationTextView()
	{
		return !viewCreated() ? null :
			mMessagesView.getVisibility() == View.VISIBLE ? mMessagesNotificationTextView : mMessagesNotificationNonPurTextView;
	}

	private View getTradesView()
	{
		return !viewCreated() ? null :
			mTradesView.getVisibility() == View.VISIBLE ? mTradesView : mTradesNonPurView;
	}

	private TextView getTradesNotificationTextView()
	{
		return !viewCreated() ? null :
			mTradesView.getVisibility() == View.VISIBLE ? mTradesNotificationTextView : mTradesNotificationNonPurTextView;
	}

	private void updateNotificationsCountAndVisibility()
	{
		updateMessageCountAndVisibility();
		updateTradesCountAndVisibility();
		updateOffersCountAndVisibility();
		updatePreordersCountAndVisibility();
	}

	private void updateMessageCountAndVisibility()
	{
		// Needs a created view, because the getters return null otherwise. This can also run from
		// the inbox listener.
		final TextView countTv = getMessagesNotificationTextView();
		// Badges are capped at 99, so 150 unread shows "99". The messages badge shows the bare
		// number, while the other badges use "(n)".
		final int count = Math.min(RichPushInbox.shared().getUnreadCount(), 99);
		countTv.setText(String.valueOf(count));
		// A positive count copies its row's visibility, so a hidden row also hides its badge.
		countTv.setVisibility(count > 0 ? getMessagesView().getVisibility() : View.GONE);
	}

	private void updateTradesCountAndVisibility()
	{
		final TextView countTv = getTradesNotificationTextView();
		final int count = Math.min(App.getTradesTotalCount(), 99);
		countTv.setText("(" + count + ")");
		countTv.setVisibility(count > 0 ? getTradesView().getVisibility() : View.GONE);
	}

	private void updateOffersCountAndVisibility()
	{
		final TextView countTv = mOffersNotificationTextView;
		final int count = Math.min(App.getOffersTotalCount(), 99);
		countTv.setText("(" + count + ")");
		countTv.setVisibility(count > 0 ? mOffersView.getVisibility() : View.GONE);
	}

	private void updatePreordersCountAndVisibility()
	{
		final TextView countTv = mPreordersNotificationTextView;
		final int count = Math.min(App.getPreordersTotalCount(), 99);
		countTv.setText("(" + count + ")");
		countTv.setVisibility(count > 0 ? mPreordersView.getVisibility() : View.GONE);
	}

	/**
	 * First resets the root to WRAP_CONTENT so the next layout measures only the content. After
	 * that layout it raises the height to the activity content height minus the action bar height
	 * if the root is shorter. For example, content 1800 px and action bar 150 px give a minimum of
	 * 1650, so a root measured at 1200 is set to 1650, while one at 1900 keeps wrapping.
	 */
	private void updateHeightIfTooShort()
	{
		if (viewCreated())
		{
			mRootView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

			App.runOnGlobalLayout(mRootView, new App.LayoutReadyListener()
			{
				@Override
				public void onLayoutReady(final View view)
				{
					// The view is checked again because the layout callback can arrive after the
					// view has been destroyed.
					if (viewCreated())
					{
						final int activityContentHeight = App.getActivityContentHeight();
						final int abHeight = ActionBarManager.instance().getActionBarHeight(true);
						final int minDesiredHeight = activityContentHeight - abHeight;

						if (mRootView.getHeight() < minDesiredHeight)
						{
							mRootView.getLayoutParams().height = minDesiredHeight;
							mRootView.requestLayout();
						}
					}
				}
			}, true);
		}
	}
}
