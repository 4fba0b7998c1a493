/*
 * A vertical row whose first child is a clickable title and whose other children are shown by
 * animating the row's height between a collapsed height and an expanded height. The title is
 * either a text view with a plus or minus icon, or an inflated custom layout next to a plus or
 * minus image. Clicks, expand() and collapse() all run through toggleExpansion. It refuses while
 * an animation is running or while a height is still zero, and the refused request waits in
 * mPendingAction until the animation ends or a posted main-thread message retries it. Expanding a
 * row collapses its sibling rows, and onLayout picks the divider background from the row's
 * position.
 */
package com.cytavan.powerup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavan.powerup.utils.AnimUtil;

import java.lang.ref.WeakReference;

/**
 * ExpandableLinearLayout represents an expandable view, or "row", that always displays a title view
 * at its top and expands or collapses to reveal additional views when the title is clicked. The
 * title may be a simple String or a custom layout. <br/> Whenever an ExpandableLinearLayout
 * expands, its sibling ExpandableLinearLayouts (also those wrapped in a FrameLayout) are
 * automatically collapsed.
 */
public class ExpandableLinearLayout extends LinearLayout {
    private static final String TAG = "ExpandableLinearLayout";

    /**
     * Codes for the request that waits in mPendingAction until toggleExpansion can run it.
     */
    private static final int PENDING_ACTION_NONE = 0;
    private static final int PENDING_ACTION_EXPAND = 1;
    private static final int PENDING_ACTION_COLLAPSE = 2;

    private Context mContext;
    private View mTitleView;
    private int mCustomTitleLayoutResId;
    private int mLeftRightMargin;
    private int mAnimDur;
    private Interpolator mInterpolator;
    private ExpansionChangeListener mListener;
    /**
     * Holds one of the PENDING_ACTION codes. expand() and collapse() set it when toggleExpansion
     * refuses them, and executePendingAction reads it.
     */
    private int mPendingAction = PENDING_ACTION_NONE;
    /**
     * True from the start of a height animation until mAnimatorListenerAdapter sees it end. While
     * it is true, toggleExpansion returns false.
     */
    private boolean mAnimating;
    private boolean mExpanded;
    private boolean mIncludeBottomDiv;
    private boolean mIncludeTopDiv;
    private boolean mIncludeContentMargins;
    private int mDrawablePadding;

    /**
     * Weak references so the icons can be reclaimed. getDrawablePlus and getDrawableMinus reload
     * them from resources when a reference has been cleared.
     */
    private WeakReference<Drawable> mDrawableLeftRef;
    private WeakReference<Drawable> mDrawablePlusRef;
    private WeakReference<Drawable> mDrawableMinusRef;

    private int mTitleColor;
    private int mTitleColorExpanded;
    /**
     * Integer.MAX_VALUE means no background color was given. Each place that applies a background
     * checks for it and leaves the current background alone when it finds it.
     */
    private int mTitleBackgroundColor;
    private int mTitleBackgroundColorExpanded;

    /**
     * When greater than zero, getExpandedHeight returns this value instead of summing the
     * children.
     */
    private int mExpandedHeight;
    private ImageView mPlusOrMinusImageView;

    /**
     * Each constructor sets the defaults before it calls init, because init reads mTitleColor,
     * mCustomTitleLayoutResId, mIncludeContentMargins and mDrawablePlusRef while it builds the
     * title.
     */
    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDrawableLeftRef = new WeakReference<Drawable>(null);
        mDrawablePlusRef = new WeakReference<Drawable>(null);
        mDrawableMinusRef = new WeakReference<Drawable>(null);
        mTitleColor = Color.BLACK;
        mTitleColorExpanded = Color.BLACK;
        mTitleBackgroundColor = Integer.MAX_VALUE;
        mTitleBackgroundColorExpanded = Integer.MAX_VALUE;
        mCustomTitleLayoutResId = -1;
        mIncludeBottomDiv = true;
        mIncludeTopDiv = true;
        mIncludeContentMargins = true;
        init(context, attrs, null);
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDrawableLeftRef = new WeakReference<Drawable>(null);
        mDrawablePlusRef = new WeakReference<Drawable>(null);
        mDrawableMinusRef = new WeakReference<Drawable>(null);
        mTitleColor = Color.BLACK;
        mTitleColorExpanded = Color.BLACK;
        mTitleBackgroundColor = Integer.MAX_VALUE;
        mTitleBackgroundColorExpanded = Integer.MAX_VALUE;
        mCustomTitleLayoutResId = -1;
        mIncludeBottomDiv = true;
        mIncludeTopDiv = true;
        mIncludeContentMargins = true;
        init(context, attrs, null);
    }

    /**
     * The String constructors pass no attributes, so the given title and defaults are used as they
     * are, and "NEEDS TITLE" is shown when the title is null or empty.
     */
    public ExpandableLinearLayout(Context context, String title) {
        super(context);
        mDrawableLeftRef = new WeakReference<Drawable>(null);
        mDrawablePlusRef = new WeakReference<Drawable>(null);
        mDrawableMinusRef = new WeakReference<Drawable>(null);
        mTitleColor = Color.BLACK;
        mTitleColorExpanded = Color.BLACK;
        mTitleBackgroundColor = Integer.MAX_VALUE;
        mTitleBackgroundColorExpanded = Integer.MAX_VALUE;
        mCustomTitleLayoutResId = -1;
        mIncludeBottomDiv = true;
        mIncludeTopDiv = true;
        mIncludeContentMargins = true;
        init(context, null, title);
    }

    public ExpandableLinearLayout(Context context, String title, int color) {
        super(context);
        mDrawableLeftRef = new WeakReference<Drawable>(null);
        mDrawablePlusRef = new WeakReference<Drawable>(null);
        mDrawableMinusRef = new WeakReference<Drawable>(null);
        mTitleColor = color;
        mTitleColorExpanded = color;
        mTitleBackgroundColor = Integer.MAX_VALUE;
        mTitleBackgroundColorExpanded = Integer.MAX_VALUE;
        mCustomTitleLayoutResId = -1;
        mIncludeBottomDiv = true;
        mIncludeTopDiv = true;
        mIncludeContentMargins = true;
        init(context, null, title);
    }

    /**
     * includeBottomDiv is applied after init. With no attributes init leaves it alone, and
     * onLayout reads it later to choose the background.
     */
    public ExpandableLinearLayout(Context context, String title, int color, boolean includeBottomDiv) {
        super(context);
        mDrawableLeftRef = new WeakReference<Drawable>(null);
        mDrawablePlusRef = new WeakReference<Drawable>(null);
        mDrawableMinusRef = new WeakReference<Drawable>(null);
        mTitleColor = color;
        mTitleColorExpanded = color;
        mTitleBackgroundColor = Integer.MAX_VALUE;
        mTitleBackgroundColorExpanded = Integer.MAX_VALUE;
        mCustomTitleLayoutResId = -1;
        mIncludeBottomDiv = true;
        mIncludeTopDiv = true;
        mIncludeContentMargins = true;
        init(context, null, title);
        mIncludeBottomDiv = includeBottomDiv;
    }

    /**
     * expandedHeight is stored after init. Any value above zero becomes the fixed target that
     * expanding animates to.
     */
    public ExpandableLinearLayout(Context context, String title, int color, boolean includeBottomDiv, int expandedHeight) {
        super(context);
        mDrawableLeftRef = new WeakReference<Drawable>(null);
        mDrawablePlusRef = new WeakReference<Drawable>(null);
        mDrawableMinusRef = new WeakReference<Drawable>(null);
        mTitleColor = color;
        mTitleColorExpanded = color;
        mTitleBackgroundColor = Integer.MAX_VALUE;
        mTitleBackgroundColorExpanded = Integer.MAX_VALUE;
        mCustomTitleLayoutResId = -1;
        mIncludeBottomDiv = true;
        mIncludeTopDiv = true;
        mIncludeContentMargins = true;
        init(context, null, title);
        mExpandedHeight = expandedHeight;
        mIncludeBottomDiv = includeBottomDiv;
    }

    /**
     * Builds the title view, reads the dimensions and animation settings, and inserts the title as
     * child 0. In the layout editor it returns at once, leaving the title unbuilt, which is why
     * other overrides also check isInEditMode.
     */
    private void init(Context context, AttributeSet attrs, String title) {
        // Workaround for WYSIWYG
        if (isInEditMode()) {
            return;
        }

        Drawable drawableLeft = null;
        // Values from XML replace the defaults the constructor set, including any title passed in.
        // Each index is read with the same default the constructors use.
        if (attrs != null) {
            // Attribute indices within R.styleable.ExpandableLinearLayout
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLinearLayout);
            title = a.getString(0);
            mTitleBackgroundColor = a.getColor(1, Integer.MAX_VALUE);
            mTitleBackgroundColorExpanded = a.getColor(2, Integer.MAX_VALUE);
            mTitleColor = a.getColor(3, Color.BLACK);
            mTitleColorExpanded = a.getColor(4, Color.BLACK);
            mIncludeContentMargins = a.getBoolean(8, true);
            mIncludeBottomDiv = a.getBoolean(6, true);
            mIncludeTopDiv = a.getBoolean(7, true);
            mExpandedHeight = a.getDimensionPixelSize(5, 0);
            drawableLeft = a.getDrawable(9);
            mDrawablePadding = a.getDimensionPixelSize(10, 0);
            mCustomTitleLayoutResId = a.getResourceId(11, -1);
            a.recycle();
        }
        if (title == null || title.length() == 0) {
            title = "NEEDS TITLE";
        }

        mContext = context;
        Resources res = mContext.getResources();
        mLeftRightMargin = res.getDimensionPixelSize(R.dimen.padding_med);
        mAnimDur = res.getInteger(android.R.integer.config_shortAnimTime);
        mInterpolator = AnimationUtils.loadInterpolator(mContext, android.R.interpolator.decelerate_quad);

        // Configure orientation and title
        setOrientation(LinearLayout.VERTICAL);
        // -1 means no custom title layout was given, so a text title is built. It gets the
        // standard row height and shows the left drawable, with the plus icon at its right end.
        if (mCustomTitleLayoutResId == -1) {
            TextViewCustomFont tvcf = new TextViewCustomFont(mContext);
            mTitleView = tvcf;
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    res.getDimensionPixelSize(R.dimen.standard_row_height));
            tvcf.setLayoutParams(lllp);
            tvcf.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.text_med));
            tvcf.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            tvcf.setTextColor(mTitleColor);
            tvcf.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, getDrawablePlus(), null);
            tvcf.setCompoundDrawablePadding(mDrawablePadding);
            tvcf.setText(title);
            mDrawableLeftRef = new WeakReference<Drawable>(drawableLeft);
            // When content margins are off, addView adds no margins, so the title is inset by
            // padding instead. Either way the title text sits mLeftRightMargin in from each side.
            if (!mIncludeContentMargins) {
                mTitleView.setPadding(mTitleView.getPaddingLeft() + mLeftRightMargin, mTitleView.getPaddingTop(),
                        mTitleView.getPaddingRight() + mLeftRightMargin, mTitleView.getPaddingBottom());
            }
        } else {
            LinearLayout ll = new LinearLayout(mContext);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            mTitleView = ll;
            LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mTitleView.setLayoutParams(lllp);
            // Inflated with this row as parent only to get fitting layout params, and not
            // attached. A width of 0 with weight 1 lets it fill the width the plus or minus image
            // leaves free.
            final View customView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    mCustomTitleLayoutResId, this, false);
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            customView.setLayoutParams(flp);
            mPlusOrMinusImageView = new ImageView(mContext);
            LinearLayout.LayoutParams flp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPlusOrMinusImageView.setLayoutParams(flp1);
            mPlusOrMinusImageView.setImageDrawable(getDrawablePlus());
            mPlusOrMinusImageView.setPadding(0, 0, App.dpToPx(4), 0);
            ((ViewGroup) mTitleView).addView(customView);
            ((ViewGroup) mTitleView).addView(mPlusOrMinusImageView);
            ViewTreeObserver vto = customView.getViewTreeObserver();
            // The custom title's height is known only after layout, so this one-shot pre-draw
            // listener copies it into the title container's height. getCollapsedHeight reads that
            // value, and the row is then resized to match its current state.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewTreeObserver vto = customView.getViewTreeObserver();
                    vto.removeOnPreDrawListener(this);
                    customView.measure(customView.getWidth(), 0);
                    mTitleView.getLayoutParams().height = customView.getMeasuredHeight();
                    if (mExpanded) {
                        setHeightImmediate(getExpandedHeight());
                    } else {
                        setHeightImmediate(getCollapsedHeight());
                    }
                    customView.requestLayout();
                    // Returning false cancels this drawing pass, so the next one draws with the
                    // corrected heights.
                    return false;
                }
            });

        }
        // A click on the title toggles through toggleExpansion, so clicks are ignored while an
        // animation runs.
        mTitleView.setOnClickListener(mToggleOnClickListener);

        if (mTitleBackgroundColor != Integer.MAX_VALUE) {
            mTitleView.setBackgroundColor(mTitleBackgroundColor);
        }
        // This goes through the three-argument addView override below, so the title also gets the
        // left and right margins when content margins are on.
        addView(mTitleView, 0);
    }

    /**
     * Returns the cached plus icon, reloading it and storing a fresh weak reference when the old
     * one has been cleared. getDrawableMinus works the same way.
     */
    private Drawable getDrawablePlus() {
        Drawable plus = mDrawablePlusRef.get();
        if (plus == null) {
            plus = getResources().getDrawable(R.drawable.icon_plus_red);
            mDrawablePlusRef = new WeakReference<Drawable>(plus);
        }
        return plus;
    }

    private Drawable getDrawableMinus() {
        Drawable minus = mDrawableMinusRef.get();
        if (minus == null) {
            minus = getResources().getDrawable(R.drawable.icon_minus_red);
            mDrawableMinusRef = new WeakReference<Drawable>(minus);
        }
        return minus;
    }

    /**
     * Shows the minus icon when expanded and the plus icon when collapsed, on whichever title form
     * init built.
     */
    private void updateTitlePlusOrMinus() {
        if (mCustomTitleLayoutResId == -1) {
            ((TextView) mTitleView).setCompoundDrawablesWithIntrinsicBounds(mDrawableLeftRef.get(), null, (mExpanded) ? getDrawableMinus()
                    : getDrawablePlus(), null);
        } else {
            mPlusOrMinusImageView.setImageDrawable((mExpanded) ? getDrawableMinus() : getDrawablePlus());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Workaround for WYSIWYG
        if (isInEditMode()) {
            return;
        }

        // Finds this row among its parent's children and looks for a later sibling that is also an
        // ExpandableLinearLayout. A row with no such sibling after it counts as the last one.
        ViewParent parentObj = getParent();
        if (parentObj != null && parentObj instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) parentObj;
            int thisIndex = -1;
            int upperSiblingIndex = -1;
            for (int i = 0; i < parent.getChildCount(); ++i) {
                View child = parent.getChildAt(i);
                if (child != null) {
                    if (child == this) {
                        thisIndex = i;
                    } else if (thisIndex != -1 && i > thisIndex && child instanceof ExpandableLinearLayout) {
                        upperSiblingIndex = i;
                        break;
                    }
                }
            }

            // For three sibling rows A, B and C with both dividers on, A and B get topdivnormal
            // and C gets topbottomdivnormal. With the bottom divider off, C also gets
            // topdivnormal. With the top divider off and the bottom on, only C gets a divider.
            if (!mIncludeBottomDiv && !mIncludeTopDiv) {
                setBackgroundResource(0);
            } else if (upperSiblingIndex == -1 && mIncludeBottomDiv) {
                // last one
                setBackgroundResource(R.drawable.topbottomdivnormal);
            } else if (mIncludeTopDiv) {
                // parent and middle ones
                setBackgroundResource(R.drawable.topdivnormal);
            } else {
                setBackgroundResource(0);
            }
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Workaround for WYSIWYG
        if (isInEditMode()) {
            super.addView(child, index, params);
            return;
        }

        // Widens the left and right margins of every child added outside the layout editor,
        // including the title and children inflated from XML, by the padding_med dimension. The
        // params are expected to be LinearLayout.LayoutParams.
        if (mIncludeContentMargins) {
            LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) params;
            lllp.leftMargin += mLeftRightMargin;
            lllp.rightMargin += mLeftRightMargin;
        }
        super.addView(child, index, params);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Workaround for WYSIWYG
        if (!isInEditMode()) {
            // Set height for uniformity
            params.height = mContext.getResources().getDimensionPixelSize(R.dimen.standard_row_height);
        }
        super.setLayoutParams(params);
    }

    /**
     * Requests a layout because onLayout is where the divider background is chosen.
     * setBottomDivIncluded works the same way.
     */
    public void setTopDivIncluded(boolean included) {
        if (mIncludeTopDiv != included) {
            mIncludeTopDiv = included;
            requestLayout();
        }
    }

    public void setBottomDivIncluded(boolean included) {
        if (mIncludeBottomDiv != included) {
            mIncludeBottomDiv = included;
            requestLayout();
        }
    }

    /**
     * The new color is stored, but it is applied now only if the row is collapsed. Otherwise the
     * next collapse through toggleExpansion or collapseImmediate applies it. The three setters
     * below follow the same rule for their state.
     */
    public void setTitleBackgroundColor(int color) {
        mTitleBackgroundColor = color;
        if (!mExpanded) {
            mTitleView.setBackgroundColor(mTitleBackgroundColor);
        }
    }

    public void setTitleBackgroundColorExpanded(int color) {
        mTitleBackgroundColorExpanded = color;
        if (mExpanded) {
            mTitleView.setBackgroundColor(mTitleBackgroundColorExpanded);
        }
    }

    /**
     * Only the text title has a text color, so on a custom title the value is stored but never
     * shown.
     */
    public void setTitleColor(int color) {
        mTitleColor = color;
        if (!mExpanded && mTitleView instanceof TextView) {
            ((TextView) mTitleView).setTextColor(mTitleColor);
        }
    }

    public void setTitleColorExpanded(int color) {
        mTitleColorExpanded = color;
        if (mExpanded && mTitleView instanceof TextView) {
            ((TextView) mTitleView).setTextColor(mTitleColorExpanded);
        }
    }

    /**
     * Has no effect on a custom title layout.
     */
    public void setTitle(String title) {
        if (mTitleView instanceof TextView) {
            ((TextView) mTitleView).setText(title);
        }
    }

    public void setExpansionChangeListener(ExpansionChangeListener listener) {
        mListener = listener;
    }

    /**
     * Expands the row with animation if it isn't already expanded. If the row can't be expanded
     * yet, the expansion is kept pending and retried later.
     */
    public void expand() {
        // Toggle will return true and the animations will run if the height
        // values are valid.
        if (!mExpanded && !toggleExpansion()) {
            // Set after toggleExpansion has returned false. Any retry message it posted runs later
            // and finds EXPAND here, and an animation that is still running runs it when it ends.
            mPendingAction = PENDING_ACTION_EXPAND;
        } else {
            // Reached when the row is already expanded or the toggle has started. Clearing the
            // code cancels a pending collapse so that a later retry does not undo this request.
            mPendingAction = PENDING_ACTION_NONE;
        }
    }

    /**
     * Collapses the row with animation if it isn't already collapsed. If the row can't be collapsed
     * yet, the collapse is kept pending and retried later.
     */
    public void collapse() {
        // Toggle will return true and the animations will run if the height
        // values are valid.
        if (mExpanded && !toggleExpansion()) {
            // Same as expand: the stored code is replayed by the posted retry or by the end of the
            // running animation.
            mPendingAction = PENDING_ACTION_COLLAPSE;
        } else {
            // Reached when the row is already collapsed or the toggle has started. This cancels
            // any pending expand.
            mPendingAction = PENDING_ACTION_NONE;
        }
    }

    /**
     * Expands the row without animation if not already expanded, setting the layout param height
     * directly. Waits for the next layout if the expanded height is not yet known.
     */
    public void expandImmediate() {
        // Unlike toggleExpansion, this ignores mAnimating, skips the listener callbacks and does
        // not collapse siblings.
        if (!mExpanded) {
            int expandedHeight = getExpandedHeight();
            if (expandedHeight == 0) {
                // Expanded height is still zero, so we'll run this again when
                // the layout has been established.
                ViewTreeObserver vto = getViewTreeObserver();
                // A one-shot global layout listener that removes itself and then calls
                // expandImmediate again. The removal method's name depends on the API level.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver obs = getViewTreeObserver();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                        expandImmediate();
                    }
                });
            } else {
                // Sets the state first so that updateTitlePlusOrMinus shows the minus icon, and
                // drops any pending action so a later retry cannot reverse this change.
                mExpanded = true;
                mPendingAction = PENDING_ACTION_NONE;
                setHeightImmediate(expandedHeight);
                updateTitlePlusOrMinus();
                if (mExpanded) {
                    if (mTitleView instanceof TextView) {
                        ((TextView) mTitleView).setTextColor(mTitleColorExpanded);
                    }
                    if (mTitleBackgroundColorExpanded != Integer.MAX_VALUE) {
                        mTitleView.setBackgroundColor(mTitleBackgroundColorExpanded);
                    }
                } else {
                    if (mTitleView instanceof TextView) {
                        ((TextView) mTitleView).setTextColor(mTitleColor);
                    }
                    if (mTitleBackgroundColor != Integer.MAX_VALUE) {
                        mTitleView.setBackgroundColor(mTitleBackgroundColor);
                    }
                }
            }
        }
    }

    /**
     * Collapses the row without animation if not already collapsed, setting the layout param
     * height directly. Waits for the next layout if the collapsed height is not yet known.
     */
    public void collapseImmediate() {
        if (mExpanded) {
            int collapsedHeight = getCollapsedHeight();
            if (collapsedHeight == 0) {
                // Collapsed height is still zero, so we'll run this again
                // when the layout has been established.
                ViewTreeObserver vto = getViewTreeObserver();
                // Same one-shot retry as in expandImmediate, waiting until the title has a
                // measured height.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver obs = getViewTreeObserver();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                        collapseImmediate();
                    }
                });
            } else {
                // Sets the state first so that updateTitlePlusOrMinus shows the plus icon, and
                // drops any pending action.
                mExpanded = false;
                mPendingAction = PENDING_ACTION_NONE;
                setHeightImmediate(collapsedHeight);
                updateTitlePlusOrMinus();
                if (mExpanded) {
                    if (mTitleView instanceof TextView) {
                        ((TextView) mTitleView).setTextColor(mTitleColorExpanded);
                    }
                    if (mTitleBackgroundColorExpanded != Integer.MAX_VALUE) {
                        mTitleView.setBackgroundColor(mTitleBackgroundColorExpanded);
                    }
                } else {
                    if (mTitleView instanceof TextView) {
                        ((TextView) mTitleView).setTextColor(mTitleColor);
                    }
                    if (mTitleBackgroundColor != Integer.MAX_VALUE) {
                        mTitleView.setBackgroundColor(mTitleBackgroundColor);
                    }
                }
            }
        }
    }

    /**
     * Manually override the expanded height. Note: This height should include the collapsed height
     * of the row.
     */
    public void setExpandedHeight(int expandedHeight) {
        // A value of 0 or less makes getExpandedHeight compute the height from the children again.
        // The value is read only when the next expansion starts.
        mExpandedHeight = expandedHeight;
    }

    /**
     * Replays the request through expand() or collapse(), so their state checks run again. A
     * request made stale by a later call does nothing.
     */
    private void executePendingAction() {
        if (mPendingAction == PENDING_ACTION_EXPAND) {
            expand();
        } else if (mPendingAction == PENDING_ACTION_COLLAPSE) {
            collapse();
        }
    }

    private final View.OnClickListener mToggleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleExpansion();
        }
    };

    /**
     * Runs when the height animation ends. It clears mAnimating before it notifies and retries, so
     * a pending action replayed here can start a new animation.
     */
    private final AnimatorListenerAdapter mAnimatorListenerAdapter = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
            mAnimating = false;
            if (mListener != null) {
                mListener.afterExpansionChange(ExpandableLinearLayout.this, mExpanded);
            }
            executePendingAction();
        }
    };

    /**
     * Run the animations on the title text for plus/minus and expanding/collapsing the row if not
     * currently animating. A pending action is executed once the animation ends. Note: when this
     * row expands, all sibling ExpandableLinearLayouts are collapsed.
     * 
     * @return Returns true if the animations should have begun and false if the request was not
     *         possible (e.g. already animating or not ready to be measured yet)
     */
    private boolean toggleExpansion() {
        // Returns false without posting a retry. The pending action is then run by
        // mAnimatorListenerAdapter when the animation ends.
        if (mAnimating) {
            return false;
        }

        int collapsedHeight = getCollapsedHeight();
        int expandedHeight = getExpandedHeight();
        int curHeight = getHeight();

        // Some heights haven't been measured yet.  Try again after the layout is complete.
        if (collapsedHeight == 0 || expandedHeight == 0 || curHeight == 0) {
            // Posts a retry to the main looper. expand() or collapse() stores the pending code
            // after this returns false, so the message finds it, and each refused retry posts
            // again until all three heights are non-zero. A refused click leaves the code NONE, so
            // its message does nothing.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    executePendingAction();
                }
            });
            return false;
        }

        // State flips before any listener call, so beforeExpansionChange and onExpansionChange
        // both receive the new state.
        mAnimating = true;
        mExpanded = !mExpanded;
        if (mListener != null) {
            mListener.beforeExpansionChange(this, mExpanded);
        }
        
        updateTitlePlusOrMinus();

        // Animates this row's height from its current height to the height for the new state over
        // the platform's short animation time, slowing down as it ends. The attached adapter
        // finishes the toggle.
        AnimUtil.playFloatAnim(this, AnimUtil.HEIGHT_PROPERTY, (float) curHeight, (float) ((mExpanded) ? getExpandedHeight()
                : getCollapsedHeight()), (long) mAnimDur, null, mInterpolator, false).addListener(mAnimatorListenerAdapter);

        if (mListener != null) {
            mListener.onExpansionChange(this, mExpanded);
        }

        // Switches the title colors for the new state. A background color left unset keeps the
        // current background.
        if (mExpanded) {
            if (mTitleView instanceof TextView) {
                ((TextView) mTitleView).setTextColor(mTitleColorExpanded);
            }
            if (mTitleBackgroundColorExpanded != Integer.MAX_VALUE) {
                mTitleView.setBackgroundColor(mTitleBackgroundColorExpanded);
            }
        } else {
            if (mTitleView instanceof TextView) {
                ((TextView) mTitleView).setTextColor(mTitleColor);
            }
            if (mTitleBackgroundColor != Integer.MAX_VALUE) {
                mTitleView.setBackgroundColor(mTitleBackgroundColor);
            }
        }

        // Collapse all siblings
        if (mExpanded) {
            // Starts from the parent, or from the grandparent when this row is wrapped in a
            // FrameLayout, so wrapped rows still find the siblings they share.
            ViewParent parentObj = getParent();

            // Look past a wrapping FrameLayout
            if (parentObj != null && parentObj instanceof FrameLayout) {
                parentObj = ((FrameLayout) parentObj).getParent();
            }

            if (parentObj != null && parentObj instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) parentObj;
                for (int i = 0; i < parent.getChildCount(); ++i) {
                    View child = parent.getChildAt(i);

                    // Siblings may be wrapped in a FrameLayout too
                    if (child != null && child != this && child instanceof FrameLayout) {
                        // A wrapped sibling is reached through its first child only.
                        child = ((FrameLayout) child).getChildAt(0);
                    }

                    // collapse() does nothing on rows already collapsed. If a sibling is
                    // animating, its collapse is kept pending and runs when its animation ends.
                    if (child != null && child != this && child instanceof ExpandableLinearLayout) {
                        ((ExpandableLinearLayout) child).collapse();
                    }
                }
            }
        }

        return true;
    }

    /**
     * The text title uses its measured height. The custom title uses the height that the pre-draw
     * listener in init copied into its layout params.
     */
    public int getCollapsedHeight() {
        return (mCustomTitleLayoutResId == -1) ? mTitleView.getMeasuredHeight() : mTitleView.getLayoutParams().height;
    }

    /**
     * Returns the override when it is set. Otherwise it sums the heights of the visible children,
     * each with its top and bottom margins, so children that are not visible are not counted.
     */
    public int getExpandedHeight() {
        // Use override if set
        if (mExpandedHeight > 0) {
            return mExpandedHeight;
        }
        if (mCustomTitleLayoutResId != -1) {
            int totalHeight = 0;
            // Skips child 0, the custom title, and adds getCollapsedHeight for it instead. For a
            // 48px title and one visible 100px child with an 8px top margin, this gives 108 + 48 =
            // 156.
            for (int i = 1; i < getChildCount(); ++i) {
                View child = getChildAt(i);
                if (child.getVisibility() == LinearLayout.VISIBLE) {
                    LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) child.getLayoutParams();
                    totalHeight += child.getMeasuredHeight() + lllp.topMargin + lllp.bottomMargin;
                }
            }
            totalHeight += getCollapsedHeight();
            return totalHeight;
        }
        int totalHeight = 0;
        // Here the title, child 0, is counted by its measured height. With the same children this
        // also gives 48 + 100 + 8 = 156.
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == LinearLayout.VISIBLE) {
                LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) child.getLayoutParams();
                totalHeight += child.getMeasuredHeight() + lllp.topMargin + lllp.bottomMargin;
            }
        }

        return totalHeight;
    }

    /**
     * Writes the height straight into the current layout params, bypassing the setLayoutParams
     * override that would reset it to the row height. It does nothing while the row has no layout
     * params.
     */
    private void setHeightImmediate(int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.height = height;
            requestLayout();
        }
    }

    /**
     * For each animated toggle, beforeExpansionChange and onExpansionChange run when it starts,
     * and afterExpansionChange runs when the animation ends. All three get the new state. The
     * immediate methods call none of them.
     */
    interface ExpansionChangeListener {
        public void beforeExpansionChange(ExpandableLinearLayout view, boolean expanded);

        public void onExpansionChange(ExpandableLinearLayout view, boolean expanded);

        public void afterExpansionChange(ExpandableLinearLayout view, boolean expanded);
    }
}
