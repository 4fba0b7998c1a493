/*
 * Runs property animations on Android views and tracks at most one ObjectAnimator per view in a
 * shared weak map, guarded by the map's own monitor. Each public play or preset method builds an
 * ObjectAnimator and passes it to simpleAnimHelper. That helper cancels whatever is tracked for
 * the view, records the new animator as pending, then starts it now, on the next main-looper turn
 * or after a delay, but only if the map still points at it. HelperAnimListener applies before and
 * after values, switches a hardware layer on and off, and clears the map entry when the animation
 * ends, while cancelAnimForView resets transforms and drops the entry. Custom Property objects
 * clamp, wrap or round values, and PropertyAggregator turns one 0-to-1 fraction into values for
 * several properties, each with its own range, sub-duration and interpolator.
 */
package com.cytavan.powerup.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.cytavan.powerup.App;
import com.cytavan.utilities.utils.LogUtil.Log;
import com.cytavan.powerup.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnimUtil {

    private static final String TAG = "AnimUtil";

    /**
     * Logs the size of the animator map every 15 seconds on the main looper for as long as
     * MainActivity.instance() returns non-null.
     */
    private static final Runnable _startLoggingLeakables = new Runnable() {
        @Override
        public void run() {
            final Handler logLeakablesHandler = AnimUtil.getLogLeakablesHandler();
            // Dropping any pending copy of itself before re-posting keeps at most one copy queued
            // in the handler.
            logLeakablesHandler.removeCallbacks(this);
            if (MainActivity.instance() != null) {
                final WeakHashMap<View, WeakReference<ObjectAnimator>> animViewMap = AnimUtil.getAnimViewMap();
                // Reads the size under the map's monitor, the same lock every map access in this
                // class takes.
                synchronized (animViewMap) {
                    Log.e(TAG, "animViewMap size = " + animViewMap.size());
                }
                logLeakablesHandler.postDelayed(this, 15000);
            }
        }
    };

    public static final int POWER_HIGH = 9001;
    public static final int POWER_MED = 1;
    public static final int POWER_LOW = 0;
    /**
     * A value of -1 marks the tier as not yet computed; powerLvl fills it on the first call.
     */
    private static int powerLvl = -1;

    /**
     * Maps the running SDK level to a tier and caches it: KitKat and later gives POWER_HIGH, Jelly
     * Bean MR1 up to just below KitKat gives POWER_MED, and anything older gives POWER_LOW.
     * Concurrent first calls each compute the same value.
     */
    public static final int powerLvl() {
        if (powerLvl == -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                powerLvl = POWER_HIGH;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                powerLvl = POWER_MED;
            } else {
                powerLvl = POWER_LOW;
            }
        }
        return powerLvl;
    }

    /**
     * Math.round(float) returns an int, so an argument beyond the int range saturates at
     * Integer.MAX_VALUE; the result is widened back to float and used as the revolution count for
     * endless spinning.
     */
    public static final float ROTATE_FOREVER_REVS = Math.round(9.4522874E35f);
    /**
     * Total rotation used by the endless spins; ROTATION_PROPERTY wraps it modulo 360 when it is
     * applied to the view.
     */
    public static final float ROTATE_FOREVER_DEGREES = 360.0f * ROTATE_FOREVER_REVS;

    private static Handler getLogLeakablesHandler() {
        return LogLeakablesHolder.logLeakablesHandler;
    }
    /**
     * Holder class: the JVM's lazy class initialization creates the main-looper Handler only when
     * getLogLeakablesHandler first touches it.
     */
    private static class LogLeakablesHolder {
        private static final Handler logLeakablesHandler = new Handler(Looper.getMainLooper());
    }
    public static void startLoggingLeakables() {
    }

    /**
     * Callback that cancelAnimForView uses to put a view into its resting state after the common
     * reset.
     */
    public static interface CancelValuesSetter {
        public void setCancelValues(View view);
    }
    /**
     * Paired values for one animation: before values are applied when it starts (and by a cancel
     * that is given this setter), after values when it ends normally.
     */
    public static interface AnimBeforeAndAfterValuesSetter {
        public void setBeforeValues(View view);
        public void setAfterValues(View view);
    }

    private static WeakHashMap<View, WeakReference<ObjectAnimator>> getAnimViewMap() {
        return AnimViewMapHolder.animViewMap;
    }
    /**
     * Weak keys let a view that nothing else references drop out of the map, and weak values keep
     * the map alone from holding an animator alive. WeakHashMap is not thread-safe, so every
     * access synchronizes on this instance.
     */
    private static class AnimViewMapHolder {
        private static final WeakHashMap<View, WeakReference<ObjectAnimator>> animViewMap = new WeakHashMap<View, WeakReference<ObjectAnimator>>();
    }
    /**
     * Cancels with no setter: the old animator keeps its listeners, so cancelling it can still run
     * its HelperAnimListener end callback, and no values are reset.
     */
    public static void cancelAnimForView(final View view) {
        cancelAnimForView(view, (Object)null);
    }
    public static void cancelAnimForView(final View view, final CancelValuesSetter cvs) {
        cancelAnimForView(view, (Object)cvs);
    }
    public static void cancelAnimForView(final View view, final AnimBeforeAndAfterValuesSetter absvs) {
        cancelAnimForView(view, (Object)absvs);
    }
    /**
     * Stops and forgets the view's tracked animator. With a setter, the old animator's listeners
     * are first marked invalidated and removed, then transforms are reset and the setter's cancel
     * or before values are applied, all while the map lock is held. For any non-null view the
     * layer type goes back to none and the entry is removed.
     */
    private static void cancelAnimForView(final View view, final Object /* CancelValuesSetter/AnimBeforeAndAfterValuesSetter */ valsSetter) {
        if (view != null) {
            final WeakHashMap<View, WeakReference<ObjectAnimator>> animViewMap = getAnimViewMap();
            synchronized (animViewMap) {
                final WeakReference<ObjectAnimator> existingOaRef = animViewMap.get(view);
                // The animator may have been collected while its entry remains, so the reference
                // can yield null.
                final ObjectAnimator existingOa = (existingOaRef == null ? null : existingOaRef.get());
                if (existingOa != null) {
                    if (valsSetter != null) {
                        final ArrayList<Animator.AnimatorListener> eoaListeners = existingOa.getListeners();
                        if (eoaListeners != null) {
                            for (final Animator.AnimatorListener eoaListener : existingOa.getListeners()) {
                                // The flag turns any HelperAnimListener call that still reaches
                                // this listener into a no-op, even after the listener has been
                                // removed.
                                if (eoaListener instanceof HelperAnimListener) {
                                    ((HelperAnimListener)eoaListener).invalidated.set(true);
                                }
                            }
                        }
                        existingOa.removeAllListeners();
                    }
                    // With a setter, the listeners are gone before this cancel, so no end callback
                    // from this animator can apply after-values over the reset below.
                    existingOa.cancel();
                }
                if (valsSetter != null) {
                    // The common reset runs first, so a custom setter only needs to set what
                    // differs from identity transforms and full alpha.
                    COMMON_CANCEL_VALUES_SETTER.setCancelValues(view);

                    if (valsSetter instanceof CancelValuesSetter) {
                        ((CancelValuesSetter)valsSetter).setCancelValues(view);
                    } else if (valsSetter instanceof AnimBeforeAndAfterValuesSetter) {
                        ((AnimBeforeAndAfterValuesSetter)valsSetter).setBeforeValues(view);
                    }
                }
                // Undoes a hardware layer that HelperAnimListener may have set at start, since its
                // end callback may not have run.
                setViewLayerType(view, View.LAYER_TYPE_NONE);
                animViewMap.remove(view);
            }
        }
    }

    /**
     * Registers oa as the view's animator, cancels any other animator still tracked, and starts oa
     * once the lock is released. A null view or animator throws IllegalArgumentException. The
     * listener is attached before start, so the start callback already reaches it.
     */
    private static void startAnim(final View view, final ObjectAnimator oa, final boolean hwAccelerate, final AnimBeforeAndAfterValuesSetter valsSetter) {
        if (view == null || oa == null) {
            throw new IllegalArgumentException("AnimUtil.startAnim failed: bad params - v = " + view + ", oa = " + oa);
        }
        final HelperAnimListener helperAnimLstnr = new HelperAnimListener(view, hwAccelerate, valsSetter);
        oa.addListener(helperAnimLstnr);
        final WeakHashMap<View, WeakReference<ObjectAnimator>> animViewMap = getAnimViewMap();
        synchronized (animViewMap) {
            final WeakReference<ObjectAnimator> existingOaRef = animViewMap.get(view);
            final ObjectAnimator existingOa = (existingOaRef == null ? null : existingOaRef.get());
            // The put and the old animator's invalidation and cancel all happen under one hold of
            // the lock.
            animViewMap.put(view, new WeakReference<ObjectAnimator>(oa));
            if (existingOa != null) {
                final ArrayList<Animator.AnimatorListener> eoaListeners = existingOa.getListeners();
                if (eoaListeners != null) {
                    for (final Animator.AnimatorListener eoaListener : eoaListeners) {
                        if (eoaListener instanceof HelperAnimListener) {
                            ((HelperAnimListener)eoaListener).invalidated.set(true);
                        }
                    }
                }
                existingOa.removeAllListeners();
                existingOa.cancel();
            }
        }
        // Called outside the synchronized block, so the map lock is not held during start and
        // whatever start triggers.
        oa.start();
    }

    /**
     * Removes the entry only while it still maps the view to this exact animator (compared by
     * identity) and reports whether it did. simpleAnimHelper's runnable uses the result to decide
     * whether it may still start. Example: after two fadeIn calls made before the first runnable
     * runs, the map holds the second animator, so the first runnable gets false and never starts.
     */
    private static boolean removeViewIfMatching(final View view, final ObjectAnimator oa) {
        boolean rval = false;
        if (view != null && oa != null) {
            final WeakHashMap<View, WeakReference<ObjectAnimator>> animViewMap = getAnimViewMap();
            synchronized (animViewMap) {
                final WeakReference<ObjectAnimator> oaRef = animViewMap.get(view);
                if (oaRef != null && oaRef.get() == oa) {
                    animViewMap.remove(view);
                    rval = true;
                }
            }
        }
        return rval;
    }
    /**
     * Drops the entry whatever it holds and returns the animator it referenced, or null if there
     * was none or it was collected; HelperAnimListener calls this when its animation ends.
     */
    private static ObjectAnimator removeView(final View view) {
        ObjectAnimator rval = null;
        if (view != null) {
            final WeakHashMap<View, WeakReference<ObjectAnimator>> animViewMap = getAnimViewMap();
            synchronized (animViewMap) {
                final WeakReference<ObjectAnimator> oaRef = animViewMap.remove(view);
                if (oaRef != null) {
                    rval = oaRef.get();
                }
            }
        }
        return rval;
    }
    /**
     * Records an animator as pending for the view without starting it; null arguments are ignored.
     */
    private static void putView(final View view, final ObjectAnimator oa) {
        if (view != null && oa != null) {
            final WeakHashMap<View, WeakReference<ObjectAnimator>> animViewMap = getAnimViewMap();
            synchronized (animViewMap) {
                animViewMap.put(view, new WeakReference<ObjectAnimator>(oa));
            }
        }
    }

    /**
     * The scroll properties round the animated float to whole pixels because scroll offsets are
     * ints; a null view reads as 0.
     */
    public static final Property<View, Float> SCROLL_X_PROPERTY = new Property<View, Float>(Float.class, "SCROLL_X_PROPERTY") {
        @Override
        public void set(final View view, final Float val) {
            if (view != null && val != null) {
                view.setScrollX(Math.round(val.floatValue()));
            }
        }
        @Override
        public Float get(final View view) {
            return (view == null ? Float.valueOf(0f) : Float.valueOf(view.getScrollX()));
        }
    };
    public static final Property<View, Float> SCROLL_Y_PROPERTY = new Property<View, Float>(Float.class, "SCROLL_Y_PROPERTY") {
        @Override
        public void set(final View view, final Float val) {
            if (view != null && val != null) {
                view.setScrollY(Math.round(val.floatValue()));
            }
        }
        @Override
        public Float get(final View view) {
            return (view == null ? Float.valueOf(0f) : Float.valueOf(view.getScrollY()));
        }
    };
    /**
     * Clamps to 0..1 so overshooting interpolators cannot push alpha out of range; for example,
     * 1.2 is applied as 1.
     */
    public static final Property<View, Float> ALPHA_PROPERTY = new Property<View, Float>(Float.class, "ALPHA_PROPERTY") {
        @Override
        public void set(final View view, final Float val) {
            if (view != null && val != null) {
                view.setAlpha(Math.max(0f, Math.min(1f, val.floatValue())));
            }
        }
        @Override
        public Float get(final View view) {
            return (view == null ? Float.valueOf(0f) : Float.valueOf(view.getAlpha()));
        }
    };
    /**
     * Applies the value modulo 360, and the remainder keeps its sign: 725 becomes 5 and -30 stays
     * -30. This lets the endless spins animate toward a huge degree count while the view only ever
     * gets an angle below one turn.
     */
    public static final Property<View, Float> ROTATION_PROPERTY = new Property<View, Float>(Float.class, "ROTATION_PROPERTY") {
        @Override
        public void set(final View view, final Float val) {
            if (view != null && val != null) {
                view.setRotation(val % 360);
            }
        }
        @Override
        public Float get(final View view) {
            return (view == null ? Float.valueOf(0f) : Float.valueOf(view.getRotation()));
        }
    };
    /**
     * Uniform scale: set writes both axes, but get reads back only X.
     */
    public static final Property<View, Float> SCALE_PROPERTY = new Property<View, Float>(Float.class, "SCALE_PROPERTY") {
        @Override
        public void set(final View view, final Float val) {
            if (view != null && val != null) {
                view.setScaleX(val.floatValue());
                view.setScaleY(val.floatValue());
            }
        }
        @Override
        public Float get(final View view) {
            return (view == null ? Float.valueOf(0f) : Float.valueOf(view.getScaleX()));
        }
    };
    /**
     * Animates layout height by writing the rounded value into the layout params and requesting a
     * layout; without params nothing happens. get returns the raw params value, which can be a
     * negative sizing constant such as MATCH_PARENT rather than a pixel size.
     */
    public static final Property<View, Float> HEIGHT_PROPERTY = new Property<View, Float>(Float.class, "HEIGHT_PROPERTY") {
        @Override
        public void set(final View view, final Float val) {
            if (view != null) {
                final ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp != null && val != null) {
                    lp.height = Math.round(val.floatValue());
                    view.requestLayout();
                }
            }
        }
        @Override
        public Float get(final View view) {
            if (view != null) {
                final ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp != null) {
                    return Float.valueOf(lp.height);
                }
            }
            return Float.valueOf(0f);
        }
    };
    /**
     * Width counterpart of HEIGHT_PROPERTY, with the same rounding, layout request and raw
     * read-back.
     */
    public static final Property<View, Float> WIDTH_PROPERTY = new Property<View, Float>(Float.class, "WIDTH_PROPERTY") {
        @Override
        public void set(final View view, final Float val) {
            if (view != null) {
                final ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp != null && val != null) {
                    lp.width = Math.round(val.floatValue());
                    view.requestLayout();
                }
            }
        }
        @Override
        public Float get(final View view) {
            if (view != null) {
                final ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp != null) {
                    return Float.valueOf(lp.width);
                }
            }
            return Float.valueOf(0f);
        }
    };

    /**
     * Changes the layer type only when it differs, and swallows any exception from the call so it
     * does not reach the animation callback or cancel path.
     */
    private static void setViewLayerType(final View view, final int layerType) {
        try {
            if (view != null && view.getLayerType() != layerType) {
                view.setLayerType(layerType, null);
            }
        } catch (final Exception e) {}
    }

    /**
     * Attached by startAnim to each animator it starts. It holds the view weakly, and its
     * invalidated flag makes every later callback do nothing once a newer animation or a cancel
     * takes over, or once it has handled one end.
     */
    private static class HelperAnimListener extends AnimatorListenerAdapter {

        /**
         * Set by startAnim and cancelAnimForView when they supersede this listener's animator, and
         * by onAnimationEnd after its first full run.
         */
        private final AtomicBoolean invalidated = new AtomicBoolean(false);
        private final boolean hwAccel;
        private final AnimBeforeAndAfterValuesSetter setter;
        private final WeakReference<View> vRef;

        public HelperAnimListener(final View v, final boolean hwAccel, final AnimBeforeAndAfterValuesSetter setter) {
            this.hwAccel = hwAccel;
            this.setter = setter;
            vRef = new WeakReference<View>(v);
        }

        @Override
        public synchronized void onAnimationStart(final Animator animation) {
            if (!invalidated.get()) {
                final View view = vRef.get();
                if (view != null) {
                    if (hwAccel) {
                        setViewLayerType(view, View.LAYER_TYPE_HARDWARE);
                    }
                    if (setter != null) {
                        setter.setBeforeValues(view);
                    }
                }
            }
        }

        @Override
        public synchronized void onAnimationEnd(final Animator animation) {
            if (!invalidated.get()) {
                final View view = vRef.get();
                if (view != null) {
                    if (setter != null) {
                        setter.setAfterValues(view);
                    }
                    if (hwAccel) {
                        setViewLayerType(view, View.LAYER_TYPE_NONE);
                    }
                    invalidated.set(true);
                    removeView(view);
                }
            }
        }
    }

    /**
     * Each getter returns a shared instance from InterpolatorHolder, which the first call to any
     * of these getters initializes in full.
     */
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

    /**
     * All fields initialize together on first access, and the resource-loaded ones need
     * App.context() to be usable by then.
     */
    private static class InterpolatorHolder {
        private static final TimeInterpolator linear = new LinearInterpolator();
        private static final TimeInterpolator accel = new AccelerateInterpolator();
        private static final TimeInterpolator accelCubic = AnimationUtils.loadInterpolator(App.context(), android.R.interpolator.accelerate_cubic);
        private static final TimeInterpolator accelQuad = AnimationUtils.loadInterpolator(App.context(), android.R.interpolator.accelerate_quad);
        private static final TimeInterpolator accelQuint = AnimationUtils.loadInterpolator(App.context(), android.R.interpolator.accelerate_quint);
        private static final TimeInterpolator decel = new DecelerateInterpolator();
        private static final TimeInterpolator decelCubic = AnimationUtils.loadInterpolator(App.context(), android.R.interpolator.decelerate_cubic);
        private static final TimeInterpolator decelQuad = AnimationUtils.loadInterpolator(App.context(), android.R.interpolator.decelerate_quad);
        private static final TimeInterpolator decelQuint = AnimationUtils.loadInterpolator(App.context(), android.R.interpolator.decelerate_quint);
        private static final TimeInterpolator overshoot = new OvershootInterpolator();
        /**
         * Tension 3 overshoots further than the default tension of 2 that overshoot uses.
         */
        private static final TimeInterpolator overshootBig = new OvershootInterpolator(3f);
    }

    /**
     * @param interpolator either a TimeInterpolator or an Integer code understood by parseInterp;
     * anything else leaves the animator's default interpolator in place.
     * @param duration if null or non-positive, then default animation duration is used
     */
    private static ObjectAnimator simpleAnimHelper(final View view, final String pname,
                                                   final ObjectAnimator oa,
                                                   final AnimBeforeAndAfterValuesSetter setter,
                                                   Long duration, final Long delay,
                                                   final Object interpolator, final boolean hwAccel) {
        // A null view fails here before the animator is configured or any map entry is touched.
        AssertUtil.assertNonNull(view, "AnimUtil.simpleAnimHelper (" + pname + ") failed: null view.");
        if (duration != null && duration <= 0) {
            duration = null;
        }
        final TimeInterpolator interp = parseInterp(interpolator);
        if (duration != null) {
            oa.setDuration(duration);
        }
        if (interp != null) {
            oa.setInterpolator(interp);
        }
        // The runnable holds the view weakly, so a queued start does not keep the view alive; if
        // the view has been collected, removeViewIfMatching gets null and returns false.
        final WeakReference<View> vRef = new WeakReference<View>(view);
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                final View v = vRef.get();
                if (removeViewIfMatching(v, oa)) {
                    startAnim(v, oa, hwAccel, setter);
                }
            }
        };
        // The cancel must come before putView because cancelAnimForView removes the map entry and
        // would erase the pending registration. Since setter is non-null here, the view is reset
        // and shows its before values at once, even while a delay is pending.
        cancelAnimForView(view, setter);
        putView(view, oa);
        // A delay above 0 waits that many ms, a negative delay starts synchronously on the calling
        // thread, and null or 0 defers the start to the next main-looper turn. Example: delay -1
        // on the main thread starts the animation before this method returns.
        if (delay != null && delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(r, delay);
        } else if (delay != null && delay < 0) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
        // The returned animator may not have started yet, and it never starts if a later call
        // replaces it first.
        return oa;
    }

    /**
     * @param interpolator either a TimeInterpolator or an Integer code understood by parseInterp;
     * anything else leaves the animator's default interpolator in place.
     * @param duration if null or non-positive, then default animation duration is used
     */
    public static ObjectAnimator playAggregatedAnim(final View view, final PropertyAggregator prop,
                                                    final Long duration, final Long delay,
                                                    final Object interpolator, final boolean hwAccel) {
        // The aggregator is animated over a 0-to-1 fraction that its set turns into each
        // sub-property's value, so setting 0 or 1 applies every sub-property's start or end.
        AssertUtil.assertNonNull(prop, "AnimUtil.playAggregatedAnim failed: null property.");
        final ObjectAnimator oa = ObjectAnimator.ofFloat(view, prop, 0f, 1f);
        return simpleAnimHelper(view, prop.getName(), oa, new AnimBeforeAndAfterValuesSetter() {
            @Override
            public void setBeforeValues(final View view) {
                prop.set(view, Float.valueOf(0f));
            }
            @Override
            public void setAfterValues(final View view) {
                prop.set(view, Float.valueOf(1f));
            }
        }, duration, delay, interpolator, hwAccel);
    }

    /**
     * @param interpolator either a TimeInterpolator or an Integer code understood by parseInterp;
     * anything else leaves the animator's default interpolator in place.
     * @param duration if null or non-positive, then default animation duration is used
     */
    public static ObjectAnimator playFloatAnim(final View view, final Property<View, Float> prop,
                                               final Float beforeVal, final Float afterVal,
                                               final Long duration, final Long delay,
                                               final Object interpolator, final boolean hwAccel) {
        // An aggregator is routed before the null check, so beforeVal and afterVal are ignored and
        // the fixed 0-to-1 range is used instead.
        if (prop instanceof PropertyAggregator) {
            return playAggregatedAnim(view, (PropertyAggregator)prop, duration, delay, interpolator, hwAccel);
        }
        AssertUtil.assertNonNull(prop, "AnimUtil.playFloatAnim failed: null property.");
        final ObjectAnimator oa = ObjectAnimator.ofFloat(view, prop, beforeVal, afterVal);
        return simpleAnimHelper(view, prop.getName(), oa, new AnimBeforeAndAfterValuesSetter() {
            @Override
            public void setBeforeValues(final View view) {
                prop.set(view, beforeVal);
            }
            @Override
            public void setAfterValues(final View view) {
                prop.set(view, afterVal);
            }
        }, duration, delay, interpolator, hwAccel);
    }

    /**
     * Accepts a TimeInterpolator, returned as is, or an Integer code: 0 is linear, 1 to 4 are
     * accelerate, accelerate cubic, accelerate quad and accelerate quint, -1 to -4 the matching
     * decelerate ones. Anything else yields null.
     */
    private static TimeInterpolator parseInterp(final Object interp) {
        if (interp != null) {
            if (interp instanceof TimeInterpolator) {
                return (TimeInterpolator)interp;
            } else if (interp instanceof Integer) {
                final int intInterp = (Integer)interp;
                if (intInterp == -4) {
                    return getDecelQuintInterp();
                } else if (intInterp == -3) {
                    return getDecelQuadInterp();
                } else if (intInterp == -2) {
                    return getDecelCubicInterp();
                } else if (intInterp == -1) {
                    return getDecelInterp();
                } else if (intInterp == 0) {
                    return getLinearInterp();
                } else if (intInterp == 1) {
                    return getAccelInterp();
                } else if (intInterp == 2) {
                    return getAccelCubicInterp();
                } else if (intInterp == 3) {
                    return getAccelQuadInterp();
                } else if (intInterp == 4) {
                    return getAccelQuintInterp();
                }
            }
        }
        return null;
    }

    /**
     * Spins endlessly at msPerRev milliseconds per turn: the end angle and the duration both scale
     * by ROTATE_FOREVER_REVS, and the linear interpolator keeps the speed constant. Example:
     * msPerRev 1000 gives one full turn per second.
     */
    public static ObjectAnimator rotateForever(final View view, final float msPerRev,
                                               final Long delay, final boolean hwAccel) {
        return playFloatAnim(view, AnimUtil.ROTATION_PROPERTY, 0f,
                AnimUtil.ROTATE_FOREVER_DEGREES, (long)(AnimUtil.ROTATE_FOREVER_REVS * msPerRev),
                delay, getLinearInterp(), hwAccel);
    }
    /**
     * Linear rotation between two angles; ROTATION_PROPERTY wraps them, so an angle of 400 shows
     * as 40.
     */
    public static ObjectAnimator rotateTo(final View view, final float beforeRot,
                                          final float afterRot, final Long duration,
                                          final Long delay, final boolean hwAccel) {
        return playFloatAnim(view, AnimUtil.ROTATION_PROPERTY, beforeRot, afterRot,
                duration, delay, getLinearInterp(), hwAccel);
    }
    /**
     * Combines the endless linear rotation with a scale and fade that finish after duration ms
     * (300 when null or non-positive). Their normalized duration, duration / foreverDur, is the
     * share of the whole run they take. Example: with duration 300, the outer fraction reaches
     * that share at 300 ms, the sub-fraction hits 1 and stays capped. The interpolator argument
     * shapes only the scale and fade.
     */
    public static ObjectAnimator scaleAndFadeInAndRotateForever(final View view, final float msPerRev,
                                                                final float beforeScale, Long duration,
                                                                final Long delay, final Object interpolator,
                                                                final boolean hwAccel) {
        if (duration == null || duration <= 0) {
            duration = 300L;
        }
        final float foreverDur = AnimUtil.ROTATE_FOREVER_REVS * msPerRev;
        return playAggregatedAnim(view, new PropertyAggregator()
                .add(AnimUtil.ROTATION_PROPERTY, 0f, AnimUtil.ROTATE_FOREVER_DEGREES)
                .add(AnimUtil.SCALE_PROPERTY, beforeScale, 1f, duration / foreverDur, interpolator)
                .add(AnimUtil.ALPHA_PROPERTY, 0f, 1f, duration / foreverDur, interpolator),
                (long)foreverDur, delay, getLinearInterp(), hwAccel);
    }
    public static ObjectAnimator fadeIn(final View view, final Long duration, final Long delay,
                                        final Object interpolator, final boolean hwAccel) {
        return playFloatAnim(view, AnimUtil.ALPHA_PROPERTY, 0f, 1f,
                duration, delay, interpolator, hwAccel);
    }
    public static ObjectAnimator fadeOut(final View view, final Long duration, final Long delay,
                                         final Object interpolator, final boolean hwAccel) {
        return playFloatAnim(view, AnimUtil.ALPHA_PROPERTY, 1f, 0f,
                duration, delay, interpolator, hwAccel);
    }
    public static ObjectAnimator scaleIn(final View view, final float beforeScale,
                                         final Long duration, final Long delay,
                                         final Object interpolator, final boolean hwAccel) {
        return playFloatAnim(view, AnimUtil.SCALE_PROPERTY, beforeScale, 1f,
                duration, delay, interpolator, hwAccel);
    }
    /**
     * Slides from the given offsets back to zero translation while fading in; no per-property
     * interpolators are given, so all three follow the outer interpolator.
     */
    public static ObjectAnimator translateAndFadeIn(final View view, final float beforeTransX,
                                                    final float beforeTransY, final Long duration,
                                                    final Long delay, final Object interpolator,
                                                    final boolean hwAccel) {
        return playAggregatedAnim(view, new PropertyAggregator()
                .add(View.TRANSLATION_X, beforeTransX, 0f)
                .add(View.TRANSLATION_Y, beforeTransY, 0f)
                .add(AnimUtil.ALPHA_PROPERTY, 0f, 1f),
                duration, delay, interpolator, hwAccel);
    }
    public static ObjectAnimator scaleAndFadeIn(final View view, final float beforeScale,
                                                final Long duration, final Long delay,
                                                final Object interpolator, final boolean hwAccel) {
        return playAggregatedAnim(view, new PropertyAggregator()
                .add(AnimUtil.SCALE_PROPERTY, beforeScale, 1f)
                .add(AnimUtil.ALPHA_PROPERTY, 0f, 1f),
                duration, delay, interpolator, hwAccel);
    }
    public static ObjectAnimator translateAndScaleAndFadeIn(final View view, final float beforeTransX,
                                                            final float beforeTransY, final float beforeScale,
                                                            final Long duration, final Long delay,
                                                            final Object interpolator, final boolean hwAccel) {
        return playAggregatedAnim(view, new PropertyAggregator()
                .add(View.TRANSLATION_X, beforeTransX, 0f)
                .add(View.TRANSLATION_Y, beforeTransY, 0f)
                .add(AnimUtil.SCALE_PROPERTY, beforeScale, 1f)
                .add(AnimUtil.ALPHA_PROPERTY, 0f, 1f),
                duration, delay, interpolator, hwAccel);
    }
    /**
     * Animates a TextView's text as a number that counts from startCount to endCount in steps of
     * endCount / numSteps, with optional prefix and suffix. Example: 0 to 100 with 40 steps shows
     * only multiples of 2.5.
     */
    public static ObjectAnimator countText(final TextView tv, final float startCount,
                                           final float endCount, final int numDecPlaces,
                                           final String prefix, final String suffix,
                                           final int numSteps, final Long duration,
                                           final Long delay, final Object interpolator,
                                           final boolean hwAccel) {
        // Decimal places are clamped to 0..4: 7 gives "%.4f" and -1 gives "%.0f".
        final String textFmt = "%." + Math.min(Math.max(numDecPlaces, 0), 4) + "f";
        // Min and max are ordered so a countdown, with start above end, still clamps correctly;
        // each call builds its own property, so the last value stored for get belongs to this
        // counter alone.
        final CountTextViewProperty countProp = new CountTextViewProperty(textFmt, prefix, suffix,
                endCount / numSteps, Math.min(startCount, endCount),
                Math.max(startCount, endCount));
        return AnimUtil.playFloatAnim(tv, countProp, startCount, endCount,
                duration, delay, interpolator, hwAccel);
    }
    /**
     * Renders a float as formatted text and remembers the last value set, since get cannot parse
     * it back from the text.
     */
    private static class CountTextViewProperty extends Property<View, Float> {
        private final float increment;
        private final String format;
        private final String prefix;
        private final String suffix;
        private final float min;
        private final float max;
        private float val;
        public CountTextViewProperty(final String format, final String prefix,
                                     final String suffix, final float increment,
                                     final float min, final float max) {
            super(Float.class, "CountTextViewProperty");
            this.format = format;
            this.prefix = prefix;
            this.suffix = suffix;
            this.increment = increment;
            this.min = min;
            this.max = max;
        }
        @Override
        public void set(final View view, final Float val) {
            if (view != null && val != null) {
                this.val = val;
                // Round to the nearest whole step, then clamp to the count range
                float displayValue = (int)(val / increment);
                // Example with increment 2.5 and val 13.8: truncation gives 5 steps, the remainder
                // 1.3 exceeds 1.25, so 6 steps are shown as 15.0.
                final float remainder = val % increment;
                if (remainder > increment/2f) {++displayValue;}
                displayValue = Math.max(min, Math.min(max, increment * displayValue));
                // The cast requires the animated view to be a TextView, which countText ensures by
                // taking one.
                final TextView tv = (TextView)view;
                // String.format uses the default locale, so the decimal separator follows the
                // device locale.
                tv.setText(
                        new StringBuilder(prefix == null ? "" : prefix)
                                .append(String.format(format, displayValue))
                                .append(suffix == null ? "" : suffix)
                                .toString());
            }
        }
        @Override
        public Float get(final View view) {
            // Returns the last value set, or 0 before any set.
            return Float.valueOf(val);
        }
    }

    /**
     * Composite property: the animator drives it with a fraction, and each added sub-property maps
     * that fraction onto its own start-to-end range. Its methods synchronize on the instance so
     * adds and sets do not interleave. get always returns 0, so callers must give explicit start
     * values, as playAggregatedAnim does.
     */
    public static class PropertyAggregator extends Property<View, Float> {
        private final ArrayList<PropertyInfo> propInfo = new ArrayList<AnimUtil.PropertyAggregator.PropertyInfo>();

        public PropertyAggregator() {
            super(Float.class, "PropertyAggregator");
        }

        /**
         * Adds a sub-property that spans the whole run and has no interpolator of its own.
         */
        public synchronized PropertyAggregator add(final Property<View, Float> prop, final Float start, final Float end) {
            return add(prop, start, end, null, null);
        }

        /**
         * normalizedDur is the share of the outer run this sub-property takes, and interp is any
         * value parseInterp accepts; returns this for chaining.
         */
        public synchronized PropertyAggregator add(final Property<View, Float> prop, final Float start, final Float end,
                                                   final Float normalizedDur, final Object interp) {
            propInfo.add(new PropertyInfo(prop, start.floatValue(), end.floatValue(), normalizedDur, AnimUtil.parseInterp(interp)));
            return this;
        }

        @Override
        public synchronized void set(final View view, final Float val) {
            if (view != null && val != null) {
                for (int i = 0; i < propInfo.size(); ++i) {
                    final PropertyInfo pinf = propInfo.get(i);
                    final float start = pinf.start;
                    final float range = (pinf.end - pinf.start);
                    // With normDur, the sub-fraction is val / normDur capped at 1; without it the
                    // raw value passes through, so an outer overshoot above 1 can carry past end.
                    // Example: normDur 0.25 and val 0.1 give 0.4, which for start 0.5 and end 1
                    // sets 0.7.
                    float frac = (pinf.normDur == null ? val.floatValue() : Math.min(1f, val.floatValue() / pinf.normDur.floatValue()));
                    final Property<View, Float> prop = pinf.prop;
                    if (pinf.interp != null) {
                        // The sub-interpolator reshapes the capped fraction after the outer
                        // interpolator has already shaped val.
                        frac = pinf.interp.getInterpolation(frac);
                    }
                    final float scaledVal = start + (frac * range);
                    prop.set(view, Float.valueOf(scaledVal));
                }
            }
        }

        @Override
        public synchronized Float get(final View object) {
            return Float.valueOf(0f);
        }

        /**
         * Immutable record of one sub-property; normDur and interp may be null.
         */
        private static class PropertyInfo {
            public final Property<View, Float> prop;
            public final float start;
            public final float end;
            public final Float normDur;
            public final TimeInterpolator interp;

            public PropertyInfo(final Property<View, Float> prop, final float start,
                                final float end, final Float normDur, final TimeInterpolator interp) {
                this.prop = prop;
                this.start = start;
                this.end = end;
                this.normDur = normDur;
                this.interp = interp;
            }
        }
    }
    /**
     * Restores identity transforms and full alpha before any custom setter runs on a cancel that
     * has a setter; scroll, layout size and layer type are left alone.
     */
    private static final CancelValuesSetter COMMON_CANCEL_VALUES_SETTER = new CancelValuesSetter() {
        @Override
        public void setCancelValues(final View view) {
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setTranslationX(0f);
            view.setTranslationY(0f);
            view.setRotation(0f);
        }
    };

    /**
     * All members are static, and the private constructor prevents instances.
     */
    private AnimUtil() {}
}
