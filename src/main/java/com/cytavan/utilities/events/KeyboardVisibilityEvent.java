package com.cytavan.utilities.events;

/**
 * Event carrying keyboard visibility. The value is fixed when the event is constructed.
 */
public class KeyboardVisibilityEvent {

    /**
     * True if the keyboard is currently visible; false otherwise.
     */
    public final boolean visible;

    public KeyboardVisibilityEvent(final boolean visible) {
        this.visible = visible;
    }
}
