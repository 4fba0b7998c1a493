/*
 * Provides static fail-fast checks. Each one throws IllegalStateException when its condition does
 * not hold, directly or through another overload, and returns nothing otherwise. The given message
 * becomes the exception message, and a null message becomes an empty one. The UI-thread checks
 * identify that thread as the one that owns the main Looper.
 */
package com.cytavan.utilities.utils;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AssertUtil implements fast-fail assertions.
 *
 */
public class AssertUtil
{
    //==============//
    // CONSTRUCTORS //
    //==============//

    private AssertUtil()
    {
        // NOP
    }

    //=========//
    // PUBLICS //
    //=========//

    public static void assertFalse(final boolean value,
                                   final String  errMsg)
    {
        if(value)
        {
            // The null check keeps the exception message non-null, so callers reading getMessage()
            // never get null from these checks.
            throw(new IllegalStateException((errMsg == null ? "" : errMsg)));
        }
    }

    public static void assertFalse(final AtomicBoolean value,
                                   final String        errMsg)
    {
        // A null AtomicBoolean is treated like true, so it fails this check just as a set flag
        // does.
        assertFalse(((value == null) ||
                     (value.get())),
                    errMsg);
    }

    public static void assertInstanceOf(final Object   instance,
                                        final Class<?> clazz,
                                        final String   errMsg)
    {
        // A null instance always fails. Class.isInstance(null) is false anyway, but the explicit
        // test makes that case plain.
        if((instance == null) ||
           ((!clazz.isInstance(instance))))
        {
            throw(new IllegalStateException((errMsg == null ? "" : errMsg)));
        }
    }

    public static void assertNonEmpty(final String value,
                                      final String errMsg)
    {
        // Only null and zero length fail, so a whitespace-only string such as " " passes.
        if((value == null) ||
           (value.isEmpty()))
        {
            throw(new IllegalStateException((errMsg == null ? "" : errMsg)));
        }
    }

    public static void assertNonEmpty(final Object[] array,
                                      final String   errMsg)
    {
        // Only null and zero-length arrays fail; an array holding nulls, such as new
        // Object[]{null}, passes.
        if((array == null) ||
           (array.length == 0))
        {
            throw(new IllegalStateException((errMsg == null ? "" : errMsg)));
        }
    }

    public static void assertNonNull(final Object arg,
                                     final String errMsg)
    {
        if(arg == null)
        {
            throw(new IllegalStateException((errMsg == null ? "" : errMsg)));
        }
    }

    public static void assertNonZero(final int    value,
                                     final String errMsg)
    {
        if(value == 0)
        {
            throw(new IllegalStateException((errMsg == null ? "" : errMsg)));
        }
    }

    public static void assertNotUiThread(final String errMsg)
    {
        // Threads are compared by reference against the main Looper's thread.
        if(Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            throw(new IllegalStateException((errMsg == null ? "" : errMsg)));
        }
    }

    public static void assertTrue(final boolean value,
                                  final String  errMsg)
    {
        if(!value)
        {
            throw(new IllegalStateException((errMsg == null ? "" : errMsg)));
        }
    }

    public static void assertTrue(final AtomicBoolean value,
                                  final String        errMsg)
    {
        // A null AtomicBoolean is treated as false here, so it fails, the mirror of the
        // assertFalse overload.
        assertTrue(((value != null) &&
                    (value.get())),
                   errMsg);
    }

    public static void assertUiThread(final String errMsg)
    {
        if(Looper.getMainLooper().getThread() != Thread.currentThread())
        {
            throw(new IllegalStateException((errMsg == null ? "" : errMsg)));
        }
    }
}
