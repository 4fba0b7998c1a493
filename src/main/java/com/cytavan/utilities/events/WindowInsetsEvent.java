package com.cytavan.utilities.events;

import android.graphics.Rect;

public class WindowInsetsEvent {
    /**
     * The insets associated with this event.
     */
    public final Rect insets;

    /**
     * Copies the given insets.
     */
    public WindowInsetsEvent(final Rect source) {
        // Copied so that later changes to source do not alter this event. The stored Rect itself
        // remains mutable.
        this.insets = new Rect(source);
    }
}
