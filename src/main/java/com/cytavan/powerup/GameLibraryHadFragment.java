/*
 * Supplies the HAD list to the shared game library child fragment.
 */
package com.cytavan.powerup;

public class GameLibraryHadFragment extends GameLibraryChildFragment {

    @Override
    public GameLibraryItem.List getGameLibraryList() {
        return GameLibraryItem.List.HAD;
    }
}
