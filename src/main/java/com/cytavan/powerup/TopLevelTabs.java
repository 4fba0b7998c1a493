/*
 * A horizontal tab bar in which tabs added through addTab share the row width equally, and a
 * coloured bar pinned to the bottom slides under the selected tab. onSizeChanged records the inner
 * width, and both the bar's width and its offset are computed from that width. Selection
 * repositions itself by reposting until the width is known. Clicks map a tab's stored index tag to
 * selectTab, which moves the bar and notifies registered listeners only when the index actually
 * changes. Badge counts are written into each tab label as a parenthesised suffix.
 */
package com.cytavan.powerup;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cytavan.powerup.utils.AnimUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class TopLevelTabs extends FrameLayout {
	/**
	 * Kept in a set, so registering the same listener twice still notifies it once per change;
	 * notification order is not defined.
	 */
	private final HashSet<OnTabSelectedListener> mListeners = new HashSet<OnTabSelectedListener>();
	/**
	 * Tab containers in the order they were added; a tab's position here equals the integer tag it
	 * carries, which click handling and badge updates rely on.
	 */
	private final ArrayList<FrameLayout> mTabs = new ArrayList<FrameLayout>();
	private LinearLayout mLinearLayout;
	private View mSelectionBar;
	/**
	 * Width inside the horizontal padding, set in onSizeChanged; it stays 0 until the first
	 * layout, and selectTab treats 0 as "not laid out yet".
	 */
	private int mTotalWidth = 0;
	private int mSelection = 0;
	/**
	 * True until the bar is first positioned, so the initial placement jumps into place instead of
	 * animating.
	 */
	private boolean mFirstTranslate = true;
	
	public TopLevelTabs(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	public TopLevelTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public TopLevelTabs(Context context) {
		super(context);
		init(context, null);
	}
	
	private void init(Context context, AttributeSet attrs) {
		this.setBackgroundResource(R.drawable.tabbar_background);
		removeAllViews();
		mLinearLayout = new LinearLayout(getContext());
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mLinearLayout.setLayoutParams(lp);
		
		mSelectionBar = new View(getContext());
		mSelectionBar.setBackgroundColor(getResources().getColor(R.color.GamestopRed));
		// The bar starts with zero width and is 8dp tall; updateSelectionBar later gives it one
		// tab's share of the width.
		lp = new FrameLayout.LayoutParams(0, App.dpToPx(8));
		lp.gravity = Gravity.BOTTOM;
		mSelectionBar.setLayoutParams(lp);
		
		// The row is added before the bar so that the bar draws on top; both calls go through the
		// overridden addView below.
		this.addView(mLinearLayout);
		this.addView(mSelectionBar);
	}
	
	@Override
	public void addView(View child) {
		super.addView(child);
		this.post(new Runnable() {
			@Override
			public void run() {
				if(mSelectionBar != null) {
					removeView(mSelectionBar);
					// Uses the superclass addView so that re-adding the bar does not post another
					// reorder and loop forever.
					TopLevelTabs.super.addView(mSelectionBar);
					bringChildToFront(mSelectionBar);
					mSelectionBar.bringToFront();
				}
			}
		});
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// For example, a width of 960 with 30px padding on each side gives 900.
		mTotalWidth = w - (getPaddingLeft() + getPaddingRight());
		updateSelectionBar();
	}
	
	/**
	 * Null listeners are ignored; the method returns this so calls can be chained.
	 */
	public TopLevelTabs addListener(OnTabSelectedListener listener) {
		if(listener != null) {
			mListeners.add(listener);
		}
		return this;
	}
	
	public TopLevelTabs removeListener(OnTabSelectedListener listener) {
		// Passing null clears every registered listener instead of removing one.
		if(listener == null) {
			mListeners.clear();
		} else {
			mListeners.remove(listener);
		}
		return this;
	}
	
	public void setTabBadgeCount(int tabIndex, int badgeCount) {
		if(tabIndex >= 0 && tabIndex < mTabs.size()) {
			// Clamps the count to 0..99, so 150 becomes 99 and -3 becomes 0.
			int min = Math.max(0, Math.min(99, badgeCount));
			// Relies on the label being the first child of each tab, as addTab builds it.
			TextViewCustomFont tvcf = (TextViewCustomFont)mTabs.get(tabIndex).getChildAt(0);
			String txt = tvcf.getText().toString();
			// Updates an existing "(...)" suffix found by the last parenthesis pair; for example,
			// "TRADES  (3)" with a count of 5 becomes "TRADES  (5)".
			int startIndex = txt.lastIndexOf("(");
			int endIndex = txt.lastIndexOf(")");
			if(startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
				if(min != 0) {
					txt = txt.substring(0, startIndex + 1) + Math.min(99, min) + txt.substring(endIndex);
				} else {
					// A count of zero removes the suffix and trailing spaces, so "TRADES  (3)"
					// becomes "TRADES".
					txt = txt.substring(0, startIndex).trim();
				}
			} else if(min != 0) {
				// With no suffix yet, two spaces and the count are appended, so "TRADES" becomes
				// "TRADES  (4)"; a zero count leaves such text unchanged.
				txt += "  (" + Math.min(99, min) + ")";
			}
			tvcf.setText(txt);
		}
	}
	
	public TopLevelTabs addTab(int stringResId, int iconResId) {
		FrameLayoutBubbleEffects fl = new FrameLayoutBubbleEffects(getContext());
		fl.setBubbleEffectsImpl(BubbleEffectsImpl.newInstance(fl, Color.parseColor("#cccccc"), true, false, false, true, 0));
		fl.setClickable(true);
		// The tag is the index this tab is about to take in mTabs, which the click listener reads
		// back.
		fl.setTag(mTabs.size());
		fl.setOnClickListener(mTabOnClickListener);
		
		// Zero width with weight 1 makes every tab take an equal share of the row.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		fl.setLayoutParams(lp);
		
		TextViewCustomFont tvcf = new TextViewCustomFont(getContext());
		tvcf.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tvcf.setEllipsize(TextUtils.TruncateAt.END);
		tvcf.setMaxLines(1);
		tvcf.setTextColor(Color.WHITE);
		tvcf.setText(getResources().getString(stringResId).toUpperCase(App.LOCALE));
		tvcf.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_verysmall));
		tvcf.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
		tvcf.setCustomFont("Solido-Bold");
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.CENTER;
		tvcf.setLayoutParams(flp);
		fl.addView(tvcf);
		
		// A 1px divider goes before every tab except the first. The first tab instead forces index
		// 0 because mSelection already equals 0; listeners are not notified, since nothing
		// changed.
		if(mTabs.size() != 0) {
			View div = new View(getContext());
			div.setBackgroundColor(Color.parseColor("#44ffffff"));
			lp = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.topMargin = lp.bottomMargin = App.dpToPx(12);
			div.setLayoutParams(lp);
			mLinearLayout.addView(div);
		} else {
			selectTab(0, true);
		}
		
		mTabs.add(fl);
		mLinearLayout.addView(fl);
		
		// Resizes the bar to match the new tab count.
		updateSelectionBar();
		return this;
	}
	
	public int getSelection() {
		return mSelection;
	}
	
	public void selectTab(int tabIndex) {
		selectTab(tabIndex, false);
	}
	
	/**
	 * force repositions the bar even when the index is unchanged; listeners fire only on a real
	 * change.
	 */
	private void selectTab(int tabIndex, boolean force) {
		if(tabIndex != mSelection || force) {
			final boolean changed = tabIndex != mSelection;
			mSelection = tabIndex;
			// Runs immediately; if no width is known yet, it reposts itself to the view's queue
			// and retries until layout has set mTotalWidth.
			new Runnable() {
				@Override
				public void run() {
					//wait for layout to happen
					if(mTotalWidth == 0) {
						post(this);
					}
					//else the layout has happened...proceed
					else {
						float oldTransX = mSelectionBar.getTranslationX();
						float newTransX;
						if(mTabs.size() == 0) {
							newTransX = 0f;
						} else {
							// For example, a width of 900 with 3 tabs and selection 2 gives an
							// offset of 600.
							newTransX = Math.round(mSelection * ((float)mTotalWidth / (float)mTabs.size()));
						}
						// The flag is read and cleared together, so only the first actual
						// placement skips the animation.
						boolean firstTranslate = mFirstTranslate;
						mFirstTranslate = false;
						
						if(oldTransX != newTransX) {
							// Jumps without animating on the first placement or when the animation
							// power level is 0 or less.
							if(firstTranslate || AnimUtil.powerLvl() <= 0) {
								mSelectionBar.setTranslationX(newTransX);
							} else {
								AnimUtil.playFloatAnim(mSelectionBar, View.TRANSLATION_X, mSelectionBar.getTranslationX(), 
										 newTransX, 225L, null, -2, true);
							}
						}
					}
				}
			}.run();
			// Listeners are called synchronously, even while the bar's movement is still waiting
			// for layout.
			if(changed) {
				for(OnTabSelectedListener listener : mListeners) {
					listener.onTabSelected(mSelection);
				}
			}
		}
	}
	
	private void updateSelectionBar() {
		if(mTabs.size() != 0) {
			// For example, 900 / 3 tabs gives 300, so the bar covers one tab slot.
			mSelectionBar.getLayoutParams().width = Math.round(mTotalWidth / (float)mTabs.size());
		}
		mSelectionBar.requestLayout();
	}
	
	private final View.OnClickListener mTabOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the Integer index assigned in addTab.
			selectTab((Integer)v.getTag());
		}
	};
	
	public static interface OnTabSelectedListener {
		public void onTabSelected(int index);
	}
	
}
