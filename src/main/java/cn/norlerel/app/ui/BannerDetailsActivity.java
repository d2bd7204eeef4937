/*
 * Shows the HTML content of one banner, named by the uuid intent extra, inside a pull-to-refresh
 * WebView. bannerDetailThread fetches the banner through AppContext off the UI thread, both at
 * creation and on every pull-down. It posts either SUCCESS with the Banner or FAIL to
 * bannerDetailHandler. On success the handler sets the title and loads the content as an HTML
 * string. On failure it stops the refresh indicator itself and shows a toast.
 */
package cn.norlerel.app.ui;

import android.annotation.SuppressLint;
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
import cn.norlerel.app.bean.Banner;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshBase;
import cn.norlerel.app.widget.pulltorefresh.PullToRefreshWebView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Banner详情页面<br/>
 */
@SuppressLint("SimpleDateFormat")
public class BannerDetailsActivity extends BaseActivity {
	private AppContext pContext;
	private PullToRefreshWebView mPullWebView;
	private WebView webView;
	private TextView activity_name;
	private Banner banner;
	private static final int SUCCESS = 1;
	private static final int FAIL = 0;
	/**
	 * Pattern for the last-update label: two-digit month and day, then 24-hour hour and minute.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**当前选择的Banner UUID*/
	private String uuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		pContext = (AppContext) getApplication();
		// getStringExtra gives null when the extra is absent; that value is passed unchanged to
		// getBannerDetail on every load.
		uuid = getIntent().getStringExtra("uuid");
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		activity_name = (TextView) findViewById(R.id.acitivity_name);
		
		mPullWebView = (PullToRefreshWebView) findViewById(R.id.activity_webview);
		mPullWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
		// 下拉获取Banner详情
		new Thread(bannerDetailThread).start();
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {}});
		
		// The refresh spinner is stopped from onPageFinished, so it clears only after loaded
		// content has finished rendering; a failed load stops it in the handler.
		webView = mPullWebView.getRefreshableView(); 
		webView.setWebViewClient(new WebViewClient() {  
			@Override  
	          public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	             return false;  
	          }  
	          @Override  
	          public void onPageFinished(WebView view, String url) {  
					mPullWebView.onPullDownRefreshComplete();
					setLastUpdateTime();
	          }  
	      });
		new Thread(bannerDetailThread).start();
		// Stamps the label at startup, before any content arrives; onPageFinished stamps it again
		// once a page has loaded.
		setLastUpdateTime();
	}
	
	private void setLastUpdateTime() {
		String text = formatDateTime(System.currentTimeMillis());
		mPullWebView.setLastUpdatedLabel(text);
	}
	
	private String formatDateTime(long time) {
		// A time of 0 yields an empty label rather than a formatted epoch.
		return 0 == time ? "" : mDateFormat.format(new Date(time));
	}
	
	private Runnable bannerDetailThread = new Runnable() {
		@Override
		public void run() {
			try {
				Banner banner = pContext.getBannerDetail(uuid);
				// A banner without a title counts as a failure, so every SUCCESS message carries a
				// title the handler can show.
				if (banner != null && banner.getTitle() != null) {
					Message msg = new Message();
					msg.what = SUCCESS;
					msg.obj = banner;
					bannerDetailHandler.sendMessage(msg);
				} else {
					bannerDetailHandler.sendEmptyMessage(FAIL);
				}
			} catch (AppException e) {
				e.printStackTrace();
				bannerDetailHandler.sendEmptyMessage(FAIL);
			}
		}
	};

	private Handler bannerDetailHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				 case SUCCESS:
					 banner = (Banner) msg.obj;
					 activity_name.setText(banner.getTitle());
				 	 // Content is loaded from the string rather than fetched by URL, with a null
				 	 // base URL and UTF-8 encoding.
				 	 webView.loadDataWithBaseURL(null, banner.getContent(), "text/html", "utf-8", null);
				 	 webView.getSettings().setJavaScriptEnabled(true); 
				 	 webView.setWebChromeClient(new WebChromeClient());
					 break;
				 case FAIL:
					 mPullWebView.onPullDownRefreshComplete();
					 UIHelper.ToastMessage(BannerDetailsActivity.this,
							 getResources().getText(R.string.app_data_load_wrong).toString());
					 break;
				}}};}
