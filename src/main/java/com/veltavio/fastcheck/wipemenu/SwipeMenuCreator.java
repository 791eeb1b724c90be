package com.veltavio.fastcheck.wipemenu;

/**
 * a creator working for SwipeMenu
 * @see com.veltavio.fastcheck.wipemenu.SwipeMenu
 */

public interface SwipeMenuCreator {

	/**
	 * Called to fill the given menu with its items.
	 */
	void create(SwipeMenu menu);

}
