// Stand-in for the HERE SDK's MapObject: the base type of the objects added to a Map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

public abstract class MapObject extends ViewObject {
}
