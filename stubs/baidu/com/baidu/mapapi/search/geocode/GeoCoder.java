// Stand-in for the Baidu map SDK (a geocoding server): answers a reverse lookup with an address text made from the coordinate.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/** The answer is posted to the main thread. */
	public void reverseGeoCode(ReverseGeoCodeOption option) {
		LatLng point = option.location;
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(
				String.format(Locale.US, "纬度%.6f 经度%.6f 附近", point.latitude, point.longitude));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
	}

	/** Releases the search: answers still pending are dropped. */
	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
