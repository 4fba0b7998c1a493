/*
 * Base for analytics events that can round float values, log themselves and hand themselves to
 * GSAnalytics, which buffers them and may send a batch.
 */
package com.cytavan.utilities.analytics;

import com.cytavan.utilities.constants.Longs;
import com.cytavan.utilities.utils.LogUtil;

import java.math.BigDecimal;

public abstract class SendableAnalyticsEvent extends AnalyticsEventBase {
    private static final long serialVersionUID = Longs.SERIALIZATION_MODEL_VERSION_NUMBER();

    protected BigDecimal getRoundedValue(float unRounded, int precision) {
        // Going through Float.toString rounds the printed decimal, not the binary value: 2.675f at
        // precision 2 gives 2.68, not 2.67.
        BigDecimal currentValue = new BigDecimal(Float.toString(unRounded));
        return currentValue.setScale(precision, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Returns this so logging can chain into send().
     */
    public SendableAnalyticsEvent log(String tag) {
        LogUtil.Log.v(tag, this.toString());
        return this;
    }

    public void send() {
        GSAnalytics.sendEvent(this, true);
    }
}
