/*
 * Tutorial dialog for the rotate layout; its flag key is "TUT_SHOWN:TutorialRotateDialogFragment",
 * and the static method shows a fresh instance through the base helper only while that flag is
 * unset.
 */
package com.cytavan.powerup.tutorial;

import android.support.v4.app.FragmentActivity;

import com.cytavan.powerup.R;

public class TutorialRotateDialogFragment extends TutorialBaseDialogFragment {
	private static final String TAG = "TutorialRotateDialogFragment";
	public static void showNewInstanceIfNeverViewed(FragmentActivity activity) { 
		TutorialBaseDialogFragment._showNewInstanceIfNeverViewed(activity, new TutorialRotateDialogFragment());
	}
	@Override
	protected String getUniqueTutorialId() { return TAG; }
	@Override
	protected int getLayoutResId() { return R.layout.dialogfragment_tutorial_rotate; }

}
