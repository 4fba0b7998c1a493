/*
 * Shows a paged list of reward search results for a term passed in the fragment arguments, relying
 * on RequestedDataListFragment for paging and list binding. onCreate reads the term, and
 * onCreateView registers the list view, row layout and error string with the base class and
 * subscribes to RequestManager search callbacks and window-inset updates; onDestroyView removes
 * both subscriptions. requestInitialItems and requestMoreItems start a search and keep its message
 * id in mSearchMsgId. The success and error callbacks act only on a reply with that id and then
 * clear it. Each row shows an image, name, category and point cost, and tapping a row opens that
 * reward.
 */
package com.cytavan.powerup;

import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.UUID;
import com.cytavan.utilities.utils.SpanCustomFont;
import com.cytavan.utilities.utils.LogUtil.Log;

public class RewardSearchResultsFragment extends RequestedDataListFragment implements RequestManager.SearchRewardsListener {
  private static final String TAG = "RewardSearchResultsFragment";

  // Root view of this fragment and its layout
  @FromXML(root = true, value = R.layout.fragment_reward_searchresults) private ViewGroup mRootView;

  @FromXML(R.id.reward_searchresults_numresultstextview) private TextView mNumResultsTextView;
  @FromXML(R.id.reward_searchresults_listview) private ListView mListView;
  @FromXML(R.id.reward_searchresults_availablepointsinnerlayout) private ViewGroup mAvailablePointsInnerLayout;

  /**
   * Key under which newInstance stores the term and onCreate reads it back.
   */
  private static final String TERM_KEY = "RewardSearchResultsFragment.TERM_KEY";

  /**
   * Defaults to empty, so with no arguments the search runs with "" and the result label leaves
   * out the query part.
   */
  @SaveInstanceState String mSearchTerm = "";
  /**
   * Message id of the search in flight, or empty when none is pending; a new request overwrites
   * it, so a reply to an earlier request no longer matches and is ignored.
   */
  private String mSearchMsgId = "";

  public static RewardSearchResultsFragment newInstance(String term) {
    RewardSearchResultsFragment frag = new RewardSearchResultsFragment();
    Bundle args = new Bundle();
    args.putString(TERM_KEY, term);
    frag.setArguments(args);
    return frag;
  }

  private final MainDrawerLayout.WindowInsetsAvailableListener mWindowInsetsAvailableListener =
  new MainDrawerLayout.WindowInsetsAvailableListener() {
    @Override
    public void onWindowInsetsAvailable(Rect insets) {

      // Insets can arrive while no view exists, when mListView cannot be used.
      if (!viewCreated()) {
        return;
      }

      // Force a bottom margin equal to insets.bottom when
      // translucent mode is in effect and the bottom inset is large.
      if (App.isTranslucentDecor() && insets.bottom > (App.getNavigationHeightIfTranslucent() + 100)) {

        // Repeats the outer test. With nav height 48 and insets.bottom 200 (over 148), the list
        // gets a 200 bottom margin and zero bottom padding; otherwise the else branch applies.
        if (insets.bottom > (App.getNavigationHeightIfTranslucent() + 100)) {
          ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
          lp.bottomMargin = insets.bottom;
          mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(), 0);
        }

      } else {
        // Inset is applied as bottom padding instead of margin, and the margin is cleared so a
        // previous translucent pass does not leave it set.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mListView.getLayoutParams();
        lp.bottomMargin = 0; // Reset bottom margin
        mListView.setPadding(mListView.getPaddingLeft(), mListView.getPaddingTop(), mListView.getPaddingRight(),
            insets.bottom);
      }
    }
  };

  @Override
  public void onSearchRewardsSuccess(String msgId, ArrayList<RewardSearchResult> items, int totalItems) {
    if (msgId.equals(mSearchMsgId)) {
      mSearchMsgId = "";

      // With the view gone, only the blocking progress is hidden; the base class is not given the
      // items and no label is touched.
      if (!viewCreated())
        setBlockingProgressVisible(false);
      else {
        notifySuperRequestSucceeded(items, totalItems);

        // Runs after the base class has the new total, since the label reads getTotalItemCount.
        updateSearchQueryAndResultCountLabel();
      }

    }
  }

  @Override
  public void onSearchRewardsError(String msgId, RequestManager.RequestError error) {
    if (msgId.equals(mSearchMsgId)) {
      mSearchMsgId = "";

      if (!viewCreated())
        setBlockingProgressVisible(false);

      else {
        // Base class records the failure first, then the error is handled for the user.
        notifySuperRequestFailed(error);
        handleRequestError(error);
      }
    }
  }

  @Override
  protected boolean requestMoreItems(int itemsPerRequest) {
    // Offset is the number of rows already loaded, so with 20 loaded and 20 per request the next
    // page starts at 20. A null id means no request was started; it is reset to "" so the
    // callbacks' equals call stays valid, and false tells the caller nothing is pending.
    mSearchMsgId = RequestManager.instance().searchRewards(getCurrentItemCount(), itemsPerRequest, mSearchTerm);
    if (mSearchMsgId == null) {
      mSearchMsgId = "";
      return false;
    } else
      return true;
  }

  @Override
  protected boolean requestInitialItems(int itemsPerRequest) {
    boolean bRetVal;
    // Offset 0 fetches the first page; null handling matches requestMoreItems.
    mSearchMsgId = RequestManager.instance().searchRewards(0, itemsPerRequest, mSearchTerm);
    if (mSearchMsgId == null) {
      mSearchMsgId = "";
      bRetVal = false;
    } else
      bRetVal = true;
    return bRetVal;
  }

  @Override
  protected void setupListItemView(int pos, View row, ViewGroup parent, Object item) {
    RewardSearchResult searchItem = (RewardSearchResult) item;

    // These columns will be used
    ImageView mainImageView = (ImageView) row.findViewById(R.id.rewardscatalog_listitem_mainimageview);// small
                                                                                                       // image
    TextView titleTextView = (TextView) row.findViewById(R.id.rewardscatalog_listitem_titletextview);
    TextView subTitleTextView = (TextView) row.findViewById(R.id.rewardscatalog_listitem_subtitletextview);
    TextView pointCostTextView = (TextView) row.findViewById(R.id.rewardscatalog_listitem_pointcosttextview);
    String imageURL;
    String name;
    int categoryNameResId;
    String pointsFormatted;

    // Prefers the small image and falls back to the large one when the small URL is empty.
    if (searchItem.getSmallImageURL().length() > 0)
      imageURL = searchItem.getSmallImageURL();
    else
      imageURL = searchItem.getLargeImageURL();

    name = searchItem.getName();
    categoryNameResId = searchItem.getCategory().getDisplayStringResId();
    pointsFormatted = searchItem.getPointsFormatted();

    // Images
    Object curViewTag = mainImageView.getTag();

    // The tag holds the URL last started for this recycled row view, so a loader starts only when
    // a rebind brings a different URL.
    if (curViewTag == null || !((String) curViewTag).equals(imageURL)) {
      mainImageView.setTag(imageURL);
      ImageLoader il = new ImageLoader(TAG + "."
          + UUID.randomUUID().toString(), mainImageView);
      il.start(imageURL);
    }

    // A null or empty name shows the unknown_product string.
    if (name != null && name.length() != 0)
      titleTextView.setText(name);
    else
      titleTextView.setText(R.string.unknown_product);

    // No brand info in this view
    subTitleTextView.setText(categoryNameResId);

    pointCostTextView.setText(pointsFormatted);

    RelativeLayout.LayoutParams rlp =
      (RelativeLayout.LayoutParams) pointCostTextView.getLayoutParams();
    // Keeps the point cost under the subtitle row.
    rlp.addRule(RelativeLayout.BELOW,
        R.id.rewardscatalog_listitem_subtitletextview);

    pointCostTextView.setLayoutParams(rlp);

    subTitleTextView.setVisibility(View.VISIBLE); // Reset,
                                                  // anyway
  }

  private void updateSearchQueryAndResultCountLabel() {
    int numResults = getTotalItemCount();

    // The results count and the "for" word
    String numResultsStr = new DecimalFormat("###,###,###,###").format(numResults);
    String resultText = numResultsStr + " " + getString(R.string.ffor)
                        + " " + mSearchTerm;
    // The query sits at the end of the text: "12 for shoes" has length 12 and "shoes" length 5, so
    // the query starts at 7; -1 marks an empty term with nothing to style.
    int queryStartIndex = mSearchTerm.length() > 0 ? resultText.length() - mSearchTerm.length() : -1;
    Typeface font = TextViewCustomFont
                    .getTypeface(getActivity(), "Solido-Bold");
    
    // Without the custom font the label is set as plain text.
    if(font == null)
      mNumResultsTextView.setText(resultText);
    else {
      // Customize (Bold font) then finish setting up
      SpannableStringBuilder ssb =
        new SpannableStringBuilder(resultText);

      // Styles just the count, from index 0 to its formatted length.
      ssb.setSpan(new SpanCustomFont(font), 0,
          numResultsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      
      if(queryStartIndex != -1)
        ssb.setSpan(new SpanCustomFont(font), queryStartIndex,
          resultText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      mNumResultsTextView.setText(ssb);
      mNumResultsTextView.setVisibility(View.VISIBLE);
    }
  }

  private final AdapterView.OnItemClickListener mOnListItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
      Log.i(TAG, "mOnListItemClickListener.onItemClick");

      // A false result from App.guardedAction drops the click.
      if (!App.guardedAction(TAG + ".mOnListItemClickListener"))
        return;

      if (!viewCreated())
        return;
      else {
        // The position is passed to getItemAt as given.
        RewardSearchResult searchItem =
            (RewardSearchResult) RewardSearchResultsFragment.this
                .getItemAt(position);
        // Navigate to the reward for this item
        App.navigateToReward(searchItem.getRewardId());
      }
    }
  };

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    Log.i(TAG, "onCreateOptionsMenu");
    // Clearing the menu here leaves this screen with no menu items.
    ActionBarManager.instance().clearMenu(menu); // Don't show a menu!
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "onCreate");
    super.onCreate(savedInstanceState);

    // Read the search term from the fragment arguments
    Bundle frgArgs = getArguments();

    // Arguments may be absent, in which case the term stays as already set.
    if (frgArgs != null) {
      mSearchTerm =
          frgArgs.getString(TERM_KEY, "");
    }

    // Needed for onCreateOptionsMenu to be called at all.
    setHasOptionsMenu(true);
  }

  @Override
  public void getDataFromResources(Resources res) {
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
    // Sets the action bar with no tabs, up navigation labelled with the rewards string, and a
    // translucent background padded against the points layout.
    ActionBarManager
    .instance()
    .beginConfiguration()
    .withoutTabs()
    .withUpNavigation(R.string.rewards, 1)
    .withTranslucentBackground()
    .withPaddedView(mAvailablePointsInnerLayout).commit();
    
    // Add extra top padding because of the translucent nav bar background
    mAvailablePointsInnerLayout.setPadding(
        mAvailablePointsInnerLayout.getPaddingLeft(),
        mAvailablePointsInnerLayout.getPaddingTop() 
        + getResources().getDimensionPixelSize(R.dimen.padding_medsmall),
        mAvailablePointsInnerLayout.getPaddingRight(),
        mAvailablePointsInnerLayout.getPaddingBottom()
        );
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Log.i(TAG, "onCreateView");
    // Must come first: mRootView and the view fields are used right after it and are not assigned
    // in this class.
    super.onCreateView(inflater, container, savedInstanceState);

    TextView ptsTxt =
      (TextView) mRootView
      .findViewById(R.id.reward_searchresults_pointstextview);

    ptsTxt.setText(App.getUser_2().getAvailablePointsFormatted());
    
    
    mListView.setOnItemClickListener(mOnListItemClickListener);

    registerListView(mListView);
    // The failure string goes to the base class for display when a search fails.
    registerStrings(getString(R.string.search_failed), "");

    registerListItemLayoutResId(R.layout.view_rewardscatalog_listitem);

    // When rows are already held, as after recreating the view, the label is rebuilt without a new
    // request.
    if (getCurrentItemCount() > 0)
      updateSearchQueryAndResultCountLabel();
    
    // Both listeners are added here and removed in onDestroyView, so callbacks come only while the
    // view exists.
    RequestManager.instance().addSearchRewardsListener(this);
    MainDrawerLayout.addWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
    
    return mRootView;
  }

  @Override
  public void onDestroyView() {
    Log.i(TAG, "onDestroyView");
    // Stops this fragment's pending image loads before the views they target go away.
    ImageLoader.cancelAll(TAG);
    RequestManager.instance().removeSearchRewardsListener(this);
    MainDrawerLayout.removeWindowInsetsAvailableListener(mWindowInsetsAvailableListener);
    super.onDestroyView();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    Log.i(TAG, "onActivityCreated");
    super.onActivityCreated(savedInstanceState);
  }

}
