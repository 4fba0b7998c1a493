// Stand-in for the maps SDK's marker: its place, title and snippet, and whether its info window is shown.
package com.google.android.gms.maps.model;

public final class Marker
{
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options)
    {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
    }

    public LatLng getPosition()
    {
        return mPosition;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getSnippet()
    {
        return mSnippet;
    }

    public void showInfoWindow()
    {
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown()
    {
        return mInfoWindowShown;
    }
}
