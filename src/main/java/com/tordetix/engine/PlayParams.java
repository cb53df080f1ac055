package com.tordetix.engine;

/**
 * Type of the object passed along when a sprite node is played (Sprite.playNode); declares
 * nothing.
 */
public interface PlayParams {
}
