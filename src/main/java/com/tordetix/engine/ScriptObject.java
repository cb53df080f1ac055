package com.tordetix.engine;

/**
 * Marker for objects handed to scripts (GameSprite); declares nothing.
 */
public interface ScriptObject {
}
