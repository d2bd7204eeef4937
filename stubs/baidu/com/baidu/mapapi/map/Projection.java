// Stand-in for the Baidu map SDK (a map renderer): converts between map points and view pixels.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/**
 * A linear projection around the map centre (the view's middle): 256 * 2^zoom pixels per 360
 * degrees of longitude, latitude stretched by 1 / cos(centre latitude) as in Mercator.
 */
public class Projection {
	final LatLng centre;
	final int width;
	final int height;
	/** Pixels per degree of longitude and of latitude. */
	final double xScale;
	final double yScale;

	Projection(MapStatus status, int width, int height) {
		centre = status.target;
		this.width = width;
		this.height = height;
		xScale = 256 * Math.pow(2, status.zoom) / 360;
		yScale = xScale / Math.cos(Math.toRadians(centre.latitude));
	}

	public Point toScreenLocation(LatLng point) {
		return new Point((int) Math.round(width / 2.0 + (point.longitude - centre.longitude) * xScale),
				(int) Math.round(height / 2.0 - (point.latitude - centre.latitude) * yScale));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(centre.latitude - (point.y - height / 2.0) / yScale,
				centre.longitude + (point.x - width / 2.0) / xScale);
	}
}
