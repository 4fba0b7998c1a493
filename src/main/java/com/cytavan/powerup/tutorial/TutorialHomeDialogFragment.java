/*
 * Tutorial dialog for the home layout, shown through the base helper only while unviewed; it also
 * lets callers query its flag without creating an instance.
 */
package com.cytavan.powerup.tutorial;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.cytavan.powerup.App;
import com.cytavan.powerup.R;
import com.cytavan.powerup.utils.SharedPrefUtil;

public class TutorialHomeDialogFragment extends TutorialBaseDialogFragment {
	private static final String TAG = "TutorialHomeDialogFragment";
	/**
	 * Reads the same "TUT_SHOWN:" key that isAlreadyViewed builds from TAG, and likewise reports
	 * true when there is no App context.
	 */
	public static boolean isViewed() {
		Context ctx = App.context();
		return ctx == null ? true : 
			SharedPrefUtil.getSharedPrefs(ctx, SHAREDPREF_KEY)
							.getBoolean("TUT_SHOWN:" + TAG, false);
	}
	public static void showNewInstanceIfNeverViewed(FragmentActivity activity) { 
		TutorialBaseDialogFragment._showNewInstanceIfNeverViewed(activity, new TutorialHomeDialogFragment());
	}
	@Override
	protected String getUniqueTutorialId() { return TAG; }
	@Override
	protected int getLayoutResId() { return R.layout.dialogfragment_tutorial_home; }

}
