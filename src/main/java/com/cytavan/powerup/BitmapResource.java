/*
 * Wraps a Bitmap as a ResourceBase entry with a URI, a type, a lifespan and timestamps. The bitmap
 * is held only weakly, so its reported size drops to zero once it is collected.
 */
package com.cytavan.powerup;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.Date;

public class BitmapResource extends ResourceBase
{
    private static final long serialVersionUID = 3L;
    /**
     * Transient, so serialization skips the bitmap and a deserialized instance starts with this
     * field null.
     */
    private transient WeakReference<Bitmap> _bitmapValue = null;
    
    public BitmapResource(final String uri,
        final int resourceType,
        final Bitmap bitmapVal,
        final int lifespan)
    {
        setValue(bitmapVal);
        setUri(uri);
        setResourceType(resourceType);
        setCreationDate(new Date());
        setLastUpdateDate(getCreationDate());
        setLifespan(lifespan);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public int getEstimatedByteCount()
    {
        Bitmap bmp = getValue();
        // On KitKat and later the allocation size is used, which can exceed the pixel byte count
        // when a bitmap's memory is reused.
        return ( bmp == null ) ? 0 : ( 
            ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) ?
            bmp.getAllocationByteCount() :
            bmp.getByteCount() );
    }

    // The bitmap is held through a WeakReference so that it can be
    // garbage collected once nobody else holds a reference to it.
    @Override
    public synchronized Bitmap getValue()
    {
        if (_bitmapValue == null)
            _bitmapValue = new WeakReference<Bitmap>(null);

        return _bitmapValue.get();
    }

    public synchronized void setValue(Bitmap bmp)
    { _bitmapValue = new WeakReference<Bitmap>(bmp); }
}
