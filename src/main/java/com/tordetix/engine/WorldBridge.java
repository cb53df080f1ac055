package com.tordetix.engine;

/**
 * Marker for the game world (GameWorld); declares nothing.
 */
public interface WorldBridge {
}
