/*
 * Analytics event with a fixed type whose key/value parameters are stored in the inherited Bundle.
 * The put overloads write typed values and return this, so calls can be chained before dispatch
 * hands this same instance to EventUtil. The getters read values back, using Bundle's defaults for
 * absent keys.
 */
package com.cytavan.utilities.events;

import com.cytavan.utilities.analytics.AnalyticsEventBase;
import com.cytavan.utilities.utils.EventUtil;

public class AnalyticsBundleEvent extends BundleEvent {

    /**
     * The event type
     */
    public final AnalyticsEventBase.AnalyticsEventType eventType;

    /**
     * Construct an AnalyticsBundleEvent
     *
     * @param eventType type of analytics event
     */
    public AnalyticsBundleEvent(
            final AnalyticsEventBase.AnalyticsEventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Dispatch the AnalyticsEvent.
     */
    public void dispatch() {
        EventUtil.dispatch(this);
    }

    /**
     * @see Bundle#getBoolean(String)
     */
    public boolean getBoolean(final String key) {
        // Bundle returns false when the key is missing or holds another type; the numeric getters
        // below return 0 in the same cases.
        return bundle.getBoolean(key);
    }

    /**
     * @see Bundle#getDouble(String)
     */
    public double getDouble(final String key) {
        return bundle.getDouble(key);
    }

    /**
     * @see Bundle#getFloat(String)
     */
    public float getFloat(final String key) {
        return bundle.getFloat(key);
    }

    /**
     * @see Bundle#getInt(String)
     */
    public int getInt(final String key) {
        return bundle.getInt(key);
    }

    /**
     * @see Bundle#get(String)
     */
    public Object getObject(final String key) {
        return bundle.get(key);
    }

    /**
     * @see Bundle#getString(String)
     */
    public String getString(final String key) {
        return bundle.getString(key);
    }

    /**
     * @see Bundle#getStringArray(String)
     */
    public String[] getStringArray(final String key) {
        return bundle.getStringArray(key);
    }

    /**
     * @see Bundle#putString(String, String)
     */
    public AnalyticsBundleEvent put(final String key, final String value) {
        // Replaces any value already under the key, whatever its type, so a later getInt on that
        // key returns 0.
        bundle.putString(key, value);
        return this;
    }

    /**
     * @see Bundle#getString(String)
     */
    public String getString(final String key,
                            final String defaultValue) {
        // Falls back when the key is missing, maps to null, or holds a non-string value; for
        // example, put("screen", (String) null) then getString("screen", "home") returns "home".
        return (bundle.getString(key) != null) ? bundle.getString(key) : defaultValue;
    }

    /**
     * @see Bundle#putBoolean(String, boolean)
     */
    public AnalyticsBundleEvent put(final String key, final boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    /**
     * @see Bundle#putInt(String, int)
     */
    public AnalyticsBundleEvent put(final String key, final int value) {
        // Byte, short and char arguments widen to this overload.
        bundle.putInt(key, value);
        return this;
    }

    /**
     * @see Bundle#putDouble(String, double)
     */
    public AnalyticsBundleEvent put(final String key, final double value) {
        bundle.putDouble(key, value);
        return this;
    }

    /**
     * @see Bundle#putFloat(String, float)
     */
    public AnalyticsBundleEvent put(final String key, final float value) {
        // A long argument such as 5L also resolves here, since long widens to float and float is
        // more specific than double, so it must be read back with getFloat.
        bundle.putFloat(key, value);
        return this;
    }

    /**
     * @see Bundle#putStringArray(String, String[])
     */
    public AnalyticsBundleEvent put(final String key, final String[] value) {
        bundle.putStringArray(key, value);
        return this;
    }
}
