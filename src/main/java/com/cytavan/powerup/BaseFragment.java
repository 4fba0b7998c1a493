/*
 * Provides a base for screen fragments that ties their view lifecycle to app-wide services: action
 * bar event dispatch, window-inset handling, the blocking progress indicator, nav bar translucency
 * and navigation tracking. Subclasses mark fields with SaveInstanceState, which are copied into
 * and out of the state Bundle by reflection keyed on package, class and field name. They also mark
 * fields with FromXML, which onCreateView inflates and binds before registering with
 * ActionBarManager. onDestroyView undoes each registration and reflectively nulls view-like
 * fields. Subclasses build their UI in createViewState1, called from onActivityCreated and again
 * from refreshViewState when a selectable page is selected.
 */
package com.cytavan.powerup;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.cytavan.powerup.utils.AlertDialogUtil;
import com.cytavan.powerup.utils.CrashLogUtil;
import com.cytavan.powerup.utils.ViewUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ActionBarEventListener so ActionBarManager can route action bar events here between
 * onCreateView and onDestroyView, and WindowInsetsAvailableListener so MainDrawerLayout can push
 * insets once setAdjustForWindowInsets has registered it.
 */
public abstract class BaseFragment extends Fragment implements ActionBarManager.ActionBarEventListener,
                                                               MainDrawerLayout.WindowInsetsAvailableListener
{
    /**
     * Held by mActionBarEventPriority until the first onCreateView replaces it with a generated
     * priority.
     */
    public static final long ACTION_BAR_EVENT_PRIORITY_UNSET = -1L;

    private static final String TAG = "BaseFragment";

    /**
     * True from onCreateView until onDestroyView; almost every public entry point checks it
     * through viewCreated() and does nothing when it is false.
     */
    private boolean mFragmentViewCreated;
    /**
     * Selection state of a selectable fragment; cleared on onDestroyView so the next selection
     * after a view rebuild is treated as a change.
     */
    private boolean mViewSelected;

    /**
     * These four fields are saved and restored by the reflective SaveInstanceState handling below,
     * so they survive fragment recreation.
     */
    @SaveInstanceState private long mActionBarEventPriority = ACTION_BAR_EVENT_PRIORITY_UNSET;
    @SaveInstanceState private int mCreateViewCallCount = 0;
    @SaveInstanceState private boolean mIsSelectable = false;
    /**
     * Tier passed to ActionBarManager.genActionBarEventPriority; setPriorityTier keeps it within 0
     * to 10.
     */
    @SaveInstanceState private long mPriorityTier = 5L;

    /**
     * Insets state set up by setAdjustForWindowInsets and read by onWindowInsetsAvailable; the
     * weak references keep no strong hold on the receiver views.
     */
    private boolean mListenForWindowInsets = false;
    private WeakReference<View> mInsetsMarginReceiverRef = new WeakReference<>(null);
    private WeakReference<View> mInsetsPaddingReceiverRef = new WeakReference<>(null);
    private Rect mInsetsBasePadding = new Rect();
    /**
     * Records whether this fragment itself turned the app's blocking progress on, so it only turns
     * off what it turned on.
     */
    private boolean mBlockingProgressVis = false;

    /**
     * Values returned by getNavBarTranslucencyMode and mapped to App calls in
     * setupNavBarTranslucency.
     */
    protected final static int NAVBAR_UNCHANGED_TRANSLUCENCY = -1;
    protected final static int NAVBAR_NOT_TRANSLUCENT = 0;
    protected final static int NAVBAR_TINTED_TRANSLUCENT = 1;
    protected final static int NAVBAR_FULLY_TRANSLUCENT = 2;

    /**
     * Create a new instance of a Fragment by class.  The Fragment must have a no-argument
     * constructor as that is used to instantiate the fragment.
     *
     * @param cls Fragment class
     * @return Fragment instance
     */
    public static BaseFragment newSelectableInstance(Class<?> cls) throws IllegalAccessException, java.lang.InstantiationException,
                                                                          ClassCastException
    {
        // Throws ClassCastException if cls does not extend BaseFragment
        Class<? extends BaseFragment> baseFragmentCls = (Class<? extends BaseFragment>) cls;

        // Class.newInstance needs an accessible no-argument constructor and throws
        // IllegalAccessException or InstantiationException otherwise.
        BaseFragment fragment = baseFragmentCls.newInstance();

        Bundle args = new Bundle();
        // Storing the flag in the arguments lets onCreate restore it when the framework recreates
        // the fragment with its saved arguments; the direct assignment below covers use before
        // onCreate runs.
        args.putSerializable("mIsSelectable", true);
        fragment.setArguments(args);
        fragment.mIsSelectable = true;

        return fragment;
    }

    @Override
    public final void onWindowInsetsAvailable(Rect insets)
    {
        // Insets are ignored until setAdjustForWindowInsets has enabled listening on a created
        // view.
        if (viewCreated() && mListenForWindowInsets)
        {
            View marginView = mInsetsMarginReceiverRef.get();
            View padView = mInsetsPaddingReceiverRef.get();

            if (marginView != null || padView != null)
            {
                // Clears the parent margins of the margin receiver before new margins are applied.
                if (marginView != null) { ViewUtil.setParentMargins(marginView, 0, 0, 0, 0); }

                // Chooses between two layouts of the bottom inset. When the decor is translucent
                // and the bottom inset exceeds the navigation height plus 100, the inset becomes
                // the margin receiver's bottom margin and the padding receiver keeps its base
                // bottom padding. Example: navigation height 48 and bottom inset 400 gives 400 >
                // 148, so the margin is 400.
                if (App.isTranslucentDecor() && insets.bottom > App.getNavigationHeightIfTranslucent() + 100)
                {
                    if (insets.bottom > App.getNavigationHeightIfTranslucent() + 100)
                    {
                        if (marginView != null)
                        {
                            ViewUtil.setMargins(marginView, Integer.MIN_VALUE, Integer.MIN_VALUE,
                                                Integer.MIN_VALUE, insets.bottom);
                        }

                        if (padView != null)
                        {
                            // Padding is always rebuilt from the base captured at registration,
                            // not from the current padding, so repeated inset callbacks do not add
                            // up.
                            ViewUtil.setPadding(padView, mInsetsBasePadding.left + insets.left,
                                                mInsetsBasePadding.top,
                                                mInsetsBasePadding.right + insets.right,
                                                mInsetsBasePadding.bottom);
                        }
                    }
                }
                else
                {
                    // Otherwise the bottom margin is zeroed and the bottom inset goes into padding
                    // instead. Example: base padding left 8, right 8, bottom 16 with insets left
                    // 0, right 0, bottom 48 gives padding 8, 8 and 64.
                    if (marginView != null)
                    {
                        ViewUtil.setMargins(marginView, Integer.MIN_VALUE, Integer.MIN_VALUE,
                                            Integer.MIN_VALUE, 0);
                    }

                    if (padView != null)
                    {
                        ViewUtil.setPadding(padView, mInsetsBasePadding.left + insets.left,
                                            mInsetsBasePadding.top,
                                            mInsetsBasePadding.right + insets.right,
                                            mInsetsBasePadding.bottom + insets.bottom);
                    }
                }
            }

            // Deliver to children if interested
            handleWindowInsets(insets);
        }
    }

    // Opportunity for children to respond to window insets if interested
    protected void handleWindowInsets(Rect insets) { }

    /**
     * Does nothing unless the view exists, so calls made before onCreateView are lost. Passing
     * false clears every receiver and unregisters from MainDrawerLayout; onDestroyView relies on
     * that path.
     */
    protected final void setAdjustForWindowInsets(boolean listen, View marginReceiver, View paddingReceiver)
    {
        if (viewCreated())
        {
            mListenForWindowInsets = listen;

            if (mListenForWindowInsets)
            {
                mInsetsMarginReceiverRef = new WeakReference<>(marginReceiver);
                mInsetsPaddingReceiverRef = new WeakReference<>(paddingReceiver);

                if (paddingReceiver != null)
                {
                    // Captures the receiver's current left, right and bottom padding as the base
                    // that onWindowInsetsAvailable adds insets to; the top slot is stored as
                    // Integer.MIN_VALUE and passed through unchanged.
                    mInsetsBasePadding = new Rect(paddingReceiver.getPaddingLeft(), Integer.MIN_VALUE,
                                                  paddingReceiver.getPaddingRight(),
                                                  paddingReceiver.getPaddingBottom());
                }

                MainDrawerLayout.addWindowInsetsAvailableListener(this);
            }
            else
            {
                mListenForWindowInsets = false;
                mInsetsMarginReceiverRef = new WeakReference<>(null);
                mInsetsPaddingReceiverRef = new WeakReference<>(null);
                mInsetsBasePadding = new Rect();
                MainDrawerLayout.removeWindowInsetsAvailableListener(this);
            }
        }
    }

    /**
     * Acts only on a created view and on the UI thread. Showing always sets the flag; hiding is
     * skipped unless this fragment showed the indicator, so onDestroyView's unconditional hide
     * cannot clear another fragment's request.
     */
    protected void setBlockingProgressVisible(boolean vis)
    {
        if (viewCreated() && App.currentThreadIsUIThread())
        {
            if (vis)
            {
                mBlockingProgressVis = true;
                App.setBlockingProgressVisible(true);
            }
            else if (mBlockingProgressVis)
            {
                mBlockingProgressVis = false;
                App.setBlockingProgressVisible(false);
            }
        }
    }

    /**
     * Priority tier is a smaller int representing the level within the event dispatch order
     * that the element will receive priority over other elements.
     *
     * Default is 5
     */
    protected void setPriorityTier(long tier)
    {
        // Out-of-range tiers are ignored silently: setPriorityTier(11) keeps the previous tier.
        // The tier only takes effect at the next onCreateView, where the priority is generated.
        if (tier < 0 || tier > 10) { return; }

        mPriorityTier = tier;
    }

    public boolean isSelectable() { return mIsSelectable; }

    protected void onSelected() { }

    protected void onDeselected() { }

    // Can be managed by parent views that host multiple BaseFragments
    public void notifySelectedChanged(boolean selected)
    {
        // Non-selectable fragments ignore this entirely. Repeating the current state is a no-op,
        // so only real transitions fire the callbacks.
        if (mIsSelectable)
        {
            if (selected && !mViewSelected)
            {
                // The flag is set before refreshViewState so selected() is already true there and
                // getNavBarTranslucencyMode picks the tinted mode. The view state is rebuilt
                // before onSelected runs, and navigation is tracked here rather than in
                // onCreateView for selectable fragments.
                mViewSelected = true;
                refreshViewState();
                onSelected();
                CrashLogUtil.trackEvent(getNavTrackingTag(), 0);
            }
            else if (!selected && mViewSelected)
            {
                mViewSelected = false;
                onDeselected();
            }
        }
    }

    /**
     * A fragment that is not selectable counts as always selected, which is what makes it apply
     * the tinted nav bar mode by default.
     */
    public boolean selected() { return !mIsSelectable || mViewSelected; }

    // Allows an enter anim to be set. Override in children.
    public int getEnterAnimResId() { return 0; }

    // Allows an exit anim to be set. Override in children.
    public int getExitAnimResId() { return 0; }

    // Allows a pop enter anim to be set. Override in children.
    public int getPopEnterAnimResId() { return 0; }

    // Allows a pop exit anim to be set. Override in children.
    public int getPopExitAnimResId() { return 0; }

    /**
     * By default a selected fragment asks for a tinted translucent nav bar, and an unselected page
     * leaves the current nav bar setting alone.
     */
    protected int getNavBarTranslucencyMode()
    {
        return (selected() ? NAVBAR_TINTED_TRANSLUCENT : NAVBAR_UNCHANGED_TRANSLUCENCY);
    }

    /**
     * Offers the result to each child BaseFragment in order, recursively through their own
     * children, and stops at the first that returns true. With no children, or none consuming it,
     * the result is false; subclasses override to consume results themselves.
     */
    public boolean onActivityResultReceived(int requestCode, int resultCode, Intent data)
    {
        boolean activityResultConsumed = false;

        // Allow any child fragments to handle the activity result first.
        FragmentManager fm = getChildFragmentManager();

        if (fm != null)
        {
            List<Fragment> fragmentList = fm.getFragments();

            if (fragmentList != null)
            {
                for (Fragment f : fragmentList)
                {
                    // Null entries in the fragment list are skipped, and only BaseFragment
                    // children are asked.
                    if (f != null && f instanceof BaseFragment &&
                        (((BaseFragment)f).onActivityResultReceived(requestCode, resultCode, data)))
                    {
                        activityResultConsumed = true;
                        break;
                    }
                }
            }
        }

        return activityResultConsumed;
    }

    /**
     * Pops the back stack of the FragmentManager that holds this fragment, not the child manager.
     * It returns false when the view is gone or the stack is empty.
     */
    public boolean onBackPressed()
    {
        boolean result = false;

        if (viewCreated())
        {
            FragmentManager fm = getFragmentManager();

            if (fm != null && fm.getBackStackEntryCount() != 0)
            {
                try
                {
                    // Exceptions from the immediate pop, such as an IllegalStateException after
                    // state has been saved, are swallowed and leave the result false.
                    result = fm.popBackStackImmediate();
                }
                catch (Exception e) { }
            }
        }

        return result;
    }

    // ActionBarEventListener.onActionBarEvent implementation
    @Override
    public boolean onActionBarEvent(int eventId)
    {
        boolean result = false;

        if (viewCreated())
        {
            // Only the Home/Up item is handled here, by treating it as a back press; subclasses
            // override this for their own items and can fall back to super.
            switch (eventId)
            {
                // Home or Up
                case android.R.id.home:
                {
                    result = onBackPressed();
                    break;
                }

                // Other action bar events handled by children
                default:
                    break;
            }
        }

        return result;
    }

    // ActionBarEventListener.getActionBarEventPriority implementation
    @Override
    public final long getActionBarEventPriority()
    {
        // Generated in onCreateView from mPriorityTier; before the first view creation it is
        // ACTION_BAR_EVENT_PRIORITY_UNSET.
        return mActionBarEventPriority;
    }

    public boolean viewCreated() { return mFragmentViewCreated; }

    /**
     * mCreateViewCallCount is restored from saved state and then incremented in onCreateView. It
     * is therefore 1 only on the first view creation, or on the first one after setToJustCreated
     * or a 401 sign-in redirect reset it to 0.
     */
    protected boolean justCreated() { return mCreateViewCallCount == 1; }

    protected void handleRequestError(RequestManager.RequestError error)
    {
        if (viewCreated())
        {
            // Only HTTP 401 is handled; other errors are left to subclasses.
            if (error.errorCode == 401)
            {
                AlertDialogUtil.showAlertDialog(null,
                                                R.string.please_verify_your_credentials_to_continue,
                                                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The dialog can outlive this fragment's view, so the click re-checks
                        // viewCreated before navigating.
                        if (BaseFragment.this.viewCreated())
                        {
                            // Navigate to sign in
                            App.navigateToFragment(new SigninFragment(), false, String.valueOf(System.nanoTime()));
                            // Resetting the count makes justCreated true again the next time this
                            // fragment's view is created. The sign-in fragment is added with a
                            // nanoTime tag so each navigation gets a distinct tag.
                            BaseFragment.this.mCreateViewCallCount = 0;
                        }
                    }
                }, null);
            }
        }
    }

    public void setToJustCreated()
    {
        // This will force create-only events to fire again
        mCreateViewCallCount = 0;
    }

    // Tag used for UI navigation tracking; may be overridden by children.
    protected String getNavTrackingTag()
    {
        // Example: class FooFragment with tag "main" yields "FooFragment::main::" followed by the
        // current milliseconds; a fragment without a tag yields "null" in the middle part.
        return new StringBuilder(this.getClass().getSimpleName())
                .append("::")
                .append(this.getTag())
                .append("::")
                .append(System.currentTimeMillis())
                .toString();
    }

    /**
     * Rebuilds the UI without recreating the view. It snapshots state into a fresh Bundle through
     * onSaveInstanceState, including subclass overrides and the annotated fields, then reapplies
     * nav bar mode and hands that Bundle to createViewState1, as onActivityCreated does after
     * recreation.
     */
    public void refreshViewState()
    {
        if (viewCreated())
        {
            Bundle bundle = new Bundle();
            onSaveInstanceState(bundle);
            setupNavBarTranslucency();
            createViewState1(bundle);
        }
    }

    /**
     * Builds or refreshes view content from the given Bundle, which is null when onActivityCreated
     * runs without saved state.
     */
    public abstract void createViewState1(Bundle args);

    // Children should override this method to get data from the itemResources object.  Called before any view
    // components are created (eg. prior to ever onCreateView call).
    protected abstract void getDataFromResources(Resources itemResources);

    /**
     * Restores the selectable flag from arguments, then lets the subclass read resources before
     * any view is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null)
        {
            mIsSelectable = args.getBoolean("mIsSelectable", false);
        }

        getDataFromResources(getResources());
    }

    /**
     * Subclasses that override this must call super, or their SaveInstanceState fields are neither
     * saved here nor restored in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        saveInstanceStateForAnnotatedFields(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Non-selectable fragments are tracked on every view creation; selectable ones are tracked
        // on selection instead.
        if (!isSelectable())
        {
            CrashLogUtil.trackEvent(getNavTrackingTag(), 0);
        }

        // Restoring before the increment means a recreated fragment whose count was saved as 1
        // comes back with 2, so justCreated is false after recreation.
        restoreInstanceStateForAnnotatedFields(savedInstanceState);
        mCreateViewCallCount++;
        mFragmentViewCreated = true;

        // The base Fragment implementation returns null. A subclass calling super gets null back
        // and returns its own root view, such as the FromXML root field that
        // initFromXMLAnnotatedFields fills just below.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        initFromXMLAnnotatedFields(inflater, container);

        // The priority is regenerated on each view creation from the current tier, before
        // registration, so ActionBarManager reads an up-to-date value.
        mActionBarEventPriority = ActionBarManager.genActionBarEventPriority(mPriorityTier);
        ActionBarManager.instance().addActionBarEventListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Nav bar mode is set before createViewState1 so the subclass builds its UI under the
        // final decor setting.
        super.onActivityCreated(savedInstanceState);
        setupNavBarTranslucency();
        createViewState1(savedInstanceState);
    }

    /**
     * Every step before the flag is cleared goes through code guarded by viewCreated(), so it must
     * run while the flag is still true. setAdjustForWindowInsets(false, ...) would otherwise skip
     * unregistering, and the blocking progress would stay visible.
     */
    @Override
    public void onDestroyView()
    {
        // Stop adjusting for window insets
        setAdjustForWindowInsets(false, null, null);
        setBlockingProgressVisible(false);

        mViewSelected = false;

        // Must appear before nullAllLeakableFields.
        mFragmentViewCreated = false;
        // Matches the registration in onCreateView so ActionBarManager stops routing events to a
        // fragment without a view.
        ActionBarManager.instance().removeActionBarEventListener(this);

        nullAllLeakableFields();

        super.onDestroyView();
    }

    /**
     * NOT_TRANSLUCENT turns off translucent decor and tint. TINTED turns both on. FULLY turns
     * decor on with tint off. UNCHANGED and unknown values make no App calls.
     */
    private void setupNavBarTranslucency()
    {
        switch (getNavBarTranslucencyMode())
        {
            case NAVBAR_NOT_TRANSLUCENT:
            {
                App.requestSetTranslucentDecor(false);
                App.setNavigationTintEnabled(false);
                break;
            }

            case NAVBAR_TINTED_TRANSLUCENT:
            {
                App.requestSetTranslucentDecor(true);
                App.setNavigationTintEnabled(true);
                break;
            }

            case NAVBAR_FULLY_TRANSLUCENT:
            {
                App.requestSetTranslucentDecor(true);
                App.setNavigationTintEnabled(false);
                break;
            }

            case NAVBAR_UNCHANGED_TRANSLUCENCY:
            default:
                break;
        }
    }

    // Puts the value of every field marked with SaveInstanceState into the bundle, according to its type.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void saveInstanceStateForAnnotatedFields(Bundle b)
    {
        // Walks from the runtime class up to BaseFragment, including it, so BaseFragment's own
        // annotated fields are saved too. getActivity() must be non-null here because the package
        // name forms part of each key.
        if (b == null) { return; }

        final String packageStr = getActivity().getPackageName();

        Log.i(TAG, "saveInstanceStateForAnnotatedFields for " + this.getClass().getSimpleName());

        for (Class<?> cls = this.getClass(); ; cls = cls.getSuperclass())
        {
            for (Field field : cls.getDeclaredFields())
            {
                SaveInstanceState annot = field.getAnnotation(SaveInstanceState.class);

                if (annot == null) { continue; }

                field.setAccessible(true);

                // The key has the form "<package>.com.cytavan.powerup.BaseFragment.mPriorityTier".
                // Including the declaring class keeps same-named fields in different classes
                // apart.
                final String key = makeBundleKey(packageStr, cls.getName(), field.getName());
                final Class<?> fieldType;
                Object val = null;

                try
                {
                    val = field.get(this);
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "saveInstanceStateForAnnotatedFields failed get val for '" + key + "' : " + ex);
                }

                // A non-Object bundleType in the annotation overrides the declared type: the value
                // is cast to it and the branch is chosen from that type.
                if (!annot.bundleType().equals(Object.class))
                {
                    fieldType = annot.bundleType();
                    val = fieldType.cast(val);
                }
                else
                {
                    fieldType = field.getType();
                }

                // -- Character --
                if (Character.class.isAssignableFrom(fieldType) || char.class.isAssignableFrom(fieldType) || val instanceof Character)
                {
                    b.putChar(key, (Character)val);
                }
                else if (char[].class.isAssignableFrom(fieldType) || val instanceof char[])
                {
                    b.putCharArray(key, (char[])val);
                }
                // -- END Character --

                // -- CharSequence --
                else if (CharSequence.class.isAssignableFrom(fieldType) || val instanceof CharSequence)
                {
                    b.putCharSequence(key, (CharSequence)val);
                }
                else if (CharSequence[].class.isAssignableFrom(fieldType) || val instanceof CharSequence[])
                {
                    b.putCharSequenceArray(key, (CharSequence[])val);
                }
                else if (instanceOfArrayList(field, CharSequence.class))
                {
                    b.putCharSequenceArrayList(key, (ArrayList<CharSequence>)val);
                }
                // -- END CharSequence --

                // -- Short --
                else if (Short.class.isAssignableFrom(fieldType) || short.class.isAssignableFrom(fieldType) || val instanceof Short)
                {
                    // Short values are stored with putShort.
                    b.putShort(key, (Short)val);
                }
                else if (short[].class.isAssignableFrom(fieldType) || val instanceof short[])
                {
                    b.putShortArray(key, (short[])val);
                }
                // -- END Short --

                // -- Byte --
                else if (Byte.class.isAssignableFrom(fieldType) || byte.class.isAssignableFrom(fieldType) || val instanceof Byte)
                {
                    b.putByte(key, (Byte) val);
                }
                else if (byte[].class.isAssignableFrom(fieldType) || val instanceof byte[])
                {
                    b.putByteArray(key, (byte[])val);
                }
                // -- END Byte --

                // -- Integer --
                else if (Integer.class.isAssignableFrom(fieldType) || int.class.isAssignableFrom(fieldType) || val instanceof Integer)
                {
                    b.putInt(key, (Integer)val);
                }
                else if (int[].class.isAssignableFrom(fieldType) || val instanceof int[])
                {
                    b.putIntArray(key, (int[])val);
                }
                else if (instanceOfArrayList(field, Integer.class))
                {
                    b.putIntegerArrayList(key, (ArrayList<Integer>)val);
                }
                // -- END Integer --

                // -- Long --
                else if (Long.class.isAssignableFrom(fieldType) || long.class.isAssignableFrom(fieldType) || val instanceof Long)
                {
                    b.putLong(key, (Long)val);
                }
                else if (long[].class.isAssignableFrom(fieldType) || val instanceof long[])
                {
                    b.putLongArray(key, (long[])val);
                }
                // -- END Long --

                // -- Float --
                else if (Float.class.isAssignableFrom(fieldType) || float.class.isAssignableFrom(fieldType) || val instanceof Float)
                {
                    b.putFloat(key, (Float)val);
                }
                else if (float[].class.isAssignableFrom(fieldType) || val instanceof float[])
                {
                    b.putFloatArray(key, (float[])val);
                }
                // -- END Float --

                // -- Double --
                else if (Double.class.isAssignableFrom(fieldType) || double.class.isAssignableFrom(fieldType) || val instanceof Double)
                {
                    b.putDouble(key, (Double)val);
                }
                else if (double[].class.isAssignableFrom(fieldType) || val instanceof double[])
                {
                    b.putDoubleArray(key, (double[])val);
                }
                // -- END Double --

                // -- String --
                else if (String.class.isAssignableFrom(fieldType) || val instanceof String)
                {
                    b.putString(key, (String)val);
                }
                else if (String[].class.isAssignableFrom(fieldType) || val instanceof String[])
                {
                    b.putStringArray(key, (String[])val);
                }
                else if (instanceOfArrayList(field, String.class))
                {
                    b.putStringArrayList(key, (ArrayList<String>)val);
                }
                // -- END String --

                // -- Boolean --
                else if (Boolean.class.isAssignableFrom(fieldType) || boolean.class.isAssignableFrom(fieldType) || val instanceof Boolean)
                {
                    b.putBoolean(key, (Boolean)val);
                }
                else if (boolean[].class.isAssignableFrom(fieldType) || val instanceof boolean[])
                {
                    b.putBooleanArray(key, (boolean[])val);
                }
                // -- END Boolean --

                // -- Parcelable --
                else if (Parcelable.class.isAssignableFrom(fieldType) || val instanceof Parcelable)
                {
                    b.putParcelable(key, (Parcelable)val);
                }
                else if (Parcelable[].class.isAssignableFrom(fieldType) || val instanceof Parcelable[])
                {
                    b.putParcelableArray(key, (Parcelable[])val);
                }
                else if (instanceOfArrayList(field, Parcelable.class))
                {
                    b.putParcelableArrayList(key, (ArrayList<? extends Parcelable>)val);
                }
                else if (instanceOfSparseArray(field, Parcelable.class))
                {
                    b.putSparseParcelableArray(key, (android.util.SparseArray<? extends Parcelable>)val);
                }
                // -- END Parcelable --

                // -- Bundle --
                else if (Bundle.class.isAssignableFrom(fieldType) || val instanceof Bundle)
                {
                    b.putBundle(key, (Bundle)val);
                }
                // -- END Bundle --

                // -- Serializable --
                else if (Serializable.class.isAssignableFrom(fieldType) || val instanceof Serializable)
                {
                    b.putSerializable(key, (Serializable) val);
                }
                // -- END Serializable --

                // -- Binder --
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                         (Binder.class.isAssignableFrom(fieldType) || val instanceof Binder))
                {
                    b.putBinder(key, (Binder)val);
                }
                // -- END Binder --

                // -- EVERYTHING ELSE --
                else
                {
                    Log.e(TAG, "saveInstanceStateForAnnotatedFields failed to save '" + key +
                               "' because type is unsupported!");
                }
            }

            // Stops after BaseFragment's own fields, so fields of the support Fragment and its
            // superclasses are never inspected.
            if (cls == BaseFragment.class) { break; }
        }
    }

    private void restoreInstanceStateForAnnotatedFields(Bundle b)
    {
        // Nothing is restored on a fresh creation, which passes a null Bundle, so field
        // initialisers stand.
        if (b == null) { return; }

        final String packageStr = getActivity().getPackageName();

        Log.i(TAG, "restoreInstanceStateForAnnotatedFields for " + this.getClass().getSimpleName());

        for (Class<?> cls = this.getClass(); ; cls = cls.getSuperclass())
        {
            for (Field field : cls.getDeclaredFields())
            {
                SaveInstanceState annot = field.getAnnotation(SaveInstanceState.class);

                if (annot == null) { continue; }

                field.setAccessible(true);

                String key = makeBundleKey(packageStr, cls.getName(), field.getName());

                try
                {
                    // Bundle.get returns the stored boxed value, which Field.set unwraps for
                    // primitive fields. A missing key yields null. That clears an object field,
                    // but for a primitive field it throws, is logged, and leaves the field
                    // unchanged.
                    field.set(this, b.get(key));
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "restoreInstanceStateForAnnotatedFields failed restore '" + key + "' : " + ex);
                }
            }

            // Mirrors the save walk exactly so every key written there is looked up here.
            if (cls == BaseFragment.class) { break; }
        }
    }

    private static String makeBundleKey(String packageName, String className, String fieldName)
    {
        // String.valueOf turns a null package name into the text "null" rather than throwing.
        return new StringBuilder(String.valueOf(packageName)).append(".").append(className).append(".").append(fieldName).toString();
    }

    private static boolean instanceOfArrayList(Field f, Class<?> genericType)
    {
        boolean result = false;

        // Only fields declared exactly as ArrayList qualify; a field declared as List or a
        // subclass of ArrayList returns false.
        if (f.getType().equals(ArrayList.class))
        {
            try
            {
                ParameterizedType genType = (ParameterizedType) f.getGenericType();
                // A raw ArrayList, or a wildcard or type-variable argument that is not a Class,
                // throws here, is logged, and gives false.
                result = genericType.isAssignableFrom((Class)genType.getActualTypeArguments()[0]);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "instanceOfArrayList problem: " + ex);
            }
        }

        return result;
    }

    private static boolean instanceOfSparseArray(Field f, Class<?> genericType)
    {
        boolean result = false;

        // Same test as instanceOfArrayList but for fields declared exactly as SparseArray.
        if (f.getType().equals(SparseArray.class))
        {
            try
            {
                ParameterizedType genType = (ParameterizedType) f.getGenericType();
                result = genericType.isAssignableFrom((Class)genType.getActualTypeArguments()[0]);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "instanceOfSparseArray problem: " + ex);
            }
        }

        return result;
    }

    private void initFromXMLAnnotatedFields(LayoutInflater inflater, ViewGroup container)
    {
        ViewGroup root = null;

        // Searches from the most derived class upward, stopping before BaseFragment, for the first
        // class that declares a FromXML root field. Only that class's FromXML fields are bound;
        // annotated fields in other classes are left alone.
        for (Class<?> cls = this.getClass(); cls != null && !cls.equals(BaseFragment.class) && !cls.equals(Object.class); cls = cls.getSuperclass())
        {
            root = null;

            for (Field field : cls.getDeclaredFields())
            {
                field.setAccessible(true);

                FromXML fromXMLAnnot = field.getAnnotation(FromXML.class);

                if (fromXMLAnnot != null && fromXMLAnnot.root())
                {
                    try
                    {
                        // An existing root value is reused; otherwise the layout resource is
                        // inflated. Because nullAllLeakableFields clears FromXML fields in
                        // onDestroyView, each new view normally inflates afresh.
                        root = (ViewGroup)field.get(this);
                    }
                    catch(Exception any)
                    {
                        Log.e(TAG, "initFromXMLAnnotatedFields failed get root: " + any);
                        root = null;
                    }

                    if (root == null)
                    {
                        try
                        {
                            // Inflating with attachToRoot false uses the container only for layout
                            // parameters; the caller returns the view for the framework to attach.
                            root = (ViewGroup) inflater.inflate(fromXMLAnnot.value(), container, false);
                            field.set(this, root);
                        }
                        catch (Exception any)
                        {
                            Log.e(TAG, "initFromXMLAnnotatedFields failed inflate root: " + any);
                            root = null;
                        }
                    }

                    // Only the first root-marked field in a class is used.
                    break;
                }
            }

            if (root != null)
            {
                for (Field field : cls.getDeclaredFields())
                {
                    field.setAccessible(true);

                    FromXML fromXMLAnnot = field.getAnnotation(FromXML.class);

                    if (fromXMLAnnot != null && !fromXMLAnnot.root())
                    {
                        // Each non-root FromXML field receives root.findViewById of its id, which
                        // is null when the id is not in the layout; a type mismatch is caught and
                        // logged.
                        try { field.set(this, root.findViewById(fromXMLAnnot.value())); }
                        catch (Exception any)
                        {
                            Log.e(TAG, "initFromXMLAnnotatedFields failed set field: " + any);
                        }
                    }
                }

                // Done.
                break;
            }
        }
    }

    /**
     * Covers only classes below BaseFragment, so BaseFragment's own fields, including the weak
     * references, are untouched.
     */
    private void nullAllLeakableFields()
    {
        for (Class<?> cls = this.getClass(); cls != null && cls != BaseFragment.class && cls != Object.class;
             cls = cls.getSuperclass())
        {
            for (Field field : cls.getDeclaredFields())
            {
                // Don't bother with final fields
                if (!Modifier.isFinal(field.getModifiers()))
                {
                    field.setAccessible(true);

                    try
                    {
                        // Null out views, adapters, layouts, drawables and bitmaps
                        String fieldTypeName = field.getType().getSimpleName();

                        // Matching is by substring of the declared type's simple name, so types
                        // such as TextView, LinearLayout or ArrayAdapter are cleared without
                        // reading their value.
                        if (field.getAnnotation(FromXML.class) != null || fieldTypeName.contains("Adapter") ||
                            fieldTypeName.contains("View") || fieldTypeName.contains("Layout"))
                        {
                            field.set(this, null);
                        }
                        else
                        {
                            Class<Drawable> drawableClass = Drawable.class;
                            // For other declared types the current value is checked, so an
                            // Object-typed field holding a Bitmap or Drawable is also cleared.
                            // Primitive fields box to values that match none of these checks and
                            // are kept.
                            Object fieldVal = field.get(this);

                            if (drawableClass.isInstance(fieldVal) || Bitmap.class.isInstance(fieldVal) ||
                                View.class.isInstance(fieldVal) || Adapter.class.isInstance(fieldVal) ||
                                PagerAdapter.class.isInstance(fieldVal))
                            {
                                field.set(this, null);
                            }
                        }
                    }
                    catch (Exception any) { }
                }
            }
        }
    }
}
