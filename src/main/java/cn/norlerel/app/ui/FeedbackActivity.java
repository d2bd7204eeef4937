/*
 * Lets the user type feedback and sends it with ApiClient.submitFeedback on a background thread.
 * Each submission is tagged with the app's platform string and with the signed-in user's uuid when
 * there is one. btnSubmitFeedback checks the network and non-empty text on the UI thread, stores
 * the text in content and shows a loading dialog. Runnable r sends the text and posts
 * SUBMIT_SUCCESS or SUBMIT_FAILURE to handler, which dismisses that dialog and shows a toast with
 * the outcome. The soft keyboard is raised during setup and hidden on return.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Operation;
import cn.norlerel.app.bean.User;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;

/**
 * 反馈
 */
public class FeedbackActivity extends BaseActivity {
	/**软键盘控制*/
	private InputMethodManager imm;
	/**应用上下文*/
	public AppContext appContext;
	/**信息反馈组件*/
	private EditText feedback;
	/**消息提示框*/
	private AlertDialog dlg = null;
	/**提交反馈的内容*/
	private String content;
	private final int SUBMIT_SUCCESS = 1; //提交成功
	private final int SUBMIT_FAILURE = 0; //提交失败
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		appContext = (AppContext) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initView();
	}

	/**
	 * 初始化组件方法
	 */
	private void initView() {
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.acitivity_name)).setText(R.string.left_fragment_feedback);
		feedback = (EditText) findViewById(R.id.feedback);
		// Both calls ask for the soft keyboard for the feedback field as soon as the screen is set
		// up.
		imm.showSoftInput(feedback, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * 提交反馈的信息
	 * @param view 当前的View节点
	 */
	public void btnSubmitFeedback(View view) {
		if (!appContext.isNetworkConnected()) {
			UIHelper.ToastMessage(this, R.string.network_not_connected);
		} else {
			content = feedback.getText().toString().trim();
			if (StringUtils.isEmpty(content)) {
				UIHelper.ToastMessage(this, R.string.app_feedback_prompt);
				return;
			}
			// A new dialog is made for each submission and kept in dlg, which the handler
			// dismisses. dlg stays null until the first submission passes validation.
			dlg = new AlertDialog.Builder(this).create();
			dlg.show();
			UIHelper.showLoadingDialog(dlg, this, R.string.app_submitting);
			new Thread(r).start();}}

	/**
	 * 点击返回按钮所执行的逻辑
	 * @param v 当前的View节点
	 */
	@Override
	public void btnReturn(View v) {
		// Hides the keyboard, using the feedback field's window token, before the activity
		// finishes.
		imm.hideSoftInputFromWindow(feedback.getWindowToken(), 0);
		finish();
	}

	/**
	 * 发送和获取信息的线程
	 */
	private Runnable r = new Runnable() {
		@Override
		public void run() {
			// With no signed-in user the id is sent as an empty string; otherwise the user's uuid
			// is sent.
			String id = "";
			Operation back = null;
			User u = AppContext.user;
			try {
				if (u != null) {id = u.uuid;}
				// The platform label comes from the app_android string resource.
				back = ApiClient.submitFeedback(getResources().getText(
						R.string.app_android).toString(), content, id);
			} catch (AppException e) {
				e.printStackTrace();
			}
			// back is null when the call throws, and that is reported as failure, the same as a
			// reply whose status is false.
			if (back != null && back.status) {
				handler.sendEmptyMessage(SUBMIT_SUCCESS);//提交成功！
			} else {
				handler.sendEmptyMessage(SUBMIT_FAILURE);
			}
		}};

	/**
	 * 消息处理方法
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
				 case SUBMIT_FAILURE:
					 UIHelper.ToastMessage(FeedbackActivity.this, getResources().getText(
							 R.string.app_feedback_fail).toString());
					 break;
				 case SUBMIT_SUCCESS:
					 // The text is cleared only on success, so a failed submission keeps what the
					 // user typed for another try.
					 feedback.setText("");
					 UIHelper.ToastMessage(FeedbackActivity.this, getResources().getText(
							 R.string.app_feedback_success).toString());
					 break;
				}}};}
