/*
 * Collects a contact name, mobile number, optional phone and detail address for a new delivery
 * address, and lets the user fill the address from a map screen. On submit, the fields are checked
 * on the UI thread and stored in member fields, then submitRunnable runs on a new thread. That
 * runnable reads the stored fields, calls ApiClient.submitAddress and posts SUBMIT_SUCCESS or
 * SUBMIT_FAILURE to handler. The handler dismisses the loading dialog, shows a toast, and on
 * success returns RESULT_OK and finishes.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Operation;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;

/**
 * 添加收货地址界面
 */
public class AddressAddActivity extends BaseActivity {

    private Button btnSubimit;
    private CheckBox cbSetDefault;
    private EditText etDetailAddress;
    private EditText etLinkman, etLinkmobile, etLinkphone;
    private InputMethodManager imm;
    private String linkman, linkmobile, address, linkphone;
    private boolean isDefault;
    /**
     * Coordinates sent with the submission. They stay 0 unless the map screen returns RESULT_OK
     * with latitude and longitude extras.
     */
    private double currentLatitude, currentLongitude;
    /**
     * Request code used when opening AddressMapSelectActivity.
     */
    public static final int REQUEST_MAP_SELECT = 2;

    /**
     * Message codes posted from submitRunnable to handler.
     */
    public static final int SUBMIT_FAILURE = 0x0000;
    public static final int SUBMIT_SUCCESS = 0x0001;
    public AppContext appContext;
    /**
     * A single dialog is created in initView and reused as the loading dialog for every
     * submission; handler dismisses it.
     */
    private AlertDialog dlg = null;
    private ImageView btnCurrentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addaddress);
        appContext = (AppContext) getApplicationContext();
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initView();
    }

    private void initView() {
        this.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.acitivity_name)).setText(R.string.activity_address_add);
        this.etDetailAddress = (EditText) findViewById(R.id.et_detailsaddress);
        this.etLinkman = (EditText) findViewById(R.id.et_linkman);
        this.etLinkphone = (EditText) findViewById(R.id.et_linkphone);
        this.etLinkmobile = (EditText) findViewById(R.id.et_linkmobile);
        this.cbSetDefault = (CheckBox) findViewById(R.id.cb_setdefault);
        btnSubimit = (Button) findViewById(R.id.submit_button);
        btnSubimit.setOnClickListener(clickListener);
        dlg = new AlertDialog.Builder(AddressAddActivity.this).create();
        btnCurrentLocation = (ImageView) findViewById(R.id.iv_current_location);
        btnCurrentLocation.setOnClickListener(clickListener);
        // Requests the soft keyboard for etLinkman as the screen opens. btnReturn hides it again
        // before finishing.
        imm.showSoftInput(etLinkman, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.submit_button://提交地址
                    // Without a network connection, only a toast is shown and no field is read.
                    if (!appContext.isNetworkConnected()) {
                        UIHelper.ToastMessage(AddressAddActivity.this,
                                R.string.network_not_connected);
                    } else {
                        // Fields are checked in the order linkman, mobile, address. The first
                        // empty one gets errorPrompt, and break leaves the switch, so no dialog or
                        // thread starts.
                        linkman = etLinkman.getText().toString().trim();
                        if (StringUtils.isEmpty(linkman)) {
                            errorPrompt(etLinkman,
                                    R.string.address_linkman_prompt);
                            break;
                        }
                        linkmobile = etLinkmobile.getText().toString().trim();
                        if (StringUtils.isEmpty(linkmobile)) {
                            errorPrompt(etLinkmobile,
                                    R.string.address_linkmobile_prompt);
                            break;
                        }
                        address = etDetailAddress.getText().toString().trim();
                        if (StringUtils.isEmpty(address)) {
                            errorPrompt(etDetailAddress,
                                    R.string.address_add_prompt_null);
                            break;
                        }
                        // The phone number and the default flag are not checked. They are read
                        // just before the thread starts, because submitRunnable uses the fields,
                        // not the views.
                        dlg.show();
                        isDefault = cbSetDefault.isChecked();
                        linkphone = etLinkphone.getText().toString().trim();
                        UIHelper.showLoadingDialog(dlg,
                                AddressAddActivity.this, R.string.app_submitting);
                        // The network call runs off the UI thread. Each tap that passes the checks
                        // starts another thread.
                        new Thread(submitRunnable).start();
                    }
                    break;

                case R.id.iv_current_location://切换到选择地址界面
                        // The map screen's result is handled in onActivityResult, which fills
                        // etDetailAddress.
                        Intent intent = new Intent(AddressAddActivity.this, AddressMapSelectActivity.class);
                        startActivityForResult(intent, REQUEST_MAP_SELECT);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is switched on, so any RESULT_OK result is read as a map selection.
        switch (resultCode) {
            case RESULT_OK:
                // Missing coordinate extras default to 0. The returned address is written into the
                // edit text and is read again from there at submit.
                currentLatitude = data.getDoubleExtra("latitude", 0);
                currentLongitude = data.getDoubleExtra("longitude", 0);
                address = data.getStringExtra("address");
                etDetailAddress.setText(address);
                break;
        }

    }

    private Runnable submitRunnable = new Runnable() {
        @Override
        public void run() {

            // operation stays null if submitAddress throws, which leads to SUBMIT_FAILURE. A
            // result whose status is false also counts as a failure.
            Operation operation = null;
            try {
                operation = ApiClient.submitAddress(AppContext.user.uuid, address, isDefault, linkman, linkphone, linkmobile, currentLatitude, currentLongitude);
            } catch (AppException e) {
                e.printStackTrace();
            }
            if (operation != null && operation.status) {
                handler.sendEmptyMessage(SUBMIT_SUCCESS);
            } else {
                handler.sendEmptyMessage(SUBMIT_FAILURE);
            }
        }
    };

    /**
     * Created in a field initializer while the activity is constructed, so it is bound to the main
     * thread's looper and may update views. Messages from the worker thread arrive here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The loading dialog is dismissed for every message, whether success or failure.
            dlg.dismiss();
            super.handleMessage(msg);
            switch (msg.what) {
                case SUBMIT_SUCCESS:
                    UIHelper.ToastMessage(
                            AddressAddActivity.this,
                            getResources().getText(R.string.app_submit_success)
                                    .toString());
                    // Returns RESULT_OK with no data Intent before closing the screen.
                    setResult(RESULT_OK, null);
                    finish();
                    break;

                case SUBMIT_FAILURE:
                    UIHelper.ToastMessage(
                            AddressAddActivity.this,
                            getResources().getText(R.string.app_submit_failure)
                                    .toString());
                    break;
            }
        }
    };

    /**
     * 返回处理键
     */
    @Override
    public void btnReturn(View v) {
        // Hides the keyboard opened in initView, using etLinkman's window token, before closing.
        imm.hideSoftInputFromWindow(etLinkman.getWindowToken(), 0);
        finish();
    }
}
