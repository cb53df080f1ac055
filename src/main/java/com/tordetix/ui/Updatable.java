/*
 * Single-method contract for objects that can be told to update.
 */
package com.tordetix.ui;

public interface Updatable {
	void update();
}
