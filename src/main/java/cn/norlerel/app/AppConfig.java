/*
 * Keeps app settings as strings in a private SharedPreferences file named "config". Each call
 * looks that file up again from the given context, and get returns null for a key that was never
 * set.
 */
package cn.norlerel.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用配置，保存在 SharedPreferences 中
 */
public class AppConfig {

	private static final String APP_CONFIG = "config";

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(APP_CONFIG, Context.MODE_PRIVATE);
	}

	public static String get(Context context, String key) {
		return getSharedPreferences(context).getString(key, null);
	}

	public static void set(Context context, String key, String value) {
		// commit writes to storage before returning, so the value is saved by the time set
		// returns.
		getSharedPreferences(context).edit().putString(key, value).commit();
	}
}
