/*
 * Lets the user pick one of twelve avatar drawables, preview the pick, and save it to the user's
 * profile. onCreateView builds two rows of framed avatar tiles and gives the profile's current
 * avatar the red frame. Tapping a tile goes through selectAvatar, which records mSelectedAvatarID,
 * reframes every tile and swaps the large preview image. It also slides the save button in when
 * the pick differs from the profile, or out when it matches. Saving writes the pick to the
 * profile, slides the button away and, after the animation plus 100 ms, goes back and opens the
 * drawer.
 */
package com.cytavan.powerup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytavan.powerup.utils.AnimUtil;
import com.cytavan.powerup.utils.ViewUtil;
import com.cytavan.utilities.utils.LogUtil.Log;

public class SetAvatarFragment extends BaseFragment {
    private static final String TAG = "SetAvatarFragment";


    public static final Float STORE_CREDIT_TEST_VALUE = Float.valueOf(99.99f);

    /**
     * Duration in milliseconds, from the platform's short animation time. The save button's
     * slide-in and slide-out share it, and so does the delay before navigating back.
     */
    private int mAnimDur;
    /**
     * Decelerating curve for the save button sliding in; the accelerating curve below is used when
     * it slides out.
     */
    private Interpolator mAnimEnterInterpolator;
    private Interpolator mAnimExitInterpolator;

    /**
     * All of the drawable avatars that are available to the user.
     */
    private static final int[] ALL_AVATARS_ID = new int[]{
            R.drawable.avatar_1,
            R.drawable.avatar_2,
            R.drawable.avatar_3,
            R.drawable.avatar_4,
            R.drawable.avatar_5,
            R.drawable.avatar_6,
            R.drawable.avatar_7,
            R.drawable.avatar_8,
            R.drawable.avatar_9,
            R.drawable.avatar_10,
            R.drawable.avatar_11,
            R.drawable.avatar_12,
    };

    /**
     * Set as soon as the entrance slide of the avatar list starts, so later onCreateView calls
     * skip it.
     */
    @SaveInstanceState
    private boolean mAlreadyAnimatedIn = false;

    /**
     * Resource id of the most recently tapped avatar, which may not be saved yet. It is also the
     * id of that tile's FrameLayout, and 0 means nothing has been tapped.
     */
    @SaveInstanceState
    private int mSelectedAvatarID;

    @FromXML(R.id.setavatar_update)
    private View mSaveAvatarButtonView;

    @FromXML(R.id.setavatar_image_listview)
    HorizontalScrollView mHorizontalScrollView;

    /**
     * Fallback downward offset of 128dp, used when the save button's height is still 0, so the
     * button still starts out of view.
     */
    private int mOffScreenTranslate;

    private final View.OnClickListener mSaveAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Applies the pick: updates the preview, then slides the button down by its own height
            // so that mSaveButtonListenerAdapter hides it once the slide ends.
            if (App.guardedAction("SetAvatarFragment.mSaveAvatarClickListener")
                    && viewCreated()) {
                ImageView userAvatarImageView = (ImageView) mRootView.findViewById(R.id.setavatar_avatar_imageview);
                userAvatarImageView.setImageResource(mSelectedAvatarID);
                // Only this click writes to the profile; selectAvatar only previews the pick.
                App.getUser_2().getProfile().setAvatarResId(mSelectedAvatarID);
                mSaveAvatarButtonView.animate().setDuration(mAnimDur)
                        .setInterpolator(mAnimExitInterpolator)
                        .translationY(mSaveAvatarButtonView.getHeight())
                        .setListener(mSaveButtonListenerAdapter);
                // Waits for the slide-out plus 100 ms before going back. viewCreated is checked
                // again because the view may be torn down during the delay.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewCreated()) {
                            onBackPressed();
                            /** Open the drawer after going back. */
                            ActionBarManager.instance().openDrawer();
                        }
                    }
                }, mAnimDur + 100);
            }
        }
    };

    private final View.OnClickListener mAvatarSelectedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The tapped view's unique id is part of the guarded action key, so each tile gets its
            // own key.
            if (App.guardedAction("SetAvatarFragment.mAvatarSelectedClickListener:" + ViewUtil.uniqueViewId(v))
                    && viewCreated()) {
                ImageView avatarImageView = (ImageView) v;
                // The avatar id is read from the parent FrameLayout, which setAvatarsOnTableRows
                // gave the drawable resource id; the ImageView itself has no such id.
                selectAvatar(((View) avatarImageView.getParent()).getId());
            }
        }
    };

    @Override
    public void getDataFromResources(Resources res) {
        mAnimDur = res.getInteger(android.R.integer.config_shortAnimTime);
        mAnimEnterInterpolator = AnimationUtils.loadInterpolator(getActivity(),
                android.R.interpolator.decelerate_cubic);
        mAnimExitInterpolator = AnimationUtils.loadInterpolator(getActivity(),
                android.R.interpolator.accelerate_cubic);

        mOffScreenTranslate = App.dpToPx(128);
    }

    @Override
    public void createViewState1(Bundle savedInstanceState) {
        ActionBarManager.instance().beginConfiguration().withoutTabs().withUpNavigation(R.string.avatar_upper)
                .withSolidBackground().withPaddedView(mRootView).commit();
    }

    @FromXML(root = true, value = R.layout.fragment_setavatar)
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        // The profile's saved avatar sets both the large preview and which tile starts with the
        // red frame.
        int profileAvatarResId = App.getUser_2().getProfile().getAvatarResId();
        TextView userNameTextView = (TextView) mRootView.findViewById(R.id.setavatar_username);
        ImageView avatarImageView = (ImageView) mRootView.findViewById(R.id.setavatar_avatar_imageview);
        userNameTextView.setText(App.getUser_2().getFullName());
        avatarImageView.setImageResource(profileAvatarResId);
        setAvatarsOnTableRows(profileAvatarResId);
        mSaveAvatarButtonView.setOnClickListener(mSaveAvatarClickListener);
        // The save button starts hidden; selectAvatar shows it only once the pick differs from the
        // saved avatar.
        mSaveAvatarButtonView.setVisibility(View.GONE);

        // The entrance slide runs at most once per fragment instance, and only when
        // AnimUtil.powerLvl() reaches this threshold.
        if (AnimUtil.powerLvl() >= 9001 && !mAlreadyAnimatedIn) {
            mAlreadyAnimatedIn = true;
            App.runOnGlobalLayout(mHorizontalScrollView, new App.LayoutReadyListener() {
                @Override
                public void onLayoutReady(View v) {
                    if (viewCreated()) {
                        // The offset is the list content's full width plus 48dp, to the left. For
                        // example, content 1000px wide at 2x density (48dp = 96px) gives transX =
                        // -1096.
                        float transX = -1f * (mHorizontalScrollView.getChildAt(0).getMeasuredWidth() + App.dpToPx(48));
                        AnimUtil.playFloatAnim(v, View.TRANSLATION_X, transX,
                                0f, 1000l, 250l,
                                -3, false);
                    }
                }
            }, /*willChangeLayout*/false);
        }

        if (mSelectedAvatarID != 0) {
            // Restore the selection kept in the saved instance state.
            selectAvatar(mSelectedAvatarID);
        }

        setAdjustForWindowInsets(true, null, mRootView);

        return mRootView;
    }

    /**
     * Builds one framed ImageView per entry in ALL_AVATARS_ID, each the size of the large preview,
     * and splits them between the two rows.
     */
    private void setAvatarsOnTableRows(int selectedAvatarResId) {
        if (viewCreated()) {
            LinearLayout rowOne = (LinearLayout) mRootView.findViewById(R.id.setavator_layout_row_one);
            LinearLayout rowTwo = (LinearLayout) mRootView.findViewById(R.id.setavator_layout_row_two);
            // Tiles copy the preview image's layout width for both sides, so tiles and preview
            // match in size.
            int imageSize = ((ImageView) mRootView.findViewById(R.id.setavatar_avatar_imageview)).getLayoutParams().width;
            // A 6dp margin allows for there to sufficient room on the sides so that the user
            // can still see there's a list to the left and right to scroll through.
            final int margin = App.dpToPx(6);
            // 2dp of padding between each tile's frame background and its image leaves the frame
            // visible as a ring around the avatar.
            final int dp2 = App.dpToPx(2);
            int imageCounter = 1;
            FrameLayout fl;
            LinearLayout.LayoutParams lp;
            for (int currAvatarID : ALL_AVATARS_ID) {
                fl = new FrameLayout(getActivity());
                lp = new LinearLayout.LayoutParams(imageSize, imageSize);
                lp.topMargin = margin;
                lp.bottomMargin = margin;
                lp.leftMargin = margin;
                lp.rightMargin = margin;
                fl.setLayoutParams(lp);

                ImageView avatarImageView = new ImageView(getActivity());
                avatarImageView.setPadding(dp2, dp2, dp2, dp2);
                avatarImageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                avatarImageView.setOnClickListener(mAvatarSelectedClickListener);
                avatarImageView.setImageResource(currAvatarID);

                if (selectedAvatarResId == currAvatarID) {
                    // Show the currently selected avatar image as standing out if needed.
                    setBackgroundForFrameLayout(getResources().getDrawable(R.drawable.avatar_circleframe_red), fl);
                } else {
                    setBackgroundForFrameLayout(getResources().getDrawable(R.drawable.avatar_circleframe_light), fl);
                }
                // Give the container the id, because the imageview might get deselected but
                // the imageview doesn't contain the id info we need later to put the border around
                // the correct image.
                fl.setId(currAvatarID);
                // Odd counters go to row one and even counters to row two, so avatars 1, 3, 5 and
                // so on form the top row and 2, 4, 6 the bottom row. With twelve avatars each row
                // holds six, and the third tile in the bottom row is the sixth avatar.
                if (imageCounter % 2 > 0) {
                    fl.addView(avatarImageView);
                    rowOne.addView(fl);
                } else {
                    fl.addView(avatarImageView);
                    rowTwo.addView(fl);
                }
                imageCounter++;
            }
        }
    }

    /**
     * When an avatar is selected, we show a temporary but unsaved change to the avatar and our UI
     * indicates that we might want to save. We don't commit the choice until {@link #mSaveAvatarButtonView}
     * has been pressed.
     *
     * @param id the id of the avatar resource.
     */
    private void selectAvatar(int id) {
        if (viewCreated()) {
            // Add border for selection image and evicting old border and then update new selection
            int profileAvatarResId = App.getUser_2().getProfile().getAvatarResId();
            LinearLayout rowOne = (LinearLayout) mRootView.findViewById(R.id.setavator_layout_row_one);
            LinearLayout rowTwo = (LinearLayout) mRootView.findViewById(R.id.setavator_layout_row_two);
            mSelectedAvatarID = id;
            // Both rows are scanned because the picked tile can be in either one; every other tile
            // gets the light frame.
            selectCurrentImage(rowOne, mSelectedAvatarID);
            selectCurrentImage(rowTwo, mSelectedAvatarID);

            // A pick equal to the saved avatar needs no save, so in that case the button slides
            // away instead.
            if (profileAvatarResId != mSelectedAvatarID) {
                // Skips the entrance when the button is already showing, so tapping other unsaved
                // avatars does not restart it.
                if (!mSaveAvatarButtonView.isShown()) {
                    // Places the button one full height below its resting spot, or 128dp when it
                    // has no height yet, then animates it up to 0.
                    mSaveAvatarButtonView.setTranslationY(mSaveAvatarButtonView.getHeight() == 0 ?
                            mOffScreenTranslate : mSaveAvatarButtonView.getHeight());
                    // Clears mSaveButtonListenerAdapter, which an earlier slide-out set on this
                    // view's shared animator. Otherwise, with a height of 0, the end of this
                    // slide-in would match the hide check and hide the button.
                    mSaveAvatarButtonView.animate().setDuration(mAnimDur)
                            .setInterpolator(mAnimEnterInterpolator)
                            .translationY(0)
                            .setListener(null);
                    mSaveAvatarButtonView.setVisibility(View.VISIBLE);
                }
            } else {
                // Slides down by the button's height; the listener sets it to GONE only if it
                // really ends there.
                mSaveAvatarButtonView.animate().setDuration(mAnimDur)
                        .setInterpolator(mAnimExitInterpolator)
                        .translationY(mSaveAvatarButtonView.getHeight())
                        .setListener(mSaveButtonListenerAdapter);
            }
            // Replace avatar on the old one with the new one
            ImageView userAvatarImageView = (ImageView) mRootView.findViewById(R.id.setavatar_avatar_imageview);
            userAvatarImageView.setImageResource(mSelectedAvatarID);
            AnimUtil.scaleAndFadeIn(userAvatarImageView, .5f, 500L, null,
                    AnimUtil.getOvershootInterp(), true);
        }
    }

    /** Applies the border around the selected avatar and removes it from all others at the same time. */
    private void selectCurrentImage(LinearLayout imageRowLayout, int selectedID) {
        // Expects every child of the row to be a FrameLayout whose id is an avatar resource id, as
        // setAvatarsOnTableRows builds them.
        if (viewCreated()) {
            final int childCount = imageRowLayout.getChildCount();
            FrameLayout fl;
            for (int position = 0; position < childCount; position++) {
                fl = (FrameLayout) imageRowLayout.getChildAt(position);
                if (fl.getId() == selectedID) {
                    setBackgroundForFrameLayout(getResources().getDrawable(R.drawable.avatar_circleframe_red), fl);
                } else {
                    setBackgroundForFrameLayout(getResources().getDrawable(R.drawable.avatar_circleframe_light), fl);
                }
            }
        }
    }

    @TargetApi(16)
    private static void setBackgroundForFrameLayout(Drawable bg, FrameLayout fl) {
        // In API 16+, setBackgroundDrawable() is deprecated.
        if (Build.VERSION.SDK_INT >= 16) {
            fl.setBackground(bg);
        } else {
            //noinspection deprecation
            fl.setBackgroundDrawable(bg);
        }
    }

    /** Hides the save button once it has animated completely off screen. */
    private final AnimatorListenerAdapter mSaveButtonListenerAdapter = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Hides the button only when it ended a full height below its resting spot. A
            // slide-out cut short, for example by a new slide-in, leaves it visible.
            if (viewCreated() && mSaveAvatarButtonView.getTranslationY() == mSaveAvatarButtonView.getHeight()) {
                mSaveAvatarButtonView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        super.onDestroyView();
    }
}
