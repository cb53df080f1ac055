package com.tordetix.graphics;

/**
 * Image type of BaseRenderer's drawPicture/drawRegion; declares nothing.
 */
public class Picture {
}
