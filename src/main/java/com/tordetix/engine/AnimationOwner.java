package com.tordetix.engine;

/**
 * Marker for objects whose animations are played with themselves as the PlayParams (GameSprite);
 * declares nothing more.
 */
public interface AnimationOwner extends PlayParams {
}
