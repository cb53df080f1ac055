package com.tordetix.engine;

/**
 * Type of GameUtil.NO_ENGINE; declares nothing.
 */
public class Engine {
}
