// Stand-in for the Baidu map SDK (a map renderer): a plain view drawing its BaiduMap's state; taps and drags become map events.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.mapapi.model.LatLng;

/**
 * Draws a light background with a grid that moves with the map, the markers' icons, the location
 * dot and the info window. A tap goes to the info window, else the topmost marker under it, else
 * the map; a drag moves the centre, with the status listener's start, change and finish calls.
 */
public class MapView extends View {
	private static final int GRID = 64;
	private static final int DEFAULT_ICON = 48;
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * The real MapView needs these lifecycle calls to run and release its renderer; here they do
	 * nothing.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		Projection p = map.getProjection();
		canvas.drawColor(0xFFF2EFE9);
		paint.setColor(0xFFDDD8CC);
		paint.setStrokeWidth(1);
		double left = p.centre.longitude * p.xScale - w / 2.0;
		for (double x = GRID - mod(left, GRID); x < w; x += GRID) {
			canvas.drawLine((float) x, 0, (float) x, h, paint);
		}
		double top = -p.centre.latitude * p.yScale - h / 2.0;
		for (double y = GRID - mod(top, GRID); y < h; y += GRID) {
			canvas.drawLine(0, (float) y, w, (float) y, paint);
		}
		for (Marker marker : map.markers) {
			marker.icon.setBounds(markerBounds(marker, p));
			marker.icon.draw(canvas);
		}
		if (map.myLocationEnabled && map.myLocationData != null) {
			Point dot = p.toScreenLocation(new LatLng(map.myLocationData.latitude, map.myLocationData.longitude));
			paint.setColor(0xFFFFFFFF);
			canvas.drawCircle(dot.x, dot.y, 10, paint);
			paint.setColor(0xFF3385FF);
			canvas.drawCircle(dot.x, dot.y, 7, paint);
		}
		if (map.infoWindow != null) {
			Rect r = infoBounds(map.infoWindow, p);
			canvas.save();
			canvas.translate(r.left, r.top);
			map.infoWindow.view.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
				dragging = true;
				map.startMove();
			}
			if (dragging) {
				// The point that was under the finger comes under it again.
				Point centre = new Point(Math.round(getWidth() / 2f + lastX - x), Math.round(getHeight() / 2f + lastY - y));
				map.moveTo(new MapStatus(map.getProjection().fromScreenLocation(centre), map.getMapStatus().zoom));
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				map.finishMove();
			} else {
				tap(Math.round(x), Math.round(y));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				map.finishMove();
			}
			break;
		}
		return true;
	}

	private void tap(int x, int y) {
		Projection p = map.getProjection();
		if (map.infoWindow != null && contains(infoBounds(map.infoWindow, p), x, y)) {
			if (map.infoWindow.listener != null) {
				map.infoWindow.listener.onInfoWindowClick();
			}
			return;
		}
		for (int i = map.markers.size() - 1; i >= 0; i--) {
			Marker marker = map.markers.get(i);
			if (contains(markerBounds(marker, p), x, y)) {
				if (map.markerClickListener != null && map.markerClickListener.onMarkerClick(marker)) {
					return;
				}
				break;
			}
		}
		if (map.mapClickListener != null) {
			map.mapClickListener.onMapClick(p.fromScreenLocation(new Point(x, y)));
		}
	}

	private static Rect markerBounds(Marker marker, Projection p) {
		Drawable icon = marker.icon;
		return bounds(p.toScreenLocation(marker.getPosition()),
				icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : DEFAULT_ICON,
				icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : DEFAULT_ICON);
	}

	private static Rect infoBounds(InfoWindow window, Projection p) {
		return bounds(p.toScreenLocation(window.position), window.view.getWidth(), window.view.getHeight());
	}

	/** The rectangle whose bottom centre is at the point. */
	private static Rect bounds(Point bottomCentre, int w, int h) {
		return new Rect(bottomCentre.x - w / 2, bottomCentre.y - h, bottomCentre.x - w / 2 + w, bottomCentre.y);
	}

	/** Edges included, so a tap right on a marker's point hits it. */
	private static boolean contains(Rect r, int x, int y) {
		return x >= r.left && x <= r.right && y >= r.top && y <= r.bottom;
	}

	private static double mod(double a, double b) {
		return ((a % b) + b) % b;
	}
}
