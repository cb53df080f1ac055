/*
 * Contract for objects that are switched on, released, given key codes and polled for busyness.
 */
package com.tordetix.ui;

public interface Controller {
	void setActive(boolean active);
	void release();
	void onKey(int key);
	boolean isBusy();
}
