// Stand-in for the Baidu map SDK (a map renderer): the state of one MapView (status, markers, info window, location dot, listeners).
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private final MapView view;
	private MapStatus status = new MapStatus(new LatLng(0, 0), 12f);
	final List<Marker> markers = new ArrayList<Marker>();
	InfoWindow infoWindow;
	MyLocationData myLocationData;
	boolean myLocationEnabled;
	private OnMapStatusChangeListener statusListener;
	OnMarkerClickListener markerClickListener;
	OnMapClickListener mapClickListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	/** Changes at once, with the listener's start, change and finish calls. */
	public void setMapStatus(MapStatusUpdate update) {
		startMove();
		moveTo(update.apply(status));
		finishMove();
	}

	/** The stand-in does not animate: the same as setMapStatus. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	void startMove() {
		if (statusListener != null) {
			statusListener.onMapStatusChangeStart(status);
		}
	}

	void moveTo(MapStatus newStatus) {
		status = newStatus;
		view.invalidate();
		if (statusListener != null) {
			statusListener.onMapStatusChange(status);
		}
	}

	void finishMove() {
		if (statusListener != null) {
			statusListener.onMapStatusChangeFinish(status);
		}
	}

	public Projection getProjection() {
		return new Projection(status, view.getWidth(), view.getHeight());
	}

	public Overlay addOverlay(OverlayOptions options) {
		// Only marker options are handled in this stub, and any other OverlayOptions throws
		// ClassCastException here. The Baidu map SDK's addOverlay also draws other overlays, such
		// as polylines and circles.
		MarkerOptions o = (MarkerOptions) options;
		Marker marker = new Marker(o.position, view.getContext().getDrawable(o.icon.resourceId));
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	/** Removes the markers and the info window. */
	public void clear() {
		markers.clear();
		infoWindow = null;
		view.invalidate();
	}

	public void showInfoWindow(InfoWindow window) {
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		window.view.measure(unspecified, unspecified);
		window.view.layout(0, 0, window.view.getMeasuredWidth(), window.view.getMeasuredHeight());
		infoWindow = window;
		view.invalidate();
	}

	public void hideInfoWindow() {
		infoWindow = null;
		view.invalidate();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.invalidate();
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerClickListener {
		/** True consumes the tap; false lets it through to the map click listener. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}
}
