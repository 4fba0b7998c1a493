/*
 * Supplies the HAVE list to the shared game library child fragment.
 */
package com.cytavan.powerup;

public class GameLibraryHaveFragment extends GameLibraryChildFragment {

    @Override
    public GameLibraryItem.List getGameLibraryList() {
        return GameLibraryItem.List.HAVE;
    }
}
