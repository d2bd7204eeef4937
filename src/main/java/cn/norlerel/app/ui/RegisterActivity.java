/*
 * Registers a new account with a phone number, password and SMS verification code. The verify-code
 * button starts codeRunnable, which asks the server to send a code and reports through
 * codeHandler. On success the button is locked for a 60-second countdown, and the send time is
 * saved in default shared preferences so a reopened screen resumes the remaining time. The
 * register button validates the three fields, shows the loading dialog and starts
 * registerRunnable, whose result reaches handler on the main thread; handler toasts the server's
 * message and closes the screen on success.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity {
	/**
	 * The REGISTER_* codes go to handler and the GET_CODE_* codes go to codeHandler. Some values are
	 * shared, so a code only has meaning with its own handler.
	 */
	public static final int REGISTER_SUCCESS = 1;
	public static final int REGISTER_FAILURE = 0;
	public static final int GET_CODE_SUCCESS = 1;
	public static final int GET_CODE_FAILURE = 0;
	/**
	 * Used when the send call returned null or threw, unlike GET_CODE_FAILURE, where the server
	 * answered with a reason carried in msg.obj.
	 */
	public static final int SEND_CODE_FAILURE = 2;

	/**
	 * Length of the resend lockout in milliseconds, one minute.
	 */
	private static final int COUNT_DOWN_TIME = 60 * 1000;
	private AppContext appContext;
	private Button btnReg;
	private Button btnVerifyCode;
	private EditText etLoginId;
	private EditText etPassword;
	private EditText etVerifyCode;
	private InputMethodManager imm;
	private CheckBox togglePassword;
	private Map<String, Object> params = new HashMap<String, Object>();
	private AlertDialog dlg = null;
	private TextView activityName;
	private SharedPreferences mPreferences;
	/**
	 * Send time read from preferences, or 60000 when none was saved.
	 */
	private long startTime;
	/**
	 * Kept so onDestroy can cancel it; each startCount call replaces it with a new timer.
	 */
	private CountDownTimer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		appContext = (AppContext) getApplication();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initView();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// 60 * 1000 is the default used when no send time is stored, and any real
		// System.currentTimeMillis value is far larger, so the branch below runs only after a code
		// was sent.
		startTime = mPreferences.getLong("verify_start_time", 60 * 1000);
		if (startTime != 60 * 1000) {
			// Negative while the lockout is still running. A code sent at T with the screen
			// reopened at T + 20000 gives T + 20000 - (T + 60000) = -40000, so the countdown
			// resumes with 40000 ms. Zero or positive means the minute has passed, and the button
			// stays enabled.
			long time = System.currentTimeMillis() - (startTime + COUNT_DOWN_TIME);
			if (time < 0) {
				startCount(Math.abs(time));
				mPreferences.edit().remove("verify_start_time");
				// The button stays disabled until the resumed timer's onFinish re-enables it.
				btnVerifyCode.setEnabled(false);
			}
		}
	}

	private void initView() {
		this.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		btnReg = (Button) this.findViewById(R.id.btn_reg);
		btnVerifyCode = (Button) this.findViewById(R.id.btn_verifycode);
		etLoginId = (EditText) this.findViewById(R.id.login_id);
		etPassword = (EditText) this.findViewById(R.id.login_password);
		etVerifyCode = (EditText) this.findViewById(R.id.reg_verifycode);
		activityName = (TextView) this.findViewById(R.id.acitivity_name);
		activityName.setText(R.string.activity_register);
		togglePassword = (CheckBox) this.findViewById(R.id.password_checkbox);
		dlg = new AlertDialog.Builder(RegisterActivity.this).create();
		btnReg.setOnClickListener(listener);
		btnVerifyCode.setOnClickListener(listener);
		togglePassword.setOnCheckedChangeListener(changeListener);
		// Requests the soft keyboard for the phone field and then forces it shown.
		imm.showSoftInput(etLoginId, InputMethodManager.RESULT_SHOWN);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Only the password field toggles between plain and masked text.
	 */
	private OnCheckedChangeListener changeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// isChecked 为true时，选中是可见的
			if (isChecked) {
				etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			// Swapping the transformation method can move the cursor to the start, so it is put
			// back at the end.
			CharSequence charSequence = etPassword.getText();
			if (charSequence instanceof Spannable) {
				Spannable spanText = (Spannable) charSequence;
				Selection.setSelection(spanText, charSequence.length());
			}
		}
	};

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_verifycode:
				// Both buttons check connectivity on the main thread, so no worker thread is
				// started while offline.
				if (!appContext.isNetworkConnected()) {
					UIHelper.ToastMessage(RegisterActivity.this, R.string.network_not_connected);
					return;
				}
				// Sending a code shows no loading dialog; only the button state and a toast report
				// the outcome.
				new Thread(codeRunnable).start();
				break;
			case R.id.btn_reg:
				if (!appContext.isNetworkConnected()) {
					UIHelper.ToastMessage(RegisterActivity.this, R.string.network_not_connected);
					return;
				}
				String loginid = etLoginId.getText().toString().trim();
				String password = etPassword.getText().toString().trim();
				String verifyCode = etVerifyCode.getText().toString().trim();

				// The phone number must be non-empty and pass StringUtils.isPhoneNum. Checks run
				// in field order and stop at the first failure, so only one field is flagged at a
				// time.
				if (StringUtils.isEmpty(loginid) || !StringUtils.isPhoneNum(loginid)) {
					errorPrompt(etLoginId, (R.string.login_account_prompt));
					return;
				}
				if (StringUtils.isEmpty(password)) {
					errorPrompt(etPassword, R.string.login_password_prompt);
					return;
				}
				if (StringUtils.isEmpty(verifyCode)) {
					errorPrompt(etVerifyCode, R.string.register_verifycode_prompt);
					return;
				}
				dlg.show();
				UIHelper.showLoadingDialog(dlg, RegisterActivity.this, R.string.activity_registing);
				// Each attempt overwrites the same three keys in the shared params map before
				// registerRunnable reads it.
				params.put("phone", loginid);
				params.put("pwd", password);
				params.put("vrfcode", verifyCode);
				new Thread(registerRunnable).start();
				break;
			default:
				break;
			}
		}
	};

	private Runnable codeRunnable = new Runnable() {
		public void run() {
			try {
				// The phone field is read here on the worker thread at send time, not when the
				// button was clicked.
				Operation message = ApiClient.sendVerifyCode(appContext, etLoginId.getText().toString().trim());
				Message msg = new Message();
				// A null reply becomes SEND_CODE_FAILURE, while a false status becomes
				// GET_CODE_FAILURE with the server's message attached for the toast.
				if (message != null) {
					if (message.status) {
						msg.what = GET_CODE_SUCCESS;
					} else {
						msg.what = GET_CODE_FAILURE;
						msg.obj = message.message;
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

	private Handler codeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_CODE_SUCCESS:
				// Locks the button and starts a full 60-second countdown. The send time is stored
				// with commit so that onCreate can resume the lockout if the screen is reopened.
				btnVerifyCode.setEnabled(false);
				startCount(COUNT_DOWN_TIME);
				mPreferences.edit().putLong("verify_start_time", System.currentTimeMillis()).commit();
				UIHelper.ToastMessage(RegisterActivity.this, R.string.msg_send_success);
				break;
			case GET_CODE_FAILURE:
				UIHelper.ToastMessage(RegisterActivity.this, (String) msg.obj);
				break;
			case SEND_CODE_FAILURE:
				UIHelper.ToastMessage(RegisterActivity.this, R.string.msg_send_verifycode_fail);
				break;
			default:
				break;
			}
		}
	};

	private void startCount(long millisInFuture) {
		// Ticks every 1000 ms and shows whole seconds left on the button: 45300 ms shows 45.
		// onFinish restores the label and enables the button.
		timer = new CountDownTimer(millisInFuture, 1000) {
			public void onTick(long millisUntilFinished) {
				btnVerifyCode.setText(millisUntilFinished / 1000 + "秒");
			}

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
			// Stops the timer so its callbacks no longer touch this activity's button after it is
			// destroyed.
			timer.cancel();
		}
		super.onDestroy();
	}

	private Runnable registerRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				User user = ((AppContext) getApplicationContext()).register(params);
				Message msg = new Message();
				// The server's message is passed for both outcomes and used as the toast text.
				msg.obj = user.message;
				if (user.status)
					msg.what = REGISTER_SUCCESS;
				else
					msg.what = REGISTER_FAILURE;
				handler.sendMessage(msg);
			} catch (AppException e) {
				e.printStackTrace();
				// An exception becomes a failure carrying a local fallback text, so handler still
				// gets a String in msg.obj.
				handler.sendMessage(handler.obtainMessage(REGISTER_FAILURE, getString(R.string.app_submit_failure)));
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case REGISTER_SUCCESS:
				UIHelper.ToastMessage(RegisterActivity.this, (String) msg.obj);
				// The screen closes only on success; after a failure the fields stay filled for
				// another try.
				finish();
				break;
			case REGISTER_FAILURE:
				UIHelper.ToastMessage(RegisterActivity.this, (String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void btnReturn(View view) {
		// Hides the keyboard using the phone field's window token before finishing, so it does not
		// stay open over the previous screen.
		imm.hideSoftInputFromWindow(etLoginId.getWindowToken(), 0); // 强制隐藏键盘
		this.finish();
	}
}
