package com.tordetix.cache;

// Marker type used only to reach the package-level LoadRequest constructor.
class ConstructorToken
{

}
