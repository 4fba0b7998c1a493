/*
 * Holds the app's two custom permission names as string constants under the permission class.
 */
package com.cytavan.powerup;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.cytavan.powerup.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.cytavan.powerup.permission.UA_DATA";
    }
}
