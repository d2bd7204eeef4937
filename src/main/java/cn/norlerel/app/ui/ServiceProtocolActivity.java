/*
 * Shows the service protocol text, fetched from the server, in a pull-to-refresh WebView. Loading
 * starts once in onCreate and again on each pull-down: protocolThread calls getServiceProtocol off
 * the UI thread and posts either SUCCESS with the HTML or FAIL to protocolHandler. The handler
 * loads the HTML into the WebView on the UI thread.
 */
package cn.norlerel.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshBase;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshWebView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用户服务协议
 */
public class ServiceProtocolActivity extends BaseActivity {

	/**
	 * Message codes carried in msg.what from protocolThread to protocolHandler.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 0;
	private PullToRefreshWebView mPullWebView;
	private WebView webView;
	private TextView protocolName;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	private AppContext pContext;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		pContext = (AppContext) getApplication();

		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		protocolName = (TextView) findViewById(R.id.acitivity_name);
		protocolName.setText(R.string.app_service_protocol);

		mPullWebView = (PullToRefreshWebView) findViewById(R.id.activity_webview);
		mPullWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
				// Each pull starts a new thread. Its result comes back through protocolHandler,
				// because the WebView may only be touched on the UI thread.
				new Thread(protocolThread).start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
			}
		});

		webView = mPullWebView.getRefreshableView();
		webView.setWebViewClient(new WebViewClient() {

			/**
			 * 监听url重载
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load clicked links itself instead of passing
				// them to another app.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The pull-down indicator is cleared when a page finishes loading, or by FAIL when
				// the fetch throws.
				mPullWebView.onPullDownRefreshComplete();
				setLastUpdateTime();
			}
		});

		// First load, made without any pull gesture.
		new Thread(protocolThread).start();
		setLastUpdateTime();
	}

	private Runnable protocolThread = new Runnable() {
		public void run() {
			try {
				// 从服务器上获得相应的数据
				String data = pContext.getServiceProtocol();

				Message msg = new Message();
				msg.what = SUCCESS;
				msg.obj = data;
				// An AppException sends FAIL instead, which shows the error toast.
				protocolHandler.sendMessage(msg);

			} catch (AppException e) {
				e.printStackTrace();
				protocolHandler.sendEmptyMessage(FAIL);
			}
		}

	};

	/**
	 * Created as a field while the activity is built on the UI thread, so handleMessage runs on
	 * that thread and may touch webView.
	 */
	private Handler protocolHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case SUCCESS:
				// The HTML string is loaded with no base URL, as text/html in UTF-8; when it
				// finishes, onPageFinished clears the indicator and updates the label.
				webView.loadDataWithBaseURL(null, (String) msg.obj, "text/html",
						"utf-8", null);
				webView.getSettings().setJavaScriptEnabled(true);

				webView.setWebChromeClient(new WebChromeClient());
				break;

			case FAIL:
				mPullWebView.onPullDownRefreshComplete();
				UIHelper.ToastMessage(ServiceProtocolActivity.this, getResources().getText(R.string.app_data_load_wrong).toString());
				break;
			default:
				break;
			}
		}
	};

	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullWebView.setLastUpdatedLabel(text);
	}

	/**
	 * 0 gives an empty string; any other time is shown in the MM-dd HH:mm pattern.
	 */
	private String formatDateTime(long time) {
		if (0 == time) {
			return "";
		}
		return mDateFormat.format(new Date(time));
	}
}
