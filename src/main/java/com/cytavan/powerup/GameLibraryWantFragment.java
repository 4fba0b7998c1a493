/*
 * Game-library child screen whose list is the WANT list.
 */
package com.cytavan.powerup;

public class GameLibraryWantFragment extends GameLibraryChildFragment {
	@Override
	public GameLibraryItem.List getGameLibraryList() {
		return GameLibraryItem.List.WANT;
	}
}
