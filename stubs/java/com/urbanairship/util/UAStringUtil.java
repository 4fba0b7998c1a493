// Stand-in for the push SDK's string helper.
package com.urbanairship.util;

public class UAStringUtil
{
    /** True for null or "". */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }
}
