// Stand-in for the Baidu map SDK (a map renderer): a marker icon, a drawable resource the map view loads.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
