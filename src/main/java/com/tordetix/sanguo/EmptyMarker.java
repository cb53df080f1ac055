package com.tordetix.sanguo;

/**
 * Declares no fields or methods, so instances carry no state of their own.
 */
class EmptyMarker {
}
