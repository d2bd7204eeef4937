// Stand-in for the Baidu location SDK (a device): reports the fix set by the location.* settings.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * start() and requestLocation() each post one fix to the main thread; a fix that arrives after
 * stop() is dropped, and requestLocation() does nothing while the client is stopped.
 */
public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (!started) {
			started = true;
			postFix();
		}
	}

	public void stop() {
		started = false;
	}

	public void requestLocation() {
		if (started) {
			postFix();
		}
	}

	private void postFix() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation fix = BDLocation.fromSettings();
				// A copy, since listeners unregister themselves while receiving.
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(fix);
				}
			}
		});
	}
}
