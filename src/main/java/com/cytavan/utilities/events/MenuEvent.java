/*
 * Event carrying a menu item ID that is fixed at construction.
 */
package com.cytavan.utilities.events;

public class MenuEvent {

    /**
     * Menu item ID.
     */
    public final int id;

    public MenuEvent(final int id) {
        this.id = id;
    }

}
