/*
 * Resets a forgotten password by phone number: the user first requests a verification code, then
 * submits phone, new password and code. Each network call runs on a new background thread and
 * reports back through its own Handler on the main thread, which dismisses the loading dialog and
 * toasts the outcome. A successful code request locks the code button for sixty seconds and stores
 * the send time in default shared preferences, so onCreate can resume the remaining countdown when
 * the screen is reopened. A successful reset opens the main fragment activity and closes this one.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import cn.norlerel.app.ui.fragment.FragmentMainActivity;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordActivity extends BaseActivity {

	/**
	 * RESET_* reuse the numbers of GET_CODE_*; they cannot be confused because reset results go
	 * only to handler and code results only to codeHandler.
	 */
	public static final int RESET_SUCCESS = 1;
	public static final int RESET_FAILURE = 0;
	//发送验证码成功
	public static final int GET_CODE_SUCCESS = 1;
	//发送验证码失败
	public static final int GET_CODE_FAILURE = 0;
	//未获取到发送结果
	public static final int SEND_CODE_FAILURE = 2;
	private Button btnReg, btnVerifyCode;
	private CheckBox togglePassword;
	private EditText etLoginId, etPassword, etVerifyCode;
	/**
	 * Filled on the UI thread with the phone, pwd and vrfcode keys just before resetRunnable
	 * starts, and cleared by that worker after the reset call returns.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private AppContext appContext;
	private AlertDialog dlg = null;
	private TextView activityName;
	/**
	 * Epoch milliseconds of the last successful code send as read from preferences, or
	 * COUNT_DOWN_TIME when nothing is stored.
	 */
	private long startTime;
	/**
	 * Length of the code-button lock, in milliseconds.
	 */
	private static final int COUNT_DOWN_TIME = 60 * 1000;
	private SharedPreferences mPreferences;
	private CountDownTimer timer;

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_verifycode:
					// The phone field is not checked for emptiness before a code is requested;
					// codeRunnable sends whatever trimmed text it holds.
					if (!appContext.isNetworkConnected()) {
						UIHelper.ToastMessage(ForgetPasswordActivity.this, R.string.network_not_connected);
					} else {
						new Thread(codeRunnable).start();
					}

					break;
				case R.id.btn_reg:
					if (!appContext.isNetworkConnected()) {
						UIHelper.ToastMessage(ForgetPasswordActivity.this, R.string.network_not_connected);
					} else {
						String loginId = etLoginId.getText().toString().trim();
						String pwd = etPassword.getText().toString().trim();
						String verifyCode = etVerifyCode.getText().toString().trim();
						// Fields are checked in the order phone, password, code, and only the
						// first empty one is flagged.
						if (StringUtils.isEmpty(loginId)) {
							errorPrompt(etLoginId, R.string.login_phone_prompt);
						} else if (StringUtils.isEmpty(pwd)) {
							errorPrompt(etPassword, R.string.login_newpassword_prompt);
						}  else if (StringUtils.isEmpty(verifyCode)) {
							errorPrompt(etVerifyCode, R.string.register_verifycode_prompt);
						} else {
							// The loading dialog stays up until handler dismisses it when the
							// reset reply arrives.
							dlg.show();
							UIHelper.showLoadingDialog(dlg, ForgetPasswordActivity.this, R.string.activity_registing);
							params.put("phone", loginId);
							params.put("pwd", pwd);
							params.put("vrfcode", verifyCode);
							new Thread(resetRunnable).start();
						}
					}
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword);
		appContext = (AppContext) getApplication();
		initView();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// COUNT_DOWN_TIME doubles as the default, so getting it back means no send time was
		// stored.
		startTime = mPreferences.getLong("verify_start_time", COUNT_DOWN_TIME);
		if (startTime != COUNT_DOWN_TIME) {
			// Time left is negative while the lock is still running: sent at t, now t+20000, gives
			// 20000 - 60000 = -40000, so a 40000 ms countdown resumes.
			long time = (System.currentTimeMillis() - (startTime + COUNT_DOWN_TIME));
			if (time < 0) {
				// Only an unexpired lock is resumed; once sixty seconds have passed, the button
				// keeps its normal enabled state.
				startCount(Math.abs(time));
				mPreferences.edit().remove("verify_start_time");
				btnVerifyCode.setEnabled(false);
			}
		}
	}

	private void initView() {
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		btnReg = (Button) findViewById(R.id.btn_reg);
		btnVerifyCode = (Button) findViewById(R.id.btn_verifycode);
		etLoginId = (EditText) findViewById(R.id.login_id);
		etPassword = (EditText) findViewById(R.id.login_password);
		etVerifyCode = (EditText) findViewById(R.id.reg_verifycode);
		togglePassword = (CheckBox) findViewById(R.id.password_checkbox);
		activityName = (TextView)findViewById(R.id.acitivity_name);
		activityName.setText(R.string.activity_forget_password);
		dlg = new AlertDialog.Builder(this).create();
		btnReg.setOnClickListener(listener);
		btnVerifyCode.setOnClickListener(listener);
		togglePassword.setOnCheckedChangeListener(changeListener);
	}

	/**
	 * Ticks once a second; onFinish re-enables the button and restores its label. Each call
	 * replaces the timer field, so onDestroy cancels only the most recent timer.
	 */
	private void startCount(long startTime) {
		timer = new CountDownTimer(startTime, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 39999 ms left shows 39.
				btnVerifyCode.setText(millisUntilFinished / 1000 + "\u79d2");
			}

			@Override
			public void onFinish() {
				btnVerifyCode.setEnabled(true);
				btnVerifyCode.setText(R.string.activity_register_get);
			}
		};
		timer.start();
	}

	@Override
	protected void onDestroy() {
		// onCreate restores a running countdown from the stored send time.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	
	private Runnable codeRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Runs off the main thread. A null Operation and an AppException both end as
				// SEND_CODE_FAILURE, while a false status carries the server message in msg.obj.
				Operation operation = ApiClient.sendVerifyCode(appContext, etLoginId.getText().toString().trim());
				Message msg = new Message();
				if (operation != null) {
					if (operation.status) {
						msg.what = GET_CODE_SUCCESS;
					} else {
						msg.obj = operation.message;
						msg.what = GET_CODE_FAILURE;
					}
				} else {
					msg.what = SEND_CODE_FAILURE;
				}
				codeHandler.sendMessage(msg);
			} catch (AppException e) {
				e.printStackTrace();
				codeHandler.sendEmptyMessage(SEND_CODE_FAILURE);
			}
		}
	};

	/**
	 * Created on the main thread, so its messages are handled there and it may update views.
	 */
	private Handler codeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {

				case GET_CODE_FAILURE:
					UIHelper.ToastMessage(ForgetPasswordActivity.this, (String) msg.obj);
					break;

				case SEND_CODE_FAILURE:
					UIHelper.ToastMessage(ForgetPasswordActivity.this, R.string.msg_send_verifycode_fail);
					break;

				case GET_CODE_SUCCESS:
					btnVerifyCode.setEnabled(false);
					// The send time is written with commit so that a reopened screen can restore
					// the lock.
					startCount(COUNT_DOWN_TIME);
					mPreferences.edit().putLong("verify_start_time", System.currentTimeMillis()).commit();
					UIHelper.ToastMessage(ForgetPasswordActivity.this, R.string.msg_send_success);
					break;
			}
		}
	};
	
	private Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// On success, the User's status picks the result code and its message is shown in
				// both cases; an AppException gives RESET_FAILURE with a generic submit-failure
				// string.
				User user = ((AppContext) getApplicationContext()).resetPassword(params);
				params.clear();
				Message msg = new Message();
				msg.obj = user.message;
				msg.what = user.status?RESET_SUCCESS:RESET_FAILURE;
				handler.sendMessage(msg);
			} catch (AppException e) {
				e.printStackTrace();
				handler.sendMessage(handler.obtainMessage(RESET_FAILURE, getString(R.string.app_submit_failure)));
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
				case RESET_SUCCESS:
					UIHelper.ToastMessage(ForgetPasswordActivity.this, (String)msg.obj);
					// After a successful reset, the main screen is opened and this activity
					// finishes.
					Intent intent = new Intent(ForgetPasswordActivity.this, FragmentMainActivity.class);
					startActivity(intent);
					finish();
					break;
				case RESET_FAILURE:
					UIHelper.ToastMessage(ForgetPasswordActivity.this, (String)msg.obj);
				default:
					break;
			}
		}
	};
	
	/**
	 * A checked box shows the password as plain text, and an unchecked box masks it again.
	 */
	private CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			//如果选中，那么把明文显示
			if (isChecked) {
				//显示为普通文本
				etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			}
			//否则，显示为密码方式
			else {
				//显示为密码
				etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		
			CharSequence text = etPassword.getText();
			//把光标设置到末尾
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable)text;
				Selection.setSelection(spanText, text.length());
			}
		}
	};
}
