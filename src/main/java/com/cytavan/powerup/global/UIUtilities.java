package com.cytavan.powerup.global;

import com.cytavan.powerup.App;

import d.b.a.a_2;

public class UIUtilities {

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private UIUtilities() {
    }

    public static int getInteger(int intResId) {
        return App.context().getResources().getInteger(intResId);
    }

    /**
     * This method returns the sensor data collected from sensor kit
     *
     * @return java.lang.String
     */
    public static String getSensorData() {
        return a_2.a();
    }

}
