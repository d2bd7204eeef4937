/*
 * Lets a signed-in user change their password. A click on the modify button checks that both
 * fields are non-empty, shows a loading dialog and starts a background thread that submits the old
 * and new passwords with the current user's uuid. The thread reports back only through handler,
 * which runs on the main thread. Handler dismisses the shared dialog and then either toasts
 * success and closes the screen or toasts failure. The params map and dlg are filled and shown on
 * the main thread before the thread starts.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import cn.norlerel.app.bean.Operation;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;

import java.util.HashMap;
import java.util.Map;

public class PwdModifyActivity extends BaseActivity {
	/**
	 * Message codes sent from modifyRunnable to handler; a thrown exception, a null result or a
	 * false status all map to CHANGE_FAILURE.
	 */
	public static final int CHANGE_SUCCESS = 1;
	public static final int CHANGE_FAILURE = 0;

	private AppContext appContext;
	private Button btnModify;
	private EditText etNewPassword;
	private EditText etOldPassword;
	private InputMethodManager imm;
	private CheckBox togglePassword;
	/**
	 * Request body reused across attempts; each click overwrites the same three keys before a new
	 * thread reads it.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	/**
	 * Created once in initView and reused as the loading dialog for every attempt; handler
	 * dismisses it whatever the outcome.
	 */
	private AlertDialog dlg = null;
	private TextView activityName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_modify);
		appContext = (AppContext) getApplicationContext();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initView();
	}

	private void initView() {
		btnModify = (Button) this.findViewById(R.id.btn_modify_pwd);
		this.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		etNewPassword = (EditText) this.findViewById(R.id.modify_new_pwd);
		etOldPassword = (EditText) this.findViewById(R.id.modify_old_pwd);
		activityName = (TextView) this.findViewById(R.id.acitivity_name);
		activityName.setText(R.string.mine_password_modify);
		togglePassword = (CheckBox) this.findViewById(R.id.password_checkbox);
		dlg = new AlertDialog.Builder(PwdModifyActivity.this).create();
		btnModify.setOnClickListener(listener);
		togglePassword.setOnCheckedChangeListener(changeListener);
		// Requests the soft keyboard for the old-password field and then forces it shown, so the
		// user can type straight away.
		imm.showSoftInput(etOldPassword, InputMethodManager.RESULT_SHOWN);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Only the new-password field is toggled; the old password stays masked whatever the checkbox
	 * state.
	 */
	private OnCheckedChangeListener changeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// isChecked 为true时，选中是可见的
			if (isChecked) {
				etNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				etNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			// Swapping the transformation method can move the cursor to the start, so it is put
			// back at the end of the text.
			CharSequence charSequence = etNewPassword.getText();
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
			case R.id.btn_modify_pwd:
				// Both values are trimmed, so input made only of spaces counts as empty, and
				// leading or trailing spaces are never sent.
				String newPassword = etNewPassword.getText().toString().trim();
				String oldPassword = etOldPassword.getText().toString().trim();
				if (StringUtils.isEmpty(oldPassword)) {
					errorPrompt(etOldPassword, (R.string.modify_oldpwd_prompt));
					return;
				}
				if (StringUtils.isEmpty(newPassword)) {
					errorPrompt(etNewPassword, (R.string.modify_newpwd_prompt));
					return;
				}
				// The dialog is shown here on the main thread, so it is already up when handler
				// later dismisses it.
				dlg.show();
				UIHelper.showLoadingDialog(dlg, PwdModifyActivity.this,
						R.string.login_dialog_loading);
				params.put("oldpwd", oldPassword);
				params.put("newpwd", newPassword);
				// Reads the uuid from the static user on AppContext, so a user must be logged in
				// when this screen is used.
				params.put("uuid", AppContext.user.uuid);
				// The network call runs off the main thread; its result comes back only via
				// handler.
				new Thread(modifyRunnable).start();
				break;
			default:
				break;
			}
		}
	};

	private Runnable modifyRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Operation ret = (((AppContext) getApplicationContext()).changePassword(params));
				// A null result and a false status are both treated as failure, so the user sees
				// the same toast for either.
				if (ret == null || !ret.status) {
					handler.sendEmptyMessage(CHANGE_FAILURE);
				} else {
					handler.sendEmptyMessage(CHANGE_SUCCESS);
				}
			} catch (AppException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(CHANGE_FAILURE);
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismisses the loading dialog first for every message, including unknown codes.
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case CHANGE_SUCCESS: {
				UIHelper.ToastMessage(PwdModifyActivity.this,PwdModifyActivity.this.getResources().getText(R.string.modify_pwd_success).toString());
				// The screen closes only on success; after a failure the fields stay filled so the
				// user can retry.
				finish();
			}
				break;
			case CHANGE_FAILURE:
				UIHelper.ToastMessage(PwdModifyActivity.this,PwdModifyActivity.this.getResources().getText(R.string.modify_pwd_failure).toString());
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void btnReturn(View view) {
		// Hides the keyboard using the old-password field's window token before finishing, so it
		// does not stay open over the previous screen.
		imm.hideSoftInputFromWindow(etOldPassword.getWindowToken(), 0); // 强制隐藏键盘
		this.finish();
	}

}
