// Stand-in for the maps SDK's map fragment: a plain view that holds one stand-in map.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment
{
    private static final int MAP_BACKGROUND = Color.rgb(0xE5, 0xE3, 0xDF);

    private final GoogleMap mMap = new GoogleMap();

    public static SupportMapFragment newInstance()
    {
        return new SupportMapFragment();
    }

    /** The map once the fragment is added to an activity, else null. */
    public final GoogleMap getMap()
    {
        return isAdded() ? mMap : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(MAP_BACKGROUND);
        return view;
    }
}
