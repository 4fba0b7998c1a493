/*
 * Throws IllegalStateException with the given message, or an empty one when it is null, if an
 * object is null or if the calling thread is, or is not, Android's main thread.
 */
package com.cytavan.powerup.utils;

import android.os.Looper;

public class AssertUtil {
	public static void assertNonNull(Object obj, String msg) {
		if(obj == null) throw new IllegalStateException(msg==null?"":msg);
	}
	public static void assertUiThread(String msg) {
		if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new IllegalStateException(msg==null?"":msg);
		}
	}
	public static void assertNotUiThread(String msg) {
		if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
			throw new IllegalStateException(msg==null?"":msg);
		}
	}
	private AssertUtil() {}
}
