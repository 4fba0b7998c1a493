/*
 * Process-wide singleton that drives the current activity's support action bar and a Toolbar
 * registered through setToolbar. Changes are batched: beginConfiguration resets the pending modes
 * to MODE_UNCHANGED, the with* builder methods record pending home, background, title and
 * drawer-lock modes, and commit applies background then home through the *Internal methods and
 * invalidates the options menu. Menu items added here, and clicks on the toolbar title, send their
 * item ids as MenuEvents through EventUtil. The activity is looked up from MainApplication on each
 * call, and search and drawer views are held only through weak references.
 */
package com.cytavan.powerup.models;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cytavan.powerup.MainApplication;
import com.cytavan.powerup.R;
import com.cytavan.utilities.constants.Localize;
import com.cytavan.utilities.events.MenuEvent;
import com.cytavan.utilities.utils.AnimUtil;
import com.cytavan.utilities.utils.EventUtil;
import com.cytavan.utilities.utils.LogUtil;
import com.cytavan.utilities.utils.ViewUtil;
import com.cytavan.utilities.utils.WindowUtil;

import java.lang.ref.WeakReference;

public class ActionBarManager implements Singleton {

  private static final String TAG = "ActionBarManager";

  // action bar 'home' state
  private static final int HOME_PROFILE = 1;
  /**
   * Values for mHomeState and mConfiguringHomeMode; commit's second switch maps HOME_PROFILE to
   * withDrawerIndicatorInternal and HOME_UP to withUpNavigationInternal.
   */
  private static final int HOME_UP = 2;

  // action bar background
  private static final int BACKGROUND_SOLID = 0;
  private static final int BACKGROUND_TRANSLUCENT = 1;
  private static final int BACKGROUND_LIGHT_SOLID = 2;

  /**
   * Sentinel for "not set". It matches no case in commit's switches, so a mode left at -1 is
   * skipped.
   */
  private static final int MODE_UNCHANGED = -1;

  private static final int SEARCH_TEXT_ALPHA = 0x77;  // 47%
  private static final int SEARCH_STORES_TEXT_ALPHA = 0xEE;  // 93%

  private static ActionBarManager sInstance;
  /**
   * Null until setToolbar is called; until then show, hide and isShown fail, and title updates
   * throw.
   */
  private Toolbar _toolbar;

  private boolean mDrawerFullyExpanded;

  /**
   * The drawable currently applied as the bar background. The *Internal background methods compare
   * against it to skip re-setting the same one, and setActionBarColorFilter tints a copy of it.
   */
  private int mBackgroundResId;

  /**
   * True only between beginConfiguration and commit.
   */
  private boolean mConfiguring;
  private int mConfiguringHomeMode;
  private int mConfiguringBackgroundMode;
  private int mConfiguringTitleResId;
  private int mConfiguringDrawerLockMode;
  /**
   * mHomeState, mTitleResId and mDrawerLockMode record the last applied state, so the *Internal
   * methods can return early when nothing would change.
   */
  private int mHomeState;
  private int mTitleResId;
  private int mDrawerLockMode;

  private WeakReference<Object> mDrawerToggleRef;

  private WeakReference<EditText> mSearchEditTextRef;

  // Whether the next cart display should be animated, resets once read
  private boolean mShouldAnimateNextCartDisplay;

  /**
   * The && short-circuits, so dispatchEvent runs only when ViewUtil.guardedAction returns true.
   * The returned value tells the menu whether the click was handled.
   */
  private final MenuItem.OnMenuItemClickListener mMenuItemClickDispatchListener = new MenuItem
      .OnMenuItemClickListener() {
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
      return ViewUtil.guardedAction(
          "ActionBarManager.sMenuItemClickDispatchListener:" + menuItem.getItemId())
          && dispatchEvent(menuItem.getItemId());
    }
  };

  private final MenuItem.OnMenuItemClickListener mMenuAddPinItemClickDispatchListener = new MenuItem
      .OnMenuItemClickListener() {
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
      return ViewUtil.guardedAction(
          "ActionBarManager.sMenuItemClickDispatchListener:" + menuItem.getItemId())
          && dispatchEvent(menuItem.getItemId());
    }
  };

  private final View.OnClickListener mBackOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      dispatchHomeClickedEvent();
    }
  };

  /**
   * The weak references start out empty rather than null, so every get() below returns null
   * instead of throwing.
   */
  private ActionBarManager() {
    mDrawerToggleRef = new WeakReference<Object>(null);
    mSearchEditTextRef = new WeakReference<EditText>(null);
    mShouldAnimateNextCartDisplay = false;
  }

  private boolean dispatchEvent(int menuItemResId) {
    return EventUtil.dispatch(new MenuEvent(menuItemResId));
  }

  /**
   * Any Throwable, or a current activity that is not an AppCompatActivity, yields null, and every
   * caller checks for null.
   */
  private ActionBar getActionBar() {

    try {
      Activity activity = MainApplication.currentActivity();
      if (activity != null && activity instanceof AppCompatActivity) {
        return ((AppCompatActivity) activity).getSupportActionBar();
      }
    } catch (Throwable e) {
      LogUtil.Log.d(TAG, "ERROR: MenuBuilder class is missing in Samsung inbuilt SDK"+e.getMessage());
    }

    return null;
  }

  private Activity getActivity() {
    return MainApplication.currentActivity();
  }

  /**
   * Needs the toolbar set; with no toolbar, getToolbar() is null and this throws
   * NullPointerException.
   */
  private TextView getTitleView() {
    return (TextView)getToolbar().findViewById(R.id.toolbar_title);
  }

  /**
   * Synchronized lazy creation means concurrent first calls share one instance.
   */
  public static synchronized ActionBarManager instance() {
    if (sInstance == null) {
      sInstance = new ActionBarManager();
    }
    return sInstance;
  }

  /**
   * Read-and-clear: the first call after animateNextCartDisplay returns true, and later calls
   * return false until it is set again.
   */
  private boolean shouldAnimateNextCartDisplay() {
    boolean animate = mShouldAnimateNextCartDisplay;
    mShouldAnimateNextCartDisplay = false;
    return animate;
  }

  /**
   * Besides setting the text, every title update makes the title clickable as the home button.
   */
  private void updateTitleView(String title) {
    getTitleView().setText(title);
    getTitleView().setOnClickListener(mBackOnClickListener);
  }

  /**
   * findItem must find R.id.action_refresh in the inflated menu, or the chained call throws
   * NullPointerException. The same pattern applies to share below.
   */
  public ActionBarManager addActionItemRefresh(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.refresh, menu);

    menu.findItem(R.id.action_refresh)
        .setOnMenuItemClickListener(mMenuItemClickDispatchListener);

    return this;
  }

  /**
   * Returns null when there is no current activity, so a chained call on the result must handle
   * null.
   */
  public ActionBarManager addActionItemSearchBopsStores(Menu menu, MenuInflater inflater) {
    Activity activity = getActivity();
    if (activity == null) {
      return null;
    }


    StringBuilder lightPaddingBuilder = new StringBuilder();
    SpannableStringBuilder searchHint = new SpannableStringBuilder(lightPaddingBuilder.append
        ("   ").append(activity.getResources().getString(R.string.zip_code)));

    return this;
  }

  public ActionBarManager addActionItemShare(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.share, menu);

    menu.findItem(R.id.action_share).setOnMenuItemClickListener(mMenuItemClickDispatchListener);

    return this;
  }

  public ActionBarManager addActionItemAddPin(Menu menu, MenuInflater inflater) {
    return this;
  }


  /**
   * A null watcher, or a search field that has been cleared or collected, makes this a no-op. The
   * other search methods below follow the same rule.
   */
  public void addSearchTextWatcher(TextWatcher towParam) {

    if (towParam == null) {
      return;
    }

    EditText searchEditText = mSearchEditTextRef.get();

    if (searchEditText != null) {
      searchEditText.addTextChangedListener(towParam);
    }
  }

  public void animateNextCartDisplay() {
    mShouldAnimateNextCartDisplay = true;
  }

  /**
   * A second call before commit logs an error and returns null, so a chain such as
   * beginConfiguration().withSolidBackground() throws instead of mixing two configurations.
   */
  public ActionBarManager beginConfiguration() {

    if (mConfiguring) {
      LogUtil.Log.e(TAG, "beginConfiguration failed: already configuring");
      return null;
    }

    mConfiguring = true;

    mConfiguringHomeMode = MODE_UNCHANGED;
    mConfiguringBackgroundMode = MODE_UNCHANGED;
    mConfiguringTitleResId = MODE_UNCHANGED;
    mConfiguringDrawerLockMode = MODE_UNCHANGED;

    return this;
  }

  /**
   * The search field belonged to the cleared menu, so its reference is dropped as well.
   */
  public ActionBarManager clearMenu(Menu menu) {
    menu.clear();

    mSearchEditTextRef = new WeakReference<EditText>(null);

    return this;
  }

  /**
   * Does nothing unless beginConfiguration was called. For example,
   * beginConfiguration().withSolidBackground().withUpNavigation(t).commit() runs
   * withSolidBackgroundInternal, then withUpNavigationInternal(t, 0), then refreshes the menu.
   */
  public void commit() {
    if (!mConfiguring) {
      return;
    }
    mConfiguring = false;

    switch (mConfiguringBackgroundMode) {
      case BACKGROUND_SOLID:
        withSolidBackgroundInternal();
        break;
      case BACKGROUND_TRANSLUCENT:
        withTranslucentBackgroundInternal();
        break;
      case BACKGROUND_LIGHT_SOLID:
        withLightSolidBackgroundInternal();
        break;
    }

    switch (mConfiguringHomeMode) {

      case HOME_PROFILE:
        withDrawerIndicatorInternal();
        break;
      case HOME_UP:
        withUpNavigationInternal(mConfiguringTitleResId, mConfiguringDrawerLockMode);
        break;
    }
    // A current activity that is null or not an AppCompatActivity raises an exception at the cast
    // or call, and it is swallowed here.
    try {
      ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }catch (Exception e){

    }
  }

  public boolean dispatchHomeClickedEvent() {
    return dispatchEvent(android.R.id.home);
  }

  /**
   * Only drops the view references; pending and applied modes are reset by init.
   */
  @Override
  public void free() {
    mDrawerToggleRef = new WeakReference<Object>(null);
    mSearchEditTextRef = new WeakReference<EditText>(null);
  }

  /**
   * The standard increment dimension, plus the status bar height when requested (WindowUtil
   * supplies it for a translucent bar). For example, 168 px plus 72 px gives 240. With no activity
   * or action bar the result is 0.
   */
  public int getActionBarHeight(boolean isWithStatusBar) {
    int actionBarHeight = 0;
    int statusBarHeight = 0;

    Activity activity = getActivity();
    ActionBar actionBar = getActionBar();

    if (activity != null && actionBar != null) {
      actionBarHeight = activity.getResources().getDimensionPixelSize(R.dimen
          .standard_vertical_increment);
      if (isWithStatusBar) {
        statusBarHeight = WindowUtil.getStatusHeightIfTranslucent(MainApplication.currentActivity(), R.dimen.standard_statusbar_height);
      }
      return actionBarHeight + statusBarHeight;
    } else {
      return 0;
    }
  }

  /**
   * Returns trimmed text, or null when no search field is attached, which is different from an
   * empty search.
   */
  public String getSearchText() {
    EditText et = mSearchEditTextRef.get();

    if (et != null) {
      return et.getText().toString().trim();
    } else {
      return null;
    }
  }
  public Toolbar getToolbar() {
    return _toolbar;
  }

  /**
   * Slides the toolbar up by its height without the status bar. Returns null when no toolbar is
   * set.
   */
  public ActionBarManager hideActionBar() {
    ViewGroup actionBar = this.getToolbar();
    if (actionBar == null) {
      return null;
    }

    AnimUtil.translate(actionBar, actionBar.getTranslationX(), -1 * getActionBarHeight(false),
        null, 0, -2, true);

    return this;
  }

  /**
   * Pending background starts as translucent, and mBackgroundResId already names the translucent
   * drawable. So a later withTranslucentBackgroundInternal skips setting it again.
   * mConfiguringHomeMode is not reset here.
   */
  @Override
  public void init() {
    mConfiguring = false;
    mConfiguringBackgroundMode = BACKGROUND_TRANSLUCENT;
    mConfiguringTitleResId = MODE_UNCHANGED;
    mConfiguringDrawerLockMode = MODE_UNCHANGED;
    mHomeState = MODE_UNCHANGED;
    mTitleResId = MODE_UNCHANGED;
    mDrawerLockMode = MODE_UNCHANGED;
    mBackgroundResId = R.drawable.actionbar_background;
    mDrawerFullyExpanded = false;
  }

  public void invalidateOptionsMenu() {
    Activity activity = getActivity();
    if (activity != null && activity instanceof AppCompatActivity) {
      ((AppCompatActivity) activity).supportInvalidateOptionsMenu();
    }
  }

  public boolean isDrawerFullyExpanded() {
    return mDrawerFullyExpanded;
  }

  /**
   * Shown means translationY is exactly 0, so a bar partway through an animation counts as hidden.
   */
  public boolean isShown() {
    ViewGroup toolbar = this.getToolbar();
    if (toolbar == null) {
      LogUtil.Log.e(TAG, "isShown failed: actionBar is null");
      return false;
    }

    return toolbar.getTranslationY() == 0;
  }

  public void removeSearchTextWatcher(TextWatcher towParam) {

    if (towParam == null) {
      return;
    }

    EditText searchEditText = mSearchEditTextRef.get();

    if (searchEditText != null) {
      searchEditText.removeTextChangedListener(towParam);
    }
  }

  public void requestFocusForSearchEditText() {
    EditText searchEditText = mSearchEditTextRef.get();

    if (searchEditText != null) {
      searchEditText.requestFocus();
    }
  }

  public boolean searchHasFocus() {
    EditText et = mSearchEditTextRef.get();

    if (et != null) {
      return et.hasFocus();
    } else {
      return false;
    }
  }

  /**
   * mutate() keeps the MULTIPLY filter from changing other users of the same drawable resource.
   * Returns the tinted drawable, or null if there is no action bar or activity.
   */
  public Drawable setActionBarColorFilter(int triggerColor) {
    Activity activity = getActivity();
    ActionBar actionBar = getActionBar();

    if (actionBar == null || activity == null) {
      LogUtil.Log.e(TAG, "setActionBarColorTint failed: actionBar or activity are null");
      return null;
    }

    showActionBar();

    Drawable bgDrawable = ContextCompat.getDrawable(activity, mBackgroundResId).mutate();
    bgDrawable.setColorFilter(triggerColor, PorterDuff.Mode.MULTIPLY);


    actionBar.setBackgroundDrawable(bgDrawable);
    return bgDrawable;
  }

  public void setSearchOnEditorActionListener(TextView.OnEditorActionListener oeaListener) {
    if (oeaListener == null) {
      return;
    }

    EditText searchEditText = mSearchEditTextRef.get();

    if (searchEditText != null) {
      searchEditText.setOnEditorActionListener(oeaListener);
    }
  }

  public void setSearchText(String string) {
    EditText et = mSearchEditTextRef.get();

    if (et != null) {
      et.setText(string);
    }
  }

  public void setToolbar(Toolbar actionBar) {
    _toolbar = actionBar;
  }

  /**
   * Animates the toolbar back to translationY 0. Returns null when no toolbar is set.
   */
  public ActionBarManager showActionBar() {
    ViewGroup actionBar = this.getToolbar();
    if (actionBar == null) {
      LogUtil.Log.e(TAG, "showActionBar failed: actionBar is null");
      return null;
    }
    AnimUtil.translate(actionBar, actionBar.getTranslationX(), 0f, null, 0, -2, true);

    return this;
  }

  /**
   * Only records the mode; nothing changes until commit.
   */
  public ActionBarManager withDrawerIndicator() {
    mConfiguringHomeMode = HOME_PROFILE;
    return this;
  }

  /**
   * Always shows the bar. If the drawer mode is already applied it returns early; otherwise it
   * switches state and clears the title.
   */
  public void withDrawerIndicatorInternal() {
    Activity activity = getActivity();
    ActionBar actionBar = getActionBar();
    Toolbar toolbar = getToolbar();
    if (activity == null || actionBar == null) {
      LogUtil.Log.e(TAG, "withDrawerIndicatorInternal failed: actionBar or activity are null");
      return;
    }

    showActionBar();

    if (mHomeState == HOME_PROFILE) {
      return;
    }

    mHomeState = HOME_PROFILE;


    updateTitleView("");
  }

  /**
   * Unlike the solid variant, only the action bar is null-checked before the activity is used.
   */
  public void withLightSolidBackgroundInternal() {
    Activity activity = getActivity();
    ActionBar actionBar = getActionBar();

    if (actionBar == null) {
      LogUtil.Log.e(TAG, "withTranslucentBackgroundInternal failed: actionBar or activity are null");
      return;
    }

    showActionBar();

    if (mBackgroundResId != R.drawable.actionbar_background_lightsolid) {
      mBackgroundResId = R.drawable.actionbar_background_lightsolid;
      actionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable
          .actionbar_background_lightsolid));
    }
  }

  /**
   * Uses the height including the status bar.
   */
  public ActionBarManager withPaddedView(View view) {
    return withPaddedView(view, true);
  }

  public ActionBarManager withSolidBackground() {
    mConfiguringBackgroundMode = BACKGROUND_SOLID;
    return this;
  }

  public void withSolidBackgroundInternal() {
    Activity activity = getActivity();
    ActionBar actionBar = getActionBar();

    if (actionBar == null || activity == null) {
      LogUtil.Log.e(TAG, "withSolidBackgroundInternal failed: actionBar or activity are null");
      return;
    }

    showActionBar();

    if (mBackgroundResId != R.drawable.actionbar_background_solid) {
      mBackgroundResId = R.drawable.actionbar_background_solid;
      actionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable
          .actionbar_background_solid));
    }
  }

  public ActionBarManager withTranslucentBackground() {
    mConfiguringBackgroundMode = BACKGROUND_TRANSLUCENT;
    return this;
  }

  public void withTranslucentBackgroundInternal() {
    Activity activity = getActivity();
    ActionBar actionBar = getActionBar();

    if (actionBar == null) {
      LogUtil.Log.e(TAG, "withTranslucentBackgroundInternal failed: actionBar or activity are null");
      return;
    }

    showActionBar();

    if (mBackgroundResId != R.drawable.actionbar_background) {
      mBackgroundResId = R.drawable.actionbar_background;
      actionBar.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable
          .actionbar_background));
    }
  }

  /**
   * Title id 0 makes withUpNavigationInternal show an empty title. The one-argument form below
   * also sets drawer lock 0.
   */
  public ActionBarManager withUpNavigation() {
    mConfiguringHomeMode = HOME_UP;
    mConfiguringDrawerLockMode = 0;
    mConfiguringTitleResId = 0;
    return this;
  }

  public ActionBarManager withUpNavigation(int titleResIdParam) {
    mConfiguringHomeMode = HOME_UP;
    mConfiguringDrawerLockMode = 0;
    mConfiguringTitleResId = titleResIdParam;
    return this;
  }

  public ActionBarManager withUpNavigation(
      int titleResIdParam, int drawerLockMode) {
    mConfiguringHomeMode = HOME_UP;
    mConfiguringDrawerLockMode = drawerLockMode;
    mConfiguringTitleResId = titleResIdParam;
    return this;
  }

  /**
   * Returns early when home mode, title and lock mode all match the last applied values. For
   * example, two commits with withUpNavigation(t) update the title once.
   */
  public void withUpNavigationInternal(int titleResId, int drawerLockMode) {
    Activity activity = getActivity();
    ActionBar actionBar = getActionBar();
    Toolbar toolbar = getToolbar();
    if (activity == null || actionBar == null) {
      LogUtil.Log.e(TAG, "withUpNavigationInternal failed: actionBar or activity are null");
      return;
    }

    showActionBar();

    if (mHomeState == HOME_UP &&
        mTitleResId == titleResId && mDrawerLockMode == drawerLockMode) {

      return;
    }


    mTitleResId = titleResId;
    mHomeState = HOME_UP;
    mDrawerLockMode = drawerLockMode;

   // title for tool bar
    String title = titleResId > 0 ? activity.getResources().getString(titleResId).toUpperCase(Localize
        .LOCALE()) : "";

    updateTitleView(title);

  }

  /**
   * Shows the bar, then replaces the view's top padding with the bar height instead of adding to
   * it, keeping the other paddings. A null view only shows the bar.
   */
  public ActionBarManager withPaddedView(View view, boolean isWithStatusBar) {
    showActionBar();

    int actionBarHeight = getActionBarHeight(isWithStatusBar);

    if (view != null) {
      view.setPadding(
          view.getPaddingLeft(),
          actionBarHeight,
          view.getPaddingRight(),
          view.getPaddingBottom());
    }

    return this;
  }

}
