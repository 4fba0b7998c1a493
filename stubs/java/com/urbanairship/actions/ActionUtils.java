// Stand-in for the push SDK's action helpers: tells whether a push's extras name any of the given actions.
package com.urbanairship.actions;

import android.os.Bundle;

public class ActionUtils
{
    /** True when extras hold a key equal to one of actionNames. */
    public static boolean containsRegisteredActions(Bundle extras, String[] actionNames)
    {
        if (extras == null || actionNames == null)
            return false;
        for (String name : actionNames) {
            if (name != null && extras.containsKey(name))
                return true;
        }
        return false;
    }
}
