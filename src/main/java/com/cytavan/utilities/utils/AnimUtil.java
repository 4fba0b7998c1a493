/*
 * Builds, starts and tracks property animations on Android views. Most effects describe each
 * animated property as a start/end bundle. The private makeAnim turns those bundles into one
 * ObjectAnimator, writes the start values at once, and attaches a listener that writes the end
 * values when the animator ends or is cancelled. Animators registered through startAnimation,
 * playTogether or playAnim are stored per view in a synchronized WeakHashMap, and registering a
 * new one cancels the previous one, so each view has at most one tracked animator. Shared
 * interpolators, evaluators and bundle lists live in static holder classes that the JVM
 * initializes on first use.
 */
package com.cytavan.utilities.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Property;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.cytavan.utilities.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;

@SuppressWarnings({"unused", "WeakerAccess"})
public class AnimUtil {
	// The private constructor leaves only the static members usable.
	private AnimUtil() {}
	private static final String TAG = "AnimUtil";


	////////////////////////////////////ROTATION CONSTANTS////////////////////////////////////////


	@SuppressWarnings("NumericOverflow")
	public static final float ROTATE_FOREVER_REVS = Math.round(Float.MAX_VALUE / 360f);

	// ROTATE_FOREVER_REVS comes from Math.round(float), which returns an int and saturates at
	// Integer.MAX_VALUE, so it holds about 2.147e9 revolutions. Times 360, this gives roughly
	// 7.73e11 degrees, the end angle used by rotateForever.
	public static final float ROTATE_FOREVER_DEGREES = ROTATE_FOREVER_REVS * 360;


	////////////////////////////////////DURATION CONSTANTS////////////////////////////////////////


	public static final int TIME_SHORT = 200;

	public static final int TIME_MEDIUM = 400;

	public static final int TIME_LONG = 500;


	////////////////////////////////////POWER CONSTANTS/////////////////////////////////////////


	public static final int POWER_LOW = 0;

	public static final int POWER_MED = 1;

	public static final int POWER_HIGH = 9001;


	// -1 marks the level as not yet chosen, and powerLvl() replaces it on its first call.
	private static int powerLvl = -1;


	////////////////////////////////////AUTO POWER LEVEL////////////////////////////////////////


	/**Returns the power level, which is set to {@link #POWER_HIGH} on first use.
	 * @return the power level
	 */
	public static final int powerLvl() {
		// This is the only assignment to the field, so every call returns POWER_HIGH.
		if(powerLvl == -1) {
			powerLvl = POWER_HIGH;
		}
		return powerLvl;
	}


	////////////////////////////////////HELPERS////////////////////////////////////////


	//a property together with its start and end values
	@SuppressWarnings("WeakerAccess")
	public static class PropertyValBundle <T,V> {
		/**
		 * The fields are final, so one bundle instance, such as the shared fade bundles, can be
		 * reused by many animations at the same time.
		 */
		private final Property<T,V> prop;
		private final V start, end;

		/**
		 * The constructor is private, so ofViewFloat is the way callers build bundles for float
		 * properties of a view.
		 */
		private PropertyValBundle(Property<T,V> prop_, V start_, V end_) {
			prop = prop_;
			start = start_;
			end = end_;
		}

		public static PropertyValBundle<View,Float> ofViewFloat(Property<View,Float> targetProperty,
																		Float start, Float end) {
			return new PropertyValBundle<>(targetProperty, start, end);
		}
	}

	//applies the start values when an animation starts and the end values when it ends or is cancelled
	private static class AnimValueEnforcer <T,V> extends AnimatorListenerAdapter {
		/**
		 * The target is held weakly, so a listener attached to a long-running animator does not
		 * keep the view reachable. Once the view is collected, both enforce methods do nothing.
		 */
		private final WeakReference<T> tRef;
		private final ArrayList<PropertyValBundle<T,V>> propVals = new ArrayList<>();

		private AnimValueEnforcer(T t, Collection<? extends PropertyValBundle<T,V>> bundles) {
			tRef = new WeakReference<>(t);
			// The bundle references are copied into this listener's own list, so later changes to
			// the caller's collection do not change what gets enforced.
			propVals.addAll(bundles);
		}

		/**
		 * Writes each bundle's end value in list order. If two bundles target the same property,
		 * the later one wins.
		 */
		private void enforceEnd() {
			T t = tRef.get();
			if(t != null) {
				PropertyValBundle<T,V> c;
				int i=0;
				for(; i<propVals.size(); i++) {
					c = propVals.get(i);
					try {
						c.prop.set(t, c.end);
					}
					catch(Exception ignored) {
						//if any of the properties fail, we don't want to short-circuit everything
						//and leave the others unaffected. So, catch any exceptions.
					}
				}
			}
		}

		public static AnimValueEnforcer<View,Float> ofViewFloat(View target,
											Collection<? extends PropertyValBundle<View,Float>> bundles) {
			return new AnimValueEnforcer<View,Float>(target, bundles);
		}


		/**
		 * makeAnim calls this directly while building the animator, and onAnimationStart calls it
		 * again. The start values are therefore on the view even before the animator starts.
		 */
		public void enforceBegin() {
			T t = tRef.get();
			if(t != null) {
				PropertyValBundle<T,V> c;
				int i=0;
				for(; i<propVals.size(); i++) {
					c = propVals.get(i);
					try {
						c.prop.set(t, c.start);
					}
					catch(Exception ignored) {
						//if any of the properties fail, we don't want to short-circuit everything
						//and leave the others unaffected. So, catch any exceptions.
					}
				}
			}
		}

		/**
		 * End values are written on cancel as well as on normal completion, so an interrupted view
		 * lands on its final state instead of stopping midway. If both callbacks fire, the same
		 * values are simply written twice.
		 */
		@Override
		public void onAnimationCancel(Animator animation) {
			enforceEnd();
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			enforceEnd();
		}

		@Override
		public void onAnimationStart(Animator animation) {
			enforceBegin();
		}
	}


	//the current animation of each view is tracked so a new one can cancel it
	//A WeakHashMap is used so we don't leak the views; access to the maps is synchronized
	private static final WeakHashMap<View,WeakReference<Animator>> getAnimViewMap() {
		// The maps are created when AnimViewMapHolder is first touched, which is the lazy holder
		// idiom the JVM's class initialization guarantees.
		return AnimViewMapHolder.animViewMap;
	}

	private static WeakHashMap<View,WeakReference<Animation>> getAnimationViewMap() {
		return AnimViewMapHolder.animationViewMap;
	}

	// Views are weak keys, and the values are WeakReferences, so neither map keeps a view or its
	// animation reachable by itself.
	private static class AnimViewMapHolder {
		private static final WeakHashMap<View,WeakReference<Animator>> animViewMap =
																			new WeakHashMap<>();
		private static final WeakHashMap<View,WeakReference<Animation>> animationViewMap =
																			new WeakHashMap<>();
	}

	// Map.put returns the entry it replaced, and remove returns the entry it dropped. Either way,
	// the old animator comes back and is cancelled, and a null newAnim only unregisters.
	private static void cancelAndPutAnim(View v, Animator newAnim) {
		if(v == null) {
			return;
		}
		final WeakHashMap<View,WeakReference<Animator>> aVMap = getAnimViewMap();

		WeakReference<Animator> wr;
		synchronized(aVMap) {
			//if the new animator == null, we're just removing the old one
			wr = newAnim == null ? aVMap.remove(v) : aVMap.put(v, new WeakReference<>(newAnim));
		}

		// The old animator is cancelled after the lock is released, so its listeners, such as an
		// enforcer writing end values, run without holding the map. The weak reference may already
		// be cleared, in which case nothing is cancelled.
		Animator a = wr == null ? null : wr.get();
		if(a != null) {
			a.cancel();
		}
	}

	// Mirrors cancelAndPutAnim for view Animations, which are kept in a separate map.
	private static void cancelAndPutAnimation(View v, Animation newAnim) {
		if(v == null) {
			return;
		}
		final WeakHashMap<View,WeakReference<Animation>> aVMap = getAnimationViewMap();

		WeakReference<Animation> wr;
		synchronized(aVMap) {
			//if the new animation == null, we're just removing the old one
			wr = newAnim == null ? aVMap.remove(v) : aVMap.put(v, new WeakReference<>(newAnim));
		}

		Animation a = wr == null ? null : wr.get();
		if(a != null) {
			a.cancel();
			// Clearing the view's animation detaches the cancelled Animation, so it no longer
			// applies its transformation to the view.
			v.setAnimation(null);
		}
	}


	//values that are reset when an animation is cancelled
	private static class CommonCancelBundlesHolder {
		/**
		 * Each bundle has start equal to end, so enforceEnd writes the neutral state: alpha 1,
		 * scale 1, translations 0 and rotation 0.
		 */
		private static final ArrayList<PropertyValBundle<View,Float>> bundles = new ArrayList<>();
		static {
			bundles.add(PropertyValBundle.ofViewFloat(ALPHA_PROPERTY, 1f, 1f));
			bundles.add(PropertyValBundle.ofViewFloat(SCALE_PROPERTY, 1f, 1f));

			bundles.add(PropertyValBundle.ofViewFloat(View.TRANSLATION_X, 0f, 0f));
			bundles.add(PropertyValBundle.ofViewFloat(View.TRANSLATION_Y, 0f, 0f));

			bundles.add(PropertyValBundle.ofViewFloat(ROTATION_PROPERTY, 0f, 0f));
		}
	}

	// The enforcer here is never attached to an animator; its end values are applied right away,
	// once.
	private static void enforceCommonCancelVals(View v) {
		if(v != null) {
			AnimValueEnforcer<View,Float> ave = AnimValueEnforcer.ofViewFloat(v,
			                                                          CommonCancelBundlesHolder.bundles);
			ave.enforceEnd();
		}
	}


	////////////////////////////////////INTERPOLATORS////////////////////////////////////////


	//lazy-loaded singleton interpolators
	public static TimeInterpolator getLinearInterp() {
		return InterpolatorHolder.linear;
	}
	public static TimeInterpolator getAccelInterp() {
		return InterpolatorHolder.accel;
	}
	public static TimeInterpolator getAccelCubicInterp() {
		return InterpolatorHolder.accelCubic;
	}
	public static TimeInterpolator getAccelQuadInterp() {
		return InterpolatorHolder.accelQuad;
	}
	public static TimeInterpolator getAccelQuintInterp() {
		return InterpolatorHolder.accelQuint;
	}
	public static TimeInterpolator getDecelInterp() {
		return InterpolatorHolder.decel;
	}
	public static TimeInterpolator getDecelCubicInterp() {
		return InterpolatorHolder.decelCubic;
	}
	public static TimeInterpolator getDecelQuadInterp() {
		return InterpolatorHolder.decelQuad;
	}
	public static TimeInterpolator getDecelQuintInterp() {
		return InterpolatorHolder.decelQuint;
	}
	public static TimeInterpolator getOvershootInterp() {
		return InterpolatorHolder.overshoot;
	}
	public static TimeInterpolator getOvershootBigInterp() {
		return InterpolatorHolder.overshootBig;
	}


	// The accelerate and decelerate variants pass factors 1.5, 2 and 2.5, while the no-argument
	// constructors use factor 1. Each getter returns the same shared instance every time.
	private static class InterpolatorHolder {
		private final static TimeInterpolator linear = new LinearInterpolator();
		private final static TimeInterpolator accel = new AccelerateInterpolator();
		private static TimeInterpolator accelCubic = new AccelerateInterpolator(1.5f);
		private static TimeInterpolator accelQuad = new AccelerateInterpolator(2f);
		private static TimeInterpolator accelQuint = new AccelerateInterpolator(2.5f);
		private final static TimeInterpolator decel = new DecelerateInterpolator();
		private static TimeInterpolator decelCubic = new DecelerateInterpolator(1.5f);
		private static TimeInterpolator decelQuad = new DecelerateInterpolator(2f);
		private static TimeInterpolator decelQuint = new DecelerateInterpolator(2.5f);
		private final static TimeInterpolator overshoot = new OvershootInterpolator();
		private final static TimeInterpolator overshootBig = new OvershootInterpolator(3f);
		private final static TimeInterpolator overshootSm = new OvershootInterpolator(1.5f);
	}


	//accepts a TimeInterpolator or an Integer code from -4 (decelerate) to 4 (accelerate)
	private static TimeInterpolator parseInterp(Object o) {
		// A TimeInterpolator passes through unchanged. An Integer picks a shared instance, so 3
		// gives the factor-2 accelerate interpolator and -2 the factor-1.5 decelerate one. Values
		// such as 5, a Long or a String fall through to null.
		if(o != null) {
			if(o instanceof TimeInterpolator) {
				return (TimeInterpolator)o;
			}
			else if(o instanceof Integer) {
				switch((Integer)o) {
					case 0:
						return getLinearInterp();
					case 1:
						return getAccelInterp();
					case 2:
						return getAccelCubicInterp();
					case 3:
						return getAccelQuadInterp();
					case 4:
						return getAccelQuintInterp();
					case -1:
						return getDecelInterp();
					case -2:
						return getDecelCubicInterp();
					case -3:
						return getDecelQuadInterp();
					case -4:
						return getDecelQuintInterp();
				}
			}
		}
		// A null result makes startAnimation leave the animator's current interpolator in place.
		return null;
	}


	////////////////////////////////////EVALUATORS////////////////////////////////////////


	public static final ArgbEvaluator getArgbEvaluator() {
		// One shared ArgbEvaluator serves both colorBackground overloads and colorFilter.
		return EvaluatorHolder.argbEvaluator;
	}


	private static class EvaluatorHolder {
		private static final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
	}


	////////////////////////////////////PROPERTIES////////////////////////////////////////


	private static abstract class VFProperty extends Property<View,Float> {
		/**
		 * The name is only a label for the Property, because get and set are overridden.
		 */
		public VFProperty(String name) {
			super(Float.class, name);
		}

		/**
		 * set is final, so subclasses implement setValue on a primitive float. A null Float throws
		 * NullPointerException when it is unboxed here.
		 */
		@Override
		public final void set(View o, Float v) {
			setValue(o, v);
		}

		public abstract void setValue(View v, float f);
	}


	// Values are clamped to the range 0 to 1, so an overshooting interpolator giving 1.3 sets
	// alpha 1, and -0.2 sets 0.
	public static final Property<View,Float> ALPHA_PROPERTY = new VFProperty("alpha") {
		@Override
		public void setValue(View v, float f) {
			if(v == null) {
				return;
			}
			try {
				v.setAlpha(Math.max(0f, Math.min(1f, f)));
			}
			catch(IndexOutOfBoundsException ignored) {
				//a failed alpha update is ignored
			}
		}

		@Override
		public Float get(View v) {
			if(v == null) {
				return 0f;
			}
			return v.getAlpha();
		}
	};

	// The remainder keeps the view's rotation within one turn, so 450 becomes 90 and 720 becomes
	// 0. Java's % keeps the sign, so -450 becomes -90. This is what lets rotateForever's huge end
	// angle display as ordinary angles.
	public static final Property<View,Float> ROTATION_PROPERTY = new VFProperty("rotation") {
		@Override
		public void setValue(View v, float f) {
			if(v == null) {
				return;
			}
			v.setRotation(f % 360);
		}

		@Override
		public Float get(View v) {
			if(v == null) {
				return 0f;
			}
			return v.getRotation();
		}
	};

	//sets scaleX and scaleY together
	public static final Property<View,Float> SCALE_PROPERTY = new VFProperty("scaleX") {
		// Writes scaleX and scaleY together. get reads only scaleX, which matches as long as the
		// view's scale is changed only through this property.
		@Override
		public void setValue(View v, float f) {
			if(v == null) {
				return;
			}
			v.setScaleX(f);
			v.setScaleY(f);
		}

		@Override
		public Float get(View v) {
			if(v == null) {
				return 0f;
			}
			return v.getScaleX();
		}
	};


	// The animated value is written into the layout params rounded, so 120.6 becomes 121, and
	// requestLayout runs on every frame. A view without layout params is left untouched.
	public static final Property<View, Float> HEIGHT_PROPERTY = new VFProperty("HEIGHT_PROPERTY") {
		@Override
		public void setValue(View v, float f) {
			if(v != null) {
				final ViewGroup.LayoutParams lp = v.getLayoutParams();
				if(lp != null) {
					lp.height = Math.round(f);
					v.requestLayout();
				}
			}
		}

		// Returns the raw layout value, not the measured size. It can be a negative constant such
		// as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
		@Override
		public Float get(View v) {
			if(v != null) {
				final ViewGroup.LayoutParams lp = v.getLayoutParams();
				if(lp != null) {
					return (float)lp.height;
				}
			}
			return 0f;
		}
	};


	// Same as HEIGHT_PROPERTY, but for the layout width.
	public static final Property<View, Float> WIDTH_PROPERTY = new VFProperty("WIDTH_PROPERTY") {
		@Override
		public void setValue(View v, float f) {
			if(v != null) {
				final ViewGroup.LayoutParams lp = v.getLayoutParams();
				if(lp != null) {
					lp.width = Math.round(f);
					v.requestLayout();
				}
			}
		}

		@Override
		public Float get(View v) {
			if(v != null) {
				final ViewGroup.LayoutParams lp = v.getLayoutParams();
				if(lp != null) {
					return (float)lp.width;
				}
			}
			return 0f;
		}
	};


	/**Sets the text of a {@link TextView} to prefix + formatted number + suffix
	 * @param format the format of the number
	 * @param prefix added before the number
	 * @param suffix added after the number
	 * @param increment the step the number is rounded to
	 * @param startVal where the count will begin
	 * @param endVal where the count will end
	 */
	private static class CountTextViewProperty extends VFProperty {
		/**
		 * from and to are the clamp bounds. increment is the step that the displayed number is
		 * rounded to.
		 */
		private final String format, prefix, suffix;
		private final float from, to, increment;

		//the last value that was set
		private float val;

		/**
		 * The view passed to setValue must be a TextView, because the value is cast to TextView
		 * before the text is set.
		 */
		public CountTextViewProperty(String format, String prefix, String suffix, float increment,
		                             float startVal, float endVal) {
			super("CountTextViewProperty");
			this.format = format;
			this.prefix = prefix;
			this.suffix = suffix;
			this.increment = increment;
			from = startVal;
			to = endVal;
		}

		@Override
		public void setValue(View v, float f) {
			if(v == null) {
				return;
			}
			// The raw animated value is stored before rounding, so get returns it rather than the
			// number shown.
			val = f;
			// Rounds to the nearest multiple of increment, with exact halves going down. With
			// increment 0.5 and f 3.3, fDiv is floor(6.6) = 6 and fMod is 3.3 - 3.0 = 0.3. Since
			// 0.3 > 0.25, the result is 7 * 0.5 = 3.5. The result is then clamped between from and
			// to in either direction.
			final float fDiv = (float)Math.floor(f / increment);
			final float fMod = f - fDiv * increment;

			//rounds to the increment and keeps the result between from and to
			float r = from < to ?
					  Math.max(from, Math.min(to, (fMod > increment / 2 ? fDiv + 1 : fDiv)
					                          * increment)) :
					  Math.min(from, Math.max(to, (fMod > increment / 2 ?
					                                                  fDiv + 1 : fDiv) * increment));
			((TextView)v).setText(new StringBuilder().append(prefix == null ? "" : prefix)
								   .append(String.format(format, r)).append(suffix == null ? "" : suffix)
								   .toString());
		}

		@Override
		public Float get(View v) {
			// Returns the last value set, which is 0 before the first frame. The text itself is
			// never parsed.
			return val;
		}
	}


	// These single-element lists serve fadeIn and fadeOut. The combined effects add the bundles
	// themselves to their own lists.
	private static class FadeBundlesHolder {
		private static final PropertyValBundle<View,Float> fadeInBundle =
																	 PropertyValBundle.ofViewFloat(
		ALPHA_PROPERTY, 0f, 1f);
		private static final PropertyValBundle<View,Float> fadeOutBundle =
																	 PropertyValBundle.ofViewFloat(
		ALPHA_PROPERTY, 1f, 0f);

		private static final ArrayList<PropertyValBundle<View,Float>> fadeInBundles =

                                                                new ArrayList<>();
		private static final ArrayList<PropertyValBundle<View,Float>> fadeOutBundles =
																new ArrayList<>();
		static {
			fadeInBundles.add(fadeInBundle);
			fadeOutBundles.add(fadeOutBundle);
		}
	}


	//lazy-loaded holder, like the interpolators
	private static class RotateForeverBundlesHolder {
		/**
		 * Rotation runs from 0 to ROTATE_FOREVER_DEGREES, which ROTATION_PROPERTY wraps to within
		 * one turn on every frame.
		 */
		private static final ArrayList<PropertyValBundle<View,Float>> bundles = new ArrayList<>();
		static {
			bundles.add(PropertyValBundle.ofViewFloat(ROTATION_PROPERTY, 0f,
			                                                           ROTATE_FOREVER_DEGREES));
		}
	}


	///static, final, lazy-loaded handler for debugging leaky activities
	private static final Handler getLogLeakablesHandler() {
		return LogLeakablesHolder.logLeakablesHandler;
	}


	private static class LogLeakablesHolder {
		/**
		 * The handler is bound to the main looper, so the logging runnable always runs on the UI
		 * thread.
		 */
		private static final Handler logLeakablesHandler = new Handler(
		Looper.getMainLooper());
	}


	//logs the number of tracked views every 15 seconds
	private static final Runnable _startLoggingLeakables = new Runnable() {
		@Override
		public void run() {
			// Removing any pending copy of itself before reposting keeps a single chain alive,
			// which fires every 15000 ms.
			Handler h = getLogLeakablesHandler();
			h.removeCallbacks(this);
			final WeakHashMap<View,WeakReference<Animator>> aVMap = getAnimViewMap();
			int i;
			// This uses the same lock as cancelAndPutAnim, so the size is read while no
			// registration is in progress.
			synchronized(aVMap) {
				i = aVMap.size();
			}
			LogUtil.Log.e(TAG, "animViewMap size = " + i);
			h.postDelayed(this, 15000);
		}
	};


	// The flag is set once and never cleared, so the lifecycle callbacks are registered at most
	// once for the class's lifetime.
	private static boolean leakablesCallbacksRegistered;

	// Schedules the first size log 15 seconds after the call. The activity is used only to reach
	// its Application.
	public static void startLoggingLeakables(Activity a) {
		if(a == null) {
			return;
		}
		if(!leakablesCallbacksRegistered) {
		leakablesCallbacksRegistered = true;
		a.getApplication().registerActivityLifecycleCallbacks(
		new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {

			}

			@Override
			public void onActivityStarted(Activity activity) {

			}

			@Override
			public void onActivityResumed(Activity activity) {

			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivityStopped(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

			}

			// Destroying any activity, not only the one passed in, removes the pending run and
			// stops the chain. Calling startLoggingLeakables again restarts it.
			@Override
			public void onActivityDestroyed(Activity activity) {
				//stop logging once any activity is destroyed
				getLogLeakablesHandler().removeCallbacks(_startLoggingLeakables);
			}
		});
		}
		Handler h = getLogLeakablesHandler();
		// Removing the pending run before posting means repeated calls restart the 15-second wait
		// instead of running two chains.
		h.removeCallbacks(_startLoggingLeakables);
		h.postDelayed(_startLoggingLeakables, 15000);
	}


	////////////////////////////////////ANIMATION HELPERS////////////////////////////////////////


	public static Animator startAnimation(View v, Animator anim, Long del, Long dur, Object interp,
	                                       final boolean runNow) {
		//cancel the previous animator of the view and store this one
		if(runNow) {
			// The animator is registered only when it runs now. An unstarted animator does not
			// cancel the view's current one here (playAnim's replace still does).
			cancelAndPutAnim(v, anim);
		}

		// With no delay given, the start delay is forced to 1 ms instead of keeping the animator's
		// own value.
		if(del != null) {
			anim.setStartDelay(del);
		}
		else {
			anim.setStartDelay(1);
		}

		// A null or non-positive duration keeps the animator's existing duration.
		if(dur != null && dur > 0) {
			anim.setDuration(dur);
		}
		TimeInterpolator ti = parseInterp(interp);
		if(ti != null) {
			anim.setInterpolator(ti);
		}

		if(runNow) {
			anim.start();
		}
		// The same animator is returned, so a caller with runNow false can start it later.
		return anim;
	}


	//plays the animators together, replacing the view's current animation
	public static Animator playTogether(View v, Animator... args) {
		// The message text reports the arguments that failed the check.
		if(v == null || args == null || args.length == 0) {
			throw new IllegalArgumentException(
			"AnimUtil._animHelper failed: null required params, v = " + v + ", args = " +
			Arrays.toString(args));
		}
		AnimatorSet as = new AnimatorSet();
		as.playTogether(args);
		// Registering the set before starting it cancels the view's previous tracked animator
		// first.
		cancelAndPutAnim(v, as);
		as.start();
		return as;
	}


	//builds the animator, started only when runNow
	public static Animator makeAnim(View v, Collection<? extends PropertyValBundle<View,Float>> bundles,
	                               Long dur, Long del, Object interp, boolean runNow) {
		// With runNow false, the animator is neither registered nor started. Even so, the bundles'
		// start values are already written to the view.
		return makeAnim(v, bundles, dur, del, interp, runNow, false);
	}


	//builds and stores the animator, started when runNow
	public static Animator playAnim(View v, Collection<? extends PropertyValBundle<View,Float>> bundles,
	                               Long dur, Long del, Object interp, boolean runNow) {
		// Registers the new animator before anything else, so the view's previous tracked animator
		// is cancelled even when runNow is false.
		return makeAnim(v, bundles, dur, del, interp, runNow, true);
	}


	private static Animator makeAnim(View v, Collection<? extends PropertyValBundle<View,Float>> bundles,
	                               Long dur, Long del, Object interp, boolean runNow, boolean replace) {
		if(v == null || bundles == null) {
			throw new IllegalArgumentException(
			"AnimUtil._animHelper failed: null required params, v = " + v + ", bundles = " +
			bundles);
		}

		PropertyValuesHolder[] pVHs = makePVH(bundles);
		// Each bundle becomes one PropertyValuesHolder, and all of them run in the single
		// ObjectAnimator.
		ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(v,pVHs);

		// Registering before enforceBegin means that any end values the cancelled animator's
		// listener writes land first. The new start values then overwrite them.
		if(replace) {
			cancelAndPutAnim(v, oa);
		}
		AnimValueEnforcer<View,Float> ave = AnimValueEnforcer.ofViewFloat(v, bundles);
		ave.enforceBegin();
		oa.addListener(ave);

		// startAnimation takes del before dur, while this method takes dur before del.
		return startAnimation(v, oa, del, dur, interp, runNow);
	}


	private static PropertyValuesHolder[] makePVH(Collection<? extends  PropertyValBundle<View,
	Float>> bundles) {
		// The array follows the collection's iteration order, one holder per bundle, from start to
		// end.
		PropertyValuesHolder[] ret = new PropertyValuesHolder[bundles.size()];
		int i=0;
		for(PropertyValBundle<View,Float> curr : bundles) {
			ret[i] = PropertyValuesHolder.ofFloat(curr.prop, curr.start, curr.end);
			i++;
		}
		return ret;
	}

	////////////////////////////////////SHOW / HIDE////////////////////////////////////////


	public static Animator fadeIn(View v, Long dur, Long del, Object interp, boolean runNow) {
		// The view jumps to alpha 0 right away and returns to alpha 1 when the animator ends or is
		// cancelled.
		return playAnim(v, FadeBundlesHolder.fadeInBundles, dur, del, interp, runNow);
	}


	public static Animator fadeOut(View v, Long dur, Long del, Object interp, boolean runNow) {
		return playAnim(v, FadeBundlesHolder.fadeOutBundles, dur, del, interp, runNow);
	}


	public static Animator colorBackground(View v, int startColor, int endColor, Long dur, Long del,
	                                       Object interp) {
		// ObjectAnimator finds setBackgroundColor from the name "backgroundColor", and the
		// ArgbEvaluator blends the two colors channel by channel.
		Animator a = ObjectAnimator.ofObject(v, "backgroundColor", getArgbEvaluator(), startColor,
		                                            endColor);
		return startAnimation(v, a, del, dur, interp, true);
	}


	//cancels any previous Animation of the view
	public static void showCustomSpinner(View v, long duration) {
		if(v == null) {
			return;
		}
		// The given duration replaces whatever duration the loaded animation resource declares.
		Animation a = AnimationUtils.loadAnimation(v.getContext(), R.anim.custom_spinner);
		a.setDuration(duration);
		cancelAndPutAnimation(v, a);
		v.startAnimation(a);
	}


	//works only with a ColorDrawable
	public static Animator colorBackground(View target, int endColor, Long dur, Long del,
	                                       Object interp) {
		// The start color is read from the current ColorDrawable. Any other background logs an
		// error and returns null, and a null target throws here.
		if(target.getBackground() instanceof ColorDrawable) {
			return startAnimation(target,
			                      ObjectAnimator.ofObject(target, "backgroundColor",
			                                              getArgbEvaluator(),
			                                              ((ColorDrawable)target.getBackground())
			                                              .getColor(), endColor), del, dur, interp, true);
		}
		LogUtil.Log.e(TAG, "You can only use this animation if your background is set to a color");
		return null;
	}


	////////////////////////////////////ANY PROPERTY////////////////////////////////////////


	public static Animator colorFilter(View target, int startColor, int endColor, Long dur,
	                                   Long del, Object interp) {
		// The target needs a setColorFilter method taking an int, as ImageView has.
		Animator a = ObjectAnimator.ofObject(target, "colorFilter", getArgbEvaluator()
		                                , startColor, endColor);
		return startAnimation(target, a, del, dur, interp, true);

	}


	////////////////////////////////////STYLIN////////////////////////////////////////


	public static Animator rotateForever(View v, float rev, Long del, boolean runNow) {
		Collection<PropertyValBundle<View,Float>> ut = RotateForeverBundlesHolder.bundles;
		// rev acts as milliseconds per turn, because the duration is REVS times rev while the
		// angle is REVS times 360. With rev 1000, each turn takes one second at linear speed.
		return playAnim(v, ut, (long)(ROTATE_FOREVER_REVS * rev), del, getLinearInterp(),
		                runNow);
	}


	public static Animator rotateTo(View v, float start, float end, Long dur, Long del,
	                                boolean runNow) {
		// Uses the shared linear interpolator, so the rotation speed stays constant.
		return rotateTo(v, start, end, dur, del, getLinearInterp(), runNow);
	}


	public static Animator rotateTo(View v, float start, float end, Long dur, Long del,
	                                Object interp, boolean runNow) {
		List<PropertyValBundle<View,Float>> bundles = new ArrayList<>();
		bundles.add(PropertyValBundle.ofViewFloat(ROTATION_PROPERTY, start, end));
		return playAnim(v, bundles, dur, del,interp,runNow);
	}


	//animates from the current translation to the given one
	public static Animator translate(View v, float toX, float toY, Long dur, Long del,
	                                 Object interp, boolean runNow) {
		List<PropertyValBundle<View,Float>> bundles = new ArrayList<>();
		// The current translation is read before playAnim cancels the previous animator.
		// enforceBegin then restores these captured values, so an interrupted move continues from
		// where the view was instead of jumping to the old end point. v must not be null.
		final float x = v.getTranslationX();
		bundles.add(PropertyValBundle.ofViewFloat(View.TRANSLATION_X, x, toX));
		final float y = v.getTranslationY();
		bundles.add(PropertyValBundle.ofViewFloat(View.TRANSLATION_Y, y, toY));
		return playAnim(v,bundles,dur,del,interp,runNow);
	}


	public static Animator translateX(View v, float startX, float endX, Long dur, Long del,
	                                  Object interp, boolean runNow) {
		List<PropertyValBundle<View,Float>> bundles = new ArrayList<>();
		bundles.add(PropertyValBundle.ofViewFloat(View.TRANSLATION_X, startX, endX));
		return playAnim(v, bundles, dur, del, interp, runNow);
	}


	public static Animator translateY(View v, float startY, float endY, Long dur, Long del,
	                                  Object interp, boolean runNow) {
		List<PropertyValBundle<View,Float>> bundles = new ArrayList<>();
		bundles.add(PropertyValBundle.ofViewFloat(View.TRANSLATION_Y, startY, endY));
		return playAnim(v, bundles, dur, del, interp, runNow);
	}

	public static Animator animWidth(View target, int startWidth, int endWidth, Long dur,
	                                 Long del,
	                                 Object interp, boolean runNow) {
		// Sizes are in pixels and are written into the layout width through WIDTH_PROPERTY.
		final int width_start = Math.round(startWidth);
		final int width_end = Math.round(endWidth);
		final List<PropertyValBundle<View, Float>> bundles = new ArrayList<>();
		bundles.add(PropertyValBundle.ofViewFloat(WIDTH_PROPERTY, (float)width_start, (float)width_end));
		return playAnim(target, bundles, dur, del, interp, runNow);
	}

	public static Animator animHeight(View target, int startHeight, int endHeight, Long dur,
	                                 Long del,
	                                 Object interp, boolean runNow) {
		// Sizes are in pixels and are written into the layout height through HEIGHT_PROPERTY.
		final int height_start = Math.round(startHeight);
		final int height_end = Math.round(endHeight);
		final List<PropertyValBundle<View, Float>> bundles = new ArrayList<>();
		bundles.add(PropertyValBundle.ofViewFloat(HEIGHT_PROPERTY, (float)height_start, (float)height_end));
		return playAnim(target, bundles, dur, del, interp, runNow);
	}


	public static Animator translateAndFadeIn(View v, float fromX, float fromY, Long dur, Long del,
	                                          Object interp, boolean runNow) {
		List<PropertyValBundle<View,Float>> bundles = new ArrayList<>();
		// The view starts offset by fromX and fromY at alpha 0, and finishes at zero translation
		// and alpha 1.
		bundles.add(PropertyValBundle.ofViewFloat(View.TRANSLATION_X, fromX, 0f));
		bundles.add(PropertyValBundle.ofViewFloat(View.TRANSLATION_Y, fromY, 0f));
		bundles.add(FadeBundlesHolder.fadeInBundle);
		return playAnim(v,bundles,dur,del,interp,runNow);
	}


	public static Animator scaleIn(View v, float startingScale, Long dur, Long del, Object interp,
	                               boolean runNow) {
		List<PropertyValBundle<View,Float>> bundles = new ArrayList<>();
		bundles.add(PropertyValBundle.ofViewFloat(SCALE_PROPERTY, startingScale, 1f));
		return playAnim(v, bundles, dur, del, interp, runNow);
	}


	public static Animator scaleAndFadeIn(View v, float startingScale, Long dur, Long del,
	                                      Object interp, boolean runNow) {
		List<PropertyValBundle<View,Float>> bundles = new ArrayList<>();
		bundles.add(PropertyValBundle.ofViewFloat(SCALE_PROPERTY, startingScale, 1f));
		bundles.add(FadeBundlesHolder.fadeInBundle);
		return playAnim(v, bundles, dur, del, interp, runNow);
	}


	public static Animator translateAndFadeOut(View v, float xBy, float yBy, Long dur, Long del,
	                                           Object interp, boolean runNow) {
		List<PropertyValBundle<View,Float>> bundles = new ArrayList<>();
		// The view ends translated by xBy and yBy at alpha 0. Its visibility is not changed, and
		// the enforcer keeps it there even on cancel.
		bundles.add(PropertyValBundle.ofViewFloat(View.TRANSLATION_X, 0f, xBy));
		bundles.add(PropertyValBundle.ofViewFloat(View.TRANSLATION_Y, 0f, yBy));
		bundles.add(FadeBundlesHolder.fadeOutBundle);
		return playAnim(v,bundles,dur,del,interp,runNow);
	}


	public static Animator translateAndScaleAndFadeIn(View v, float fromX, float fromY, float startingScale,
	                                                  Long dur, Long del, Object interp, boolean runNow) {
		List<PropertyValBundle<View,Float>> bundles = new ArrayList<>();
		// All four properties share one animator and therefore one duration and interpolator.
		bundles.add(PropertyValBundle.ofViewFloat(View.TRANSLATION_X, fromX, 0f));
		bundles.add(PropertyValBundle.ofViewFloat(View.TRANSLATION_Y, fromY, 0f));
		bundles.add(PropertyValBundle.ofViewFloat(SCALE_PROPERTY, startingScale, 1f));
		bundles.add(FadeBundlesHolder.fadeInBundle);
		return playAnim(v,bundles,dur,del,interp,runNow);
	}


	//counts the text from startVal to endVal, with at most 4 decimal places
	public static Animator countText(TextView target, float startVal, float endVal, int decPlaces,
	                                 String prefix, String suffix, int limitCount, Long dur, Long del, Object interp,
	                                 boolean runNow) {
		// decPlaces is clamped to the range 0 to 4, so 2 gives "%.2f" and 7 gives "%.4f".
		// String.format uses the default locale's decimal separator.
		final String format = "%." + Math.min(Math.max(decPlaces, 0), 4) + "f";
		final float diff = Math.abs(startVal - endVal);
		// limitCount is the number of steps. From 0 to 100 with limitCount 10, the increment is
		// 10, so the text shows 0, 10, 20 and so on. Equal start and end values give a difference
		// of 0, which falls back to an increment of 0.05.
		float inc = diff/limitCount;
		inc = inc == 0 ? 0.05f : inc;
		final Property<View,Float> prop = new CountTextViewProperty(format, prefix, suffix, inc,
		                                                           startVal, endVal);
		List<PropertyValBundle<View,Float>> bundles = new ArrayList<>();
		bundles.add(PropertyValBundle.ofViewFloat(prop, startVal, endVal));
		return playAnim(target, bundles, dur, del, interp, runNow);
	}


	////////////////////////////////////CIRCULAR REVEAL////////////////////////////////////////


	@TargetApi(21)
	public static final Animator circularReveal(View v, float startRadius, float endRadius,
	                                                Long duration, Long delay, Object interp) {
		// The center is computed from the current size, so a 200 by 100 view reveals from (100,
		// 50). Before layout, both sizes are 0 and the center is the top-left corner.
		final int centerX = v.getWidth() / 2;
		final int centerY = v.getHeight() / 2;
		return circularReveal(v, centerX, centerY, startRadius, endRadius, duration, delay, interp);
	}


	//centerX, centerY are pixel coordinates
	@TargetApi(21)
	public static Animator circularReveal(View v, int centerX, int centerY, float startRadius,
	                                      float endRadius, Long duration, Long delay, Object interp) {
		// createCircularReveal exists from API 21, and TargetApi only silences the lint check, so
		// callers must guard the version themselves.
		Animator a = ViewAnimationUtils.createCircularReveal(v, centerX, centerY, startRadius,
		                                                          endRadius);
		return startAnimation(v, a, delay, duration, interp, true);
	}


	////////////////////////////////////ELIMINATION ANIMS////////////////////////////////////////


	public static void cancelAnimForView(View v) {
		// With no bundle, animations are only stopped. The view keeps whatever values the
		// cancelled animator's listener wrote.
		cancelAnimForView(v, null);
	}


	public static <T>void cancelAnimForView(View v, PropertyValBundle<View,T> PVB) {
		if(v == null) {
			return;
		}
		//cancel the stored Animator and Animation
		cancelAndPutAnim(v, null);
		// Cancelling a tracked animator built by makeAnim runs its enforcer, which writes that
		// animator's end values. The resets below then overwrite them, and PVB's end value is
		// applied last so it wins over the common resets, for example an alpha of 0.
		cancelAndPutAnimation(v, null);

		//with a null PVB the animations are only stopped
		if(PVB != null) {
			//handle common resets
			enforceCommonCancelVals(v);
			//handle custom T
			PVB.prop.set(v, PVB.end);
		}
	}


}
