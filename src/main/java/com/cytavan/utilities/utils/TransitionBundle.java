/*
 * Records the on-screen geometry of views, namely position, elevation and size, into a Bundle
 * keyed by view id, so it can travel to another screen as a Parcelable. On that screen,
 * animateTransitionIn finds the view with the same id under a root view. It jumps that view to the
 * recorded geometry and then animates it back to its own layout. animateTransitionOut animates
 * each view toward the recorded geometry instead. The duration, delay and interpolator shape both
 * animations, but they are not parcelled.
 */
package com.cytavan.utilities.utils;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class TransitionBundle implements Parcelable {
  public static final String EXTRA_ANIM_BUNDLE = "EXTRA_ANIM_BUNDLE";
  public static final int    DEFAULT_ANIM_TIME = 2000;
  private static final TimeInterpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();
  // Keys used for the internal bundle.
  private static final String EXTRA_X = "extra_x";
  private static final String EXTRA_Y = "extra_y";
  private static final String EXTRA_Z = "extra_z";
  private static final String EXTRA_WIDTH = "extra_width";
  private static final String EXTRA_HEIGHT = "extra_height";
  private Bundle mBundle;
  /**
   * Ids in the order they were added; both animate methods walk this list, and a view added twice
   * appears twice.
   */
  private ArrayList<Integer> mIds;
  private int mDuration;
  private int mDelay;
  private TimeInterpolator mInterpolator;

  public static final int SINGLE_VIEW_BUNDLE_ID = 1337;

  public TransitionBundle(final View... views) {
    mBundle = new Bundle();
    mIds = new ArrayList<>();
    for (int i = 0; i < views.length; i++) {
      addView(views[i]);
    }
    mDuration = DEFAULT_ANIM_TIME;
    mDelay = 0;
    mInterpolator = INTERPOLATOR;
  }

  public void addView(final View view) {
    // The id is the only link to the matching view on the next screen, so View.NO_ID (-1) is
    // rejected.
    if (view.getId() == -1) {
      throw new IllegalStateException("View passed to AnimationBundle must have a valid ID");
    }
    mBundle.putFloat(EXTRA_X + view.getId(), view.getX());
    mBundle.putFloat(EXTRA_Y + view.getId(), view.getY());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mBundle.putFloat(EXTRA_Z + view.getId(), view.getZ());
    }
    mBundle.putInt(EXTRA_WIDTH + view.getId(), view.getWidth());
    mBundle.putInt(EXTRA_HEIGHT + view.getId(), view.getHeight());
    mIds.add(view.getId());
  }

  public void animateTransitionIn(final View rootView) {
    for (Integer id : mIds) {
      animateTransitionIn(rootView, id);
    }
  }

  public void animateTransitionIn(final View rootView, final int viewId) {
    final View relevantView = rootView.findViewById(viewId);
    if (relevantView == null) {
      throw new IllegalStateException("View in bundle does not have a corresponding view id on the next screen");
    }
    // Pivoting at the top-left keeps the left and top edges fixed while scaling, so the
    // translation alone aligns them. For example, a recorded width of 100 on a view now 200 wide
    // gives scaleX 0.5, and a recorded x of 10 against a current x of 50 gives translationX -40.
    relevantView.setPivotX(0);
    relevantView.setPivotY(0);
    relevantView.setScaleX(getWidth(viewId) / relevantView.getWidth());
    relevantView.setScaleY(getHeight(viewId) / relevantView.getHeight());
    relevantView.setTranslationX(getX(viewId) - relevantView.getX());
    relevantView.setTranslationY(getY(viewId) - relevantView.getY());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      relevantView.setTranslationZ(getZ(viewId) - relevantView.getZ());
    }
    relevantView.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0).setInterpolator(mInterpolator).setDuration(mDuration).setStartDelay(mDelay);
    // animate() returns the same animator for the view, so this adds Z to the animation started
    // above.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      relevantView.animate().translationZ(0f);
    }
  }

  public void animateTransitionOut(final View rootView) {
    animateTransitionOut(rootView, null);
  }

  public void animateTransitionOut(final View rootView, final Runnable onComplete) {
    for (Integer id : mIds) {
      final View relevantView = rootView.findViewById(id);
      if (relevantView == null) {
        throw new IllegalStateException("View in bundle does not have a corresponding view id on the next screen");
      }
      relevantView.setPivotX(0);
      relevantView.setPivotY(0);
      // This mirrors the setup in animateTransitionIn, but here the animation ends at the recorded
      // geometry rather than starting there.
      relevantView.animate().scaleX(getWidth(id) / relevantView.getWidth()).scaleY(getHeight(id) / relevantView.getHeight())
        .translationX(getX(id) - relevantView.getX()).translationY(getY(id) - relevantView.getY())
        .setInterpolator(mInterpolator).setDuration(mDuration).setStartDelay(mDelay);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        relevantView.animate().translationZ(getZ(id) - relevantView.getZ());
      }
    }
    if (onComplete != null) {
      // Runs mDuration milliseconds after this call.
      rootView.postDelayed(onComplete, mDuration);
    }
  }

  public float getHeight(final int viewId) {
    // Width and height are stored as ints but returned as floats, so the scale divisions above are
    // done in floating point. Ids that were never recorded read as 0.
    return mBundle.getInt(EXTRA_HEIGHT + viewId, 0);
  }

  public float getWidth(final int viewId) {
    return mBundle.getInt(EXTRA_WIDTH + viewId, 0);
  }

  public float getX(final int viewId) {
    return mBundle.getFloat(EXTRA_X + viewId, 0);
  }

  public float getY(final int viewId) {
    return mBundle.getFloat(EXTRA_Y + viewId, 0);
  }

  public float getZ(final int viewId) {
    return mBundle.getFloat(EXTRA_Z + viewId, 0);
  }

  public TransitionBundle setDelay(final int delay) {
    mDelay = delay;
    return this;
  }

  public TransitionBundle setDuration(final int duration) {
    mDuration = duration;
    return this;
  }

  public TransitionBundle setInterpolator(final TimeInterpolator interpolator) {
    mInterpolator = interpolator;
    return this;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // Only the geometry and the ids are written; timing and the interpolator stay with this
    // instance.
    dest.writeBundle(mBundle);
    dest.writeList(mIds);
  }

  public static final Creator<TransitionBundle> CREATOR = new Creator<TransitionBundle>() {
    @Override
    public TransitionBundle createFromParcel(Parcel in) {
      return new TransitionBundle(in);
    }

    @Override
    public TransitionBundle[] newArray(int size) {
      return new TransitionBundle[size];
    }
  };

  protected TransitionBundle(Parcel in) {
    // After unparcelling, duration, delay and interpolator are back at their defaults, so the
    // receiver must set them again if it needs other values.
    mDuration = DEFAULT_ANIM_TIME;
    mDelay = 0;
    mInterpolator = INTERPOLATOR;
    if (in != null) {
      mBundle = in.readBundle();
      mIds = in.readArrayList(null);
    }
  }
}
