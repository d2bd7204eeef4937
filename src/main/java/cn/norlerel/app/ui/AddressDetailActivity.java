/*
 * Shows a saved address, received as the "userAddress" extra, in read-only text views, and opens
 * AddressModifyActivity to edit it. When that screen returns RESULT_OK, the returned address
 * replaces the shown one and its isUpdate flag is stored. Leaving by the back view or the back key
 * then returns RESULT_OK only if isUpdate is true.
 */
package cn.norlerel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.bean.UserAddress;

/**
 * 显示用户的地址详情
 */
public class AddressDetailActivity extends BaseActivity {

    private UserAddress userAddress;//上个界面传递而来的
    private final static int REQUEST_UPDATE = 1;
    private Button btnModify;
    private TextView etDetailAddress;
    private TextView etLinkman, etLinkmobile, etLinkphone, etDefault;
    /**
     * Set from the modify screen's result; it decides whether leaving reports RESULT_OK.
     */
    private boolean isUpdate = false;//标示地址是否修改过

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showaddress);
        // The starting Intent must carry this extra, because initView reads it without a null
        // check.
        userAddress = (UserAddress)getIntent().getSerializableExtra("userAddress");
        initView();
    }

    /**
     * 初始化值
     */
    private void initView() {
        this.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.acitivity_name)).setText(R.string.activity_address_detail);
        this.etDetailAddress = (TextView) findViewById(R.id.et_detailsaddress);
        this.etLinkman = (TextView) findViewById(R.id.et_linkman);
        this.etLinkphone = (TextView) findViewById(R.id.et_linkphone);
        this.etLinkmobile = (TextView) findViewById(R.id.et_linkmobile);
        this.etDefault = (TextView) findViewById(R.id.et_isdefault);
        btnModify = (Button) findViewById(R.id.btn_addModify);
        btnModify.setVisibility(View.VISIBLE);
        //给各个控件设置默认值
        this.etDetailAddress.setText(userAddress.getAddress());
        this.etLinkman.setText(userAddress.getLinkman());
        this.etLinkphone.setText(userAddress.getPhone());
        this.etLinkmobile.setText(userAddress.getMobile());
        // The default flag is shown as 是 (yes) or 否 (no).
        if (userAddress.isDefault()) {
            this.etDefault.setText("是");
        }else{
            this.etDefault.setText("否");
        }
        btnModify.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_addModify:
                    Intent intent = new Intent(AddressDetailActivity.this,
                            AddressModifyActivity.class);
                    // The current address, including any earlier edit, is passed on so the modify
                    // screen starts from it.
                    intent.putExtra("userAddress", userAddress);
                    startActivityForResult(intent, REQUEST_UPDATE);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked. On RESULT_OK, the data Intent must carry a UserAddress under
        // "userAddress".
        switch (resultCode) {
            case RESULT_OK://传递的是userAddress
                userAddress = (UserAddress)data.getSerializableExtra("userAddress");
                // A missing isUpdate extra counts as false, which replaces any earlier true value.
                isUpdate = data.getBooleanExtra("isUpdate", false);
                this.etDetailAddress.setText(userAddress.getAddress());
                this.etLinkman.setText(userAddress.getLinkman());
                this.etLinkphone.setText(userAddress.getPhone());
                this.etLinkmobile.setText(userAddress.getMobile());
                if (userAddress.isDefault()) {
                    this.etDefault.setText("是");
                }else{
                    this.etDefault.setText("否");
                }
                break;
        }
    }


    /**
     *返回处理键
     */
    @Override
    public void btnReturn(View v) {
        // Reports RESULT_OK only after an edit; otherwise the default result is left in place.
        if (isUpdate) {
            setResult(RESULT_OK, null);
        }
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isUpdate) {
                setResult(RESULT_OK, null);
            }
            finish();
        }
        // super.onKeyDown still runs after finish for the back key.
        return super.onKeyDown(keyCode, event);
    }
}
