// Stand-in for the HERE SDK's ViewObject: the base type of everything shown on the map.
package com.here.android.mpa.common;

public abstract class ViewObject {
}
