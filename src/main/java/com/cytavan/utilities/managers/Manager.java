package com.cytavan.utilities.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.FragmentActivity;

import com.cytavan.utilities.utils.AssertUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.WeakHashMap;

@SuppressWarnings("unused")
public abstract class Manager {

	final private static String TAG = "Manager";

	/**
	 * The constructor throws unless this is true; ManagerUtil.bind sets it only around the
	 * reflective construction.
	 */
	static boolean allowCreation = false;

	/*
	 * Used to hold save bundles from saved activities until onResume data from newly created target activities. That way when the user is on the new activity
	 * then rotates the device, the save state is not lost.
	 */
	final private WeakHashMap<Context, Bundle> _saves = new WeakHashMap<>();
	/**
	 * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
	 */
	final private Handler _handler = new Handler(Looper.getMainLooper());

	private WeakReference<Context> _contextRef = new WeakReference<>(null);
	/**
	 * Tells "never set or already freed" apart from "set, but the weak reference was cleared", so
	 * onFree runs once per bound context.
	 */
	private boolean _contextSet = false;

	protected Manager() {
		if (!Manager.allowCreation)
			throw new IllegalStateException(TAG + " class may not have manually created instances - a " +
					TAG + " is a singleton created by ManagerUtil.");
	}

	private static boolean activityActive(final Activity a) {
		return !a.isDestroyed();
	}

	private void enforceSanity(final Context now, final String message) {
		AssertUtil.assertUiThread(TAG + " " + message + " must take place on the UI thread.");
		AssertUtil.assertNonNull(now, TAG + " " + message + " called with null context!");
		validateContext();
	}

	private static Field winDestroyedField = null;

	/**
	 * Validates the current context - and performs the appropriate cleanup is necessary. Since validation is super fast it is perfectly acceptable to call at
	 * many entry points.
	 */
	final private void validateContext() {
		// Nothing is bound, so there is nothing to free; this also stops onFree running twice.
		if (!_contextSet) return;

		Context test = _contextRef.get();
		// A collected context or a destroyed activity is freed as a non-configuration change.
		if (test == null || (test instanceof Activity && !activityActive((Activity) test))) {
			onFree(false);

			_contextRef = new WeakReference<>(null);
			_contextSet = false;
		}
	}

	void free(final Context now, final boolean changingConfigurations) {
		AssertUtil.assertUiThread(TAG + " free must take place on the UI thread.");
		AssertUtil.assertNonNull(now, TAG + " free called with null context!");
		final Context old = _contextRef.get();
		// Only the currently bound context can free the manager; a late destroy of an older
		// activity that was already replaced is ignored.
		if (old != now) {
			validateContext();
			return;
		}

		onFree(changingConfigurations);

		_contextRef = new WeakReference<>(null);
		_contextSet = false;
	}

	public final Activity getActivity() {
		final Context ctx = getContext();
		return ctx instanceof Activity ? (Activity) ctx : null;
	}

	public final AppCompatActivity getAppCompatActivity() {
		final Context ctx = getContext();
		return ctx instanceof AppCompatActivity ? (AppCompatActivity) ctx : null;
	}

	public final Context getContext() {
		AssertUtil.assertUiThread(TAG + " Context access must take place on the UI thread.");
		validateContext();
		return _contextRef.get();
	}

	public final FragmentActivity getFragmentActivity() {
		final Context ctx = getContext();
		return ctx instanceof FragmentActivity ? (FragmentActivity) ctx : null;
	}

	protected Handler getHandler() {
		return _handler;
	}

	void init(final Context now, final Bundle extra) {
		enforceSanity(now, "init");

		final Context old = _contextRef.get();
		if (old == now) {
			return;
		}

		// The old context may still save its instance state later, so a snapshot of the current
		// state is kept under it before freeing; save() hands that snapshot back instead of state
		// that now belongs to the new context.
		if (old != null) {
			Bundle save = new Bundle();
			onSave(save);
			_saves.put(old, save);
			free(old, false);
		}

		_contextRef = new WeakReference<>(now);
		_contextSet = true;
		// onInit runs before onRestore, so restored values are applied to an initialized manager.
		onInit();

		// A null extra skips onRestore; only onActivityCreated passes a bundle.
		if (extra != null) {
			onRestore(extra);
		}
	}

	protected abstract void onFree(boolean changingConfigurations);

	/**
	 * Framework will call this when the associated context saves its state. The handler for this message should store all the values neeeded to restore CURRENT
	 * state.
	 *
	 * @param outState into which the relevant runtime data is intended to be put
	 */
	protected void onSave(final Bundle outState) {
	}

	/**
	 * Subclasses must do all their set-up inside this method - they may not put code in the ctor. That means that when you subclass Manager, you must
	 * implement this method, and use it to do the setup that would normally be done in the ctor.
	 * <br/><br/>
	 * This method is guaranteed to be called <em>after</em> the subclass ctor call has returned.
	 */
	protected abstract void onInit();

	/**
	 * Called after onInit when the context is set together with saved state.
	 *
	 * @param savedInstanceState Saved persistent data, as gotten by onSave.
	 * @see #onInit()
	 */
	protected void onRestore(final Bundle savedInstanceState) {
	}

	void save(final Context now, final Bundle outState) {
		enforceSanity(now, "save");
		// With no bound context there is no state to write.
		if (outState == null || !_contextSet || _contextRef.get() == null) {
			return;
		}

		// A snapshot taken when this context was replaced is used once, then removed.
		Bundle save = _saves.get(now);
		if (save != null) {
			outState.putAll(save);
			_saves.remove(now);
		} else {
			onSave(outState);
		}
	}

}
