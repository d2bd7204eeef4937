// Stand-in for the JPush SDK (a push service): keeps the alias and tags and reports success.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {
	/** What the push service holds for this device; tests read them. */
	public static String alias;
	public static Set<String> tags;

	/** A null alias or null tags leave that part as it is; code 0 is posted to the main thread. */
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		if (alias != null) {
			JPushInterface.alias = alias;
		}
		if (tags != null) {
			JPushInterface.tags = tags;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Never reports failure, unlike the real service.
				callback.gotResult(0, alias, tags);
			}
		});
	}
}
