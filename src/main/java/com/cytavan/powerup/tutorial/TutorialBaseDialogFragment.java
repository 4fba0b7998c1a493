/*
 * Shows a full-screen tutorial dialog at most once per tutorial id, with the viewed flags kept in
 * one shared-preferences file. Subclasses supply the id and layout. The static helper checks the
 * flag and whether any tutorial is already on screen before calling show. onCreateView inflates
 * the layout, wires dismissal to the X view and to any touch, and records the creation time so
 * that early input is dropped. onStart dismisses the dialog if there is no view, or else stretches
 * its window to full size. onDestroyView sets the viewed flag.
 */
package com.cytavan.powerup.tutorial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cytavan.powerup.App;
import com.cytavan.utilities.utils.LogUtil.Log;
import com.cytavan.powerup.R;
import com.cytavan.powerup.utils.SharedPrefUtil;

public abstract class TutorialBaseDialogFragment extends DialogFragment {
	/**
	 * Clicks and touches that arrive within this many milliseconds of onCreateView finishing are
	 * ignored by the dismiss listener.
	 */
	private static final long BLOCK_INPUT_TIME_MS = 500;
	/**
	 * Short preference name that SharedPrefUtil turns into a file name by prefixing the package
	 * name; every tutorial's flag lives in this one file.
	 */
	protected static final String SHAREDPREF_KEY = "TUTORIALS_SHARED_PREFS";
	/**
	 * Clearing the shared file resets the flag of every tutorial at once; with no App context
	 * nothing happens.
	 */
	public static void resetAllTutorials() {
		Context ctx = App.context();
		if(ctx != null) {
			SharedPrefUtil.getSharedPrefs(ctx, SHAREDPREF_KEY).edit().clear().apply();
		}
	}
	public static String getSharedPrefsKey() { return SHAREDPREF_KEY; }
	/**
	 * Every subclass shows under this same tag, so findFragmentByTag in the helper detects a
	 * tutorial of any kind that is already attached.
	 */
	protected static final String TUTORIAL_FRAGMENT_TAG = "ANY_TUTORIAL_DIALOG_FRAGMENT";
	/**
	 * Returns quietly on a null activity, a flag already set, a null fragment manager or another
	 * tutorial already present; exceptions from show are swallowed, so callers cannot tell whether
	 * it appeared. For example, requesting Home while Dash is showing does nothing, and Home stays
	 * unviewed so a later call can still show it.
	 */
	protected static void _showNewInstanceIfNeverViewed(FragmentActivity activity, TutorialBaseDialogFragment dialog) {
		if(activity == null) {
			// nothing to show it on
		} else if(dialog.isAlreadyViewed()) {
			// silently do nothing
		} else {
			FragmentManager fm = activity.getSupportFragmentManager();
			if(fm == null) {
				// nothing to show it with
			} else {
				Fragment otherTut = fm.findFragmentByTag(TUTORIAL_FRAGMENT_TAG);
				if (otherTut != null) {
					// silently do nothing
				} else {
					try {
						dialog.show(fm, TUTORIAL_FRAGMENT_TAG);
					} catch(Exception e) { }
				}
			}
		}
	}
	/**
	 * Appended to "TUT_SHOWN:" to form the preference key, so two subclasses returning the same id
	 * would share one viewed flag.
	 */
	protected abstract String getUniqueTutorialId();
	protected abstract int getLayoutResId();
	/**
	 * Starts at true so that a missing context blocks the tutorial; otherwise it reads the flag,
	 * which defaults to false for a tutorial never shown.
	 */
	protected boolean isAlreadyViewed() {
		Context ctx = App.context();
		boolean isAlreadyViewed = true;
		if(ctx == null) {
			// without a context, treat the tutorial as viewed
		} else {
			isAlreadyViewed = SharedPrefUtil.getSharedPrefs(ctx, SHAREDPREF_KEY)
											.getBoolean("TUT_SHOWN:" + getUniqueTutorialId(), false);
		}
		return isAlreadyViewed;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Must run in onCreate, before the dialog is built, for the style to apply.
	    setStyle(STYLE_NORMAL, R.style.TutorialDialog);
	}
	/**
	 * Used both as the X view's click listener and, with a null view, by the touch listener. When
	 * App.guardedAction returns false the click is ignored.
	 */
	private final View.OnClickListener mDismissOnClickListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			if(App.guardedAction("TutorialBaseDialogFragment.mImageZoomOnClickListener") == false) {
				// ignored
			} else {
				// ignore input right after the view is created:
				if(System.currentTimeMillis() - mTimeViewCreatedMs < BLOCK_INPUT_TIME_MS) return;
				Dialog d = TutorialBaseDialogFragment.this.getDialog();
				if(d != null){
					try { d.dismiss(); } catch(Exception e) { }
				}
			}
		}
	};
	private final View.OnTouchListener mDismissOnTouchListener = new View.OnTouchListener() { 
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Routes every touch on the root through the click path, so the same guard and 500 ms
			// delay apply; returning true keeps the touch from reaching child views.
			mDismissOnClickListener.onClick(null);
			return true; // consume this event entirely
		}
	};
	/**
	 * Written at the end of onCreateView and read by the dismiss listener.
	 */
	private long mTimeViewCreatedMs;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			// attachToRoot is false because the dialog attaches the view itself; if inflation
			// throws, null is returned and onStart then dismisses the dialog.
			view = inflater.inflate(getLayoutResId(), container, false);
		} catch(Exception e) {
			return view;
		}
		// The X view is optional; a layout without it closes only through the root touch listener.
		View xView = view == null ? null : view.findViewById(R.id.tutorial_ximageview);
		if(xView != null) {
			xView.setOnClickListener(mDismissOnClickListener);
		}
		if(view != null) {
			view.setOnTouchListener(mDismissOnTouchListener);
		}
		mTimeViewCreatedMs = System.currentTimeMillis();
		return view;
	}
	@Override
	public void onDestroyView() {
		// The flag is written whenever the view is torn down, so the tutorial counts as viewed
		// however it was closed.
		Context ctx = App.context();
		if(ctx != null) {
			SharedPrefUtil.getSharedPrefs(ctx, SHAREDPREF_KEY)
										.edit()
										.putBoolean("TUT_SHOWN:" + getUniqueTutorialId(), true)
										.apply();
		}
		super.onDestroyView();
	}
	@Override
	public void onStart() {
		super.onStart();
		Dialog d = getDialog();
		// safety checks
		if(d != null) {
			View view = getView();
			// A null view here means onCreateView could not inflate the layout.
			if (view == null) {
				Log.e(getClass().getSimpleName(), "Dismissing dialog because tutorial could not be inflated.");
				try { d.dismiss(); } catch(Exception e) { }
			} else {
				int tutDialogWidth  = ViewGroup.LayoutParams.MATCH_PARENT;
				int tutDialogHeight = ViewGroup.LayoutParams.MATCH_PARENT;
				// Overrides the dialog window's default size so that the tutorial covers the whole
				// screen.
				d.getWindow().setLayout(tutDialogWidth, tutDialogHeight);
			}
		}
	}

}
