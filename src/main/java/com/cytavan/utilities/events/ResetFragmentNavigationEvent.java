package com.cytavan.utilities.events;

/**
 * Basic class to hold reset fragment navigation events.
 */
public class ResetFragmentNavigationEvent {

    /**
     * Carries no data; the event's type alone is the signal.
     */
    public ResetFragmentNavigationEvent() {

    }
}
