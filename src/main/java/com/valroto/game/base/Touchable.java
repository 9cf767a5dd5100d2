package com.valroto.game.base;

/**
 * Receives the id of the MenuPanel item that was clicked.
 */
public interface Touchable {
	void onClick(int id);
}
