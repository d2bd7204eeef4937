// Stand-in for the Baidu map SDK (navigation): the navigation app is outside this device, so it always reports it missing.
package com.baidu.mapapi.navi;

import android.content.Context;

public class BaiduMapNavigation {

	public static void openBaiduMapNavi(NaviPara para, Context context) throws BaiduMapAppNotSupportNaviException {
		throw new BaiduMapAppNotSupportNaviException("Baidu map app not installed");
	}

	/** Would open the app's download page, outside this device: does nothing. */
	public static void getLatestBaiduMapApp(Context context) {
	}

	/** Would open web navigation, outside this device: does nothing. */
	public static void openWebBaiduMapNavi(NaviPara para, Context context) {
	}
}
