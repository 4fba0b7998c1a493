// Stand-in for the maps SDK's map UI settings: the stand-in map draws no controls and takes no gestures.
package com.google.android.gms.maps;

public final class UiSettings
{
    UiSettings()
    {
    }

    public void setZoomControlsEnabled(boolean enabled)
    {
    }

    public void setMyLocationButtonEnabled(boolean enabled)
    {
    }

    public void setAllGesturesEnabled(boolean enabled)
    {
    }
}
