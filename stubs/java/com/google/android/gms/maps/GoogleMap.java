// Stand-in for the maps SDK's map: keeps the markers and the camera and calls the listeners.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap
{
    public interface OnCameraChangeListener
    {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;

    GoogleMap()
    {
    }

    public void clear()
    {
        mMarkers.clear();
    }

    public UiSettings getUiSettings()
    {
        return mUiSettings;
    }

    /** The stand-in draws no location dot. */
    public void setMyLocationEnabled(boolean enabled)
    {
    }

    /** The stand-in draws no map, so padding changes nothing. */
    public void setPadding(int left, int top, int right, int bottom)
    {
    }

    public Marker addMarker(MarkerOptions options)
    {
        final Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public CameraPosition getCameraPosition()
    {
        return mCameraPosition;
    }

    public void moveCamera(CameraUpdate update)
    {
        setCamera(update);
    }

    /** Moves at once; as with a finished animation, the camera-change listener is called afterwards. */
    public void animateCamera(CameraUpdate update)
    {
        setCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener)
    {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        mOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        mOnInfoWindowClickListener = listener;
    }

    /** The markers added since the last clear(), in the order added. */
    public List<Marker> getMarkers()
    {
        return new ArrayList<Marker>(mMarkers);
    }

    /**
     * A tap on a marker: the marker-click listener decides; when there is none or it returns
     * false, the marker's info window opens and the camera centres on the marker.
     */
    public void performMarkerClick(Marker marker)
    {
        if (mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker))
            return;
        marker.showInfoWindow();
        setCamera(new CameraUpdate(marker.getPosition(), Float.NaN));
    }

    /** A tap on a marker's info window. */
    public void performInfoWindowClick(Marker marker)
    {
        if (mOnInfoWindowClickListener != null)
            mOnInfoWindowClickListener.onInfoWindowClick(marker);
    }

    /** Sets the camera, then posts the camera-change call to the main thread, as a map does once a move ends. */
    private void setCamera(CameraUpdate update)
    {
        final float zoom = Float.isNaN(update.zoom) ? mCameraPosition.zoom : update.zoom;
        final CameraPosition position = new CameraPosition(update.target, zoom);
        mCameraPosition = position;
        mMainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                if (mOnCameraChangeListener != null)
                    mOnCameraChangeListener.onCameraChange(position);
            }
        });
    }
}
