/*
 * Base event whose parameters live in one Bundle, created per instance.
 */
package com.cytavan.utilities.events;

import android.os.Bundle;

public class BundleEvent {

    /**
     * Event parameters.
     */
    public final Bundle bundle = new Bundle();

}
