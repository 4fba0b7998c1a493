// Stand-in for the monitoring agent's BitmapFactory wrapper: hands the call through.
package com.newrelic.agent.android.instrumentation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapFactoryInstrumentation
{
    public static Bitmap decodeResource(Resources res, int id)
    {
        return BitmapFactory.decodeResource(res, id);
    }
}
