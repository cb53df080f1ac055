package com.tordetix.engine;

/**
 * Marker for objects that own an engine sprite (GameSprite); declares nothing.
 */
public interface SpriteOwner {
}
