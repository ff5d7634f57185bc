// Stand-in for Tencent Map SDK (com.tencent.tencentmap.mapsdk.map.MapActivity): the Activity a
// screen holding a MapView extends. The stand-in MapView needs nothing from it.
package com.tencent.tencentmap.mapsdk.map;

import android.app.Activity;

public class MapActivity extends Activity {
}
