// Stand-in for the maps SDK's marker image: the drawable resource it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
    private final int mResourceId;

    BitmapDescriptor(int resourceId)
    {
        mResourceId = resourceId;
    }
}
