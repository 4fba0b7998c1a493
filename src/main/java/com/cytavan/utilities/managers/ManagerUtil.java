/*
 * ManagerUtil keeps one instance of each registered Manager subclass and drives those instances
 * from Application activity lifecycle callbacks. init registers the callbacks and calls bind for
 * each type; bind builds the manager by reflection and reads its static getBoundActivityTypes list
 * to map activity classes to manager types. Created, started and resumed activities reach
 * Manager.init, saved state reaches Manager.save and destruction reaches Manager.free, for each
 * manager bound to that exact activity class. get only works after init has finished and on the UI
 * thread.
 */
package com.cytavan.utilities.managers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.cytavan.utilities.utils.AssertUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unused")
public class ManagerUtil {

	final private static String TAG = "ManagerUtil";

	/**
	 * Static factory -> no ctor
	 */
	private ManagerUtil() {
	}

	/**
	 * Set only at the end of init, after every type has been bound, so get throws until then.
	 */
	private static final AtomicBoolean _initialized = new AtomicBoolean(false);

	private static void assertInit() {
		if (!_initialized.get()) {
			throw new IllegalStateException(TAG + ": MUST CALL INIT!");
		}
	}

	/**
	 * Creates the manager of the given type and binds it to the activity types it declares.
	 *
	 * @param mgrCls the manager type to bind.
	 * @param <T>    The manager type.
	 */
	private static <T extends Manager> void bind(final Class<T> mgrCls) {
		AssertUtil.assertUiThread(TAG + ".bind must be called on UI thread.");
		AssertUtil.assertNonNull(mgrCls, TAG + ".bind must get non-null param.");

		// A type that is already bound, through a duplicate argument or a second init call, keeps
		// its existing instance and its bindings are not added again.
		if (Holder.mgrs.get(mgrCls) != null) {
			return;
		}

		try {
			Constructor<T> ctor = mgrCls.getDeclaredConstructor();
			ctor.setAccessible(true);
			// Manager's constructor throws unless this static flag is true, so it is raised only
			// around this one newInstance call.
			Manager.allowCreation = true;
			Manager mgr = ctor.newInstance();
			Manager.allowCreation = false;
			Holder.mgrs.put(mgrCls, mgr);
		} catch (Exception ex) {
			throw new IllegalStateException(TAG + ".instance failed to construct new " +
					"manager instance: " + ex);
		}

		Method mth;
		try {
			// getDeclaredMethod finds only methods declared on mgrCls itself, not inherited ones,
			// and invoke gets a null receiver, so each manager type must declare its own static
			// no-argument getBoundActivityTypes returning a List of activity classes.
			mth = mgrCls.getDeclaredMethod("getBoundActivityTypes");
			mth.setAccessible(true);
			List<Class<? extends Activity>> activities = //
					(List<Class<? extends Activity>>) mth.invoke(null, new Object[]{});

			for (Class<? extends Activity> act : activities) {
				// Each activity class maps to a set, so one activity can host several managers and
				// a manager listed twice for the same activity is stored once.
				Set<Class<? extends Manager>> mgrs = Holder.mgrBindings.get(act);
				if (mgrs == null) {
					mgrs = new HashSet<>();
					Holder.mgrBindings.put(act, mgrs);
				}
				mgrs.add(mgrCls);
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException(TAG + ".instance failed because " +
					"supplied Manager does not properly declare getBoundActivityTypes field: " + ex);
		}
	}

	/**
	 * Returns the previously created/bound manager of the given type.
	 *
	 * @param cls The manager type to return.
	 * @param <T> The manager type.
	 * @return The manager instance
	 */
	public static <T extends Manager> T get(final Class<T> cls) {
		assertInit();
		AssertUtil.assertUiThread(TAG + ".get must be called on UI thread.");
		AssertUtil.assertNonNull(cls, TAG + ".get must get non-null param.");

		final Manager mgr = Holder.mgrs.get(cls);
		AssertUtil.assertNonNull(mgr, TAG + ".get called on unbound manager type!");
		@SuppressWarnings("unchecked")
		final T rslt = (T) mgr;
		return rslt;
	}

	/**
	 * Must be called within Application.onCreate()
	 *
	 * @param mgrTypes every manager class implementation that has no manager subclasses that extend it.
	 */
	@SafeVarargs
	public static void init(final Application app, final Class<? extends Manager>... mgrTypes) {
		AssertUtil.assertNonNull(app, TAG + ".init requires non-null Context.");
		// Unregister first so the callbacks are never registered twice.
		app.unregisterActivityLifecycleCallbacks(Holder.callbacks);
		app.registerActivityLifecycleCallbacks(Holder.callbacks);
		for (Class<? extends Manager> mgrType : mgrTypes) {
			bind(mgrType);
		}
		_initialized.set(true);
	}

	private static class Holder {

		private static final HashMap<Class<? extends Activity>, Set<Class<? extends Manager>>> mgrBindings = new HashMap<>();
		private static final HashMap<Class<? extends Manager>, Manager> mgrs = new HashMap<>();

		final static private Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				// Only the created callback passes saved state, so Manager.init calls onRestore
				// with it only then; started and resumed pass null, and init returns at once when
				// that activity is already the manager's context.
				Holder.dispatchInit(activity, savedInstanceState);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// Free receives isChangingConfigurations, so a manager can tell a rotation from
				// the activity finishing for good.
				Holder.dispatchFree(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
				//NO-OP
			}

			@Override
			public void onActivityResumed(Activity activity) {
				Holder.dispatchInit(activity, null);
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				Holder.dispatchSave(activity, outState);
			}

			@Override
			public void onActivityStarted(Activity activity) {
				Holder.dispatchInit(activity, null);
			}

			@Override
			public void onActivityStopped(Activity activity) {
				//NO-OP
			}
		};

		private static void dispatchFree(final Activity activity) {
			// Ignore if not a registered type
			if (activity == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			final Set<Class<? extends Manager>> mgrTypes = Holder.mgrBindings.get(activity.getClass());
			if (mgrTypes == null) {
				return;
			}
			for (Class<? extends Manager> mgrType : mgrTypes) {
				// ManagerUtil.get checks init and the UI thread again for each bound type before
				// the call.
				ManagerUtil.get(mgrType).free(activity, activity.isChangingConfigurations());
			}
		}

		private static void dispatchInit(final Activity activity, final Bundle extra) {
			// Ignore if not a registered type
			if (activity == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			final Set<Class<? extends Manager>> mgrTypes = Holder.mgrBindings.get(activity.getClass());
			if (mgrTypes == null) {
				return;
			}
			for (Class<? extends Manager> mgrType : mgrTypes) {
				ManagerUtil.get(mgrType).init(activity, extra);
			}
		}

		private static void dispatchSave(final Activity activity, final Bundle outState) {
			// Ignore if not a registered type
			if (activity == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			final Set<Class<? extends Manager>> mgrTypes = Holder.mgrBindings.get(activity.getClass());
			if (mgrTypes == null) {
				return;
			}
			for (Class<? extends Manager> mgrType : mgrTypes) {
				// Manager.save copies a bundle kept for this activity when it was replaced;
				// otherwise it asks the manager to write its current state.
				ManagerUtil.get(mgrType).save(activity, outState);
			}
		}

	}

}
