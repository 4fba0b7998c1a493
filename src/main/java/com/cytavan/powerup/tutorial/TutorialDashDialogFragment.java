/*
 * Tutorial dialog for the dash layout; its flag key is "TUT_SHOWN:TutorialDashDialogFragment", and
 * the static method shows a fresh instance through the base helper only while that flag is unset.
 */
package com.cytavan.powerup.tutorial;

import android.support.v4.app.FragmentActivity;

import com.cytavan.powerup.R;

public class TutorialDashDialogFragment extends TutorialBaseDialogFragment {
	private static final String TAG = "TutorialDashDialogFragment";
	public static void showNewInstanceIfNeverViewed(FragmentActivity activity) { 
		TutorialBaseDialogFragment._showNewInstanceIfNeverViewed(activity, new TutorialDashDialogFragment());
	}
	@Override
	protected String getUniqueTutorialId() {
		return TAG;
	}
	@Override
	protected int getLayoutResId() {
		return R.layout.dialogfragment_tutorial_dash;
	}

}
