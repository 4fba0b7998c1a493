/*
 * Carries no fields, so receivers can act only on its type.
 */
package com.cytavan.utilities.events;

public class UrbanAirshipTagsChangedEvent {

    /**
     * Basic constructor.
     */
    public UrbanAirshipTagsChangedEvent() {
    }
}
