/*
 * Two rows: one opens the protocol screen, the other starts a background thread that downloads and
 * parses the version file and compares its versionCode with the installed one. The thread reports
 * through the handler, which runs on the main thread and either shows a toast or shows the
 * download dialog.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.bean.Update;
import cn.norlerel.app.common.UIHelper;

import java.net.URL;

/**
 * Settings: the service protocol and the check for a newer version (URLs.UPDATE_VERSION).
 */
public class SettingActivity extends BaseActivity {

	/**
	 * Message codes sent from the check thread to the handler; NEWER carries the Update as obj.
	 */
	private static final int CHECK_FAIL = -1;
	private static final int NO_NEWER = 0;
	private static final int NEWER = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((TextView) findViewById(R.id.acitivity_name)).setText(R.string.activity_setting);
		findViewById(R.id.tv_service_protocol).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, ServiceProtocolActivity.class));
			}
		});
		findViewById(R.id.tv_check_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network read cannot run on the main thread; each tap starts a new check.
				new Thread(checkRunnable).start();
			}
		});
	}

	private Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Update update = Update.parse(new URL(URLs.UPDATE_VERSION).openStream());
				int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				// A null parse result counts as no newer version.
				boolean newer = update != null && update.getVersionCode() > current;
				handler.obtainMessage(newer ? NEWER : NO_NEWER, update).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, whether network, parse or package lookup, ends in the failure
				// toast.
				handler.sendEmptyMessage(CHECK_FAIL);
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * UI.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == NEWER) {
				showUpdateDialog((Update) msg.obj);
			} else {
				UIHelper.ToastMessage(SettingActivity.this,
						msg.what == NO_NEWER ? R.string.update_no_newer : R.string.app_loading_fail);
			}
		}
	};

	private void showUpdateDialog(final Update update) {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.update_new_version, update.getVersionName()))
				.setMessage(update.getUpdateLog())
				.setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download link is handed to whichever app handles ACTION_VIEW for it.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.getDownloadUrl())));
					}
				})
				.setNegativeButton(R.string.update_later, null)
				.show();
	}
}
