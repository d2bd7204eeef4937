/*
 * Signs a user in with an account name and password: the password is hashed with MD5 on the UI
 * thread, then loginVerify runs on a background thread and its outcome is posted to a main-thread
 * Handler in msg.arg1. The handler dismisses the loading dialog and either closes the screen on
 * success or toasts the server's message or a generic error. The register and forget-password
 * buttons hand off to other screens through UIHelper, and the stored username is prefilled on
 * start.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.bean.User;
import cn.norlerel.app.common.MD5;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;

import java.io.IOException;

public class LoginActivity extends BaseActivity {
    public static final int LOGIN_SUCCESS = 1;
    public static final int LOGIN_FAILURE = 0;
    /**
     * Set by the click handler and read by loginRunnable; once a login starts, password holds the
     * value returned by MD5.get32MD5, not the typed text.
     */
    private String username, password;
    private EditText etUsername, etPassword;
    private AppContext appContext;
    private InputMethodManager imm;
    private Button btnLogin, btnRegister, btnForgetpassword;
    private AlertDialog dlg = null;

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_login:
                    username = etUsername.getText().toString().trim();
                    password = etPassword.getText().toString().trim();
                    // The account is checked before the password, and only the first empty field
                    // is flagged.
                    if (StringUtils.isEmpty(username)) {
                        errorPrompt(etUsername, R.string.login_account_prompt);
                    } else if (StringUtils.isEmpty(password)) {
                        errorPrompt(etPassword, R.string.login_password_prompt);
                    } else {
                        dlg.show();
                        UIHelper.showLoadingDialog(dlg, LoginActivity.this, R.string.login_dialog_loading);
                        // Hashing happens before the thread starts, so loginRunnable only ever
                        // sends the hashed value.
                        password = MD5.get32MD5(password);
                        new Thread(loginRunnable).start();
                    }
                    break;
                case R.id.btn_register:
                    UIHelper.showRegistActivity(LoginActivity.this);
                    break;
                case R.id.btn_forgetpassword:
                    UIHelper.showForgetPassword(LoginActivity.this);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        appContext = (AppContext) getApplicationContext();
        initView();
    }

    private void initView() {
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnRegister = (Button) findViewById(R.id.btn_register);
        etUsername = (EditText) findViewById(R.id.login_username);
        etPassword = (EditText) findViewById(R.id.login_password);
        btnForgetpassword = (Button) findViewById(R.id.btn_forgetpassword);
        // This local shadows the username field and is used only to prefill the input from the
        // stored property.
        String username = appContext.getProperty("user_username");
        if (!StringUtils.isEmpty(username)) {
            etUsername.setText(username);
        }
        dlg = new AlertDialog.Builder(this).create();
        btnLogin.setOnClickListener(listener);
        btnForgetpassword.setOnClickListener(listener);
        btnRegister.setOnClickListener(listener);
        // Asks for the soft keyboard on the username field as soon as the views are set up.
        imm.showSoftInput(etUsername, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                User user = ((AppContext) getApplicationContext())
                        .loginVerify(username, password, true);
                Message msg = new Message();
                // A null user, or one with an empty uuid, counts as failure; the User, which may
                // be null, travels in msg.obj so the handler can show its message.
                if (user == null || StringUtils.isEmpty(user.uuid)) {
                    msg.obj = user;
                    msg.arg1 = LOGIN_FAILURE;
                } else {
                    msg.arg1 = LOGIN_SUCCESS;
                }
                handler.sendMessage(msg);
            } catch (AppException e) {
                e.printStackTrace();
                // obtainMessage(what, arg1, arg2) puts the result in arg1 and leaves obj null, so
                // the handler falls back to the generic load-error text.
                handler.sendMessage(handler.obtainMessage(0, LOGIN_FAILURE, 0));
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(0, LOGIN_FAILURE, 0));
            }
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dlg.dismiss();
            super.handleMessage(msg);
            // Switches on arg1, not what, matching how loginRunnable encodes the outcome.
            switch (msg.arg1) {
                case LOGIN_SUCCESS:
                    UIHelper.ToastMessage(LoginActivity.this,
                            getResources().getText(R.string.login_success).toString());
                    finish();// 关闭LoginActivity
                    break;
                case LOGIN_FAILURE:
                    if (msg.obj != null) {
                        UIHelper.ToastMessage(LoginActivity.this, ((User) msg.obj).message);
                    } else {
                        UIHelper.ToastMessage(LoginActivity.this, R.string.app_data_load_wrong);
                    }
                    break;
            }
        }
    };

    @Override
    public void btnReturn(View v) {
        // Hides the keyboard opened in initView before the activity finishes.
        imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
        finish();
    }

}
