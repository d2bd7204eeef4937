// Stand-in for the Baidu map SDK (a map renderer): a marker on the map, its icon's bottom centre at its position.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	private final LatLng position;
	final Drawable icon;
	private Bundle extraInfo;

	Marker(LatLng position, Drawable icon) {
		this.position = position;
		this.icon = icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}
}
