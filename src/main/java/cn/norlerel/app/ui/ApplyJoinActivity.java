/*
 * Collects a shop-joining application from a form, checks that the shop name, contact person,
 * mobile number and address are filled in, and sends them through ApiClient.applyMarket on a
 * background thread. The click listener validates on the UI thread and copies the field text into
 * instance fields. submitRunnable then reads those fields off the UI thread and reports the
 * outcome to handler as SUBMIT_SUCCESS or SUBMIT_FAILURE. The handler dismisses the shared loading
 * dialog and, on success, swaps the form layout for the success layout. The location button opens
 * a map picker whose result fills the address field and stores the chosen coordinates.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Operation;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;

/**
 * 加盟申请<br/>
 */
public class ApplyJoinActivity extends BaseActivity {
	/**
	 * Request code for the map picker.
	 */
	public static final int REQUEST_MAP_SELECT = 2;
	/**申请加盟成功*/
	public static final int SUBMIT_SUCCESS = 1;
	/**申请加盟失败*/
	public static final int SUBMIT_FAILURE = 0;
	/**当前上下文环境*/
	public AppContext appContext;
	/**当前地点的纬度*/
	private double currentLatitude;
	/**当前地点的经度*/
	private double currentLongitude;
	/**当前地点*/
	private String address;
	/**提交的店铺名称*/
	private String shopname;
	/**提交的联系人*/
	private	String linkman;
	/**提交的联系人手机*/
	private String linkmobile;
	/**提交的联系人座机*/
	private String linkphone;
	/**默认的申请类型 （0、超市。1、餐馆）*/
	private int type = 0;

	private EditText etDetailAddress;
	private EditText etShopName;
	private EditText etLinkman;
	private EditText etLinkphone;
	private EditText etLinkmobile;
	private RadioGroup rgShopType;
	private ImageView btnCurrentLocation;
	private Button btnSubimit;
	private LinearLayout llApplyJoin;
	private LinearLayout llApplySuccess;
	/**
	 * Built once in initView and reused for every submission; the handler dismisses it after each
	 * result, whichever outcome arrives.
	 */
	private AlertDialog dlg = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_applyjoin);
		appContext = (AppContext) getApplicationContext();
		initView();
	}

	/**
	 *初始化组件方法
	 */
	private void initView() {
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.acitivity_name)).setText(R.string.mine_join);
		etDetailAddress = (EditText) findViewById(R.id.et_detailsaddress);
		etShopName = (EditText) findViewById(R.id.et_shopname);
		etLinkman = (EditText) findViewById(R.id.et_linkman);
		etLinkphone = (EditText) findViewById(R.id.et_linkphone);
		etLinkmobile = (EditText) findViewById(R.id.et_linkmobile);
		rgShopType = (RadioGroup) findViewById(R.id.rg_shoptype);
		btnSubimit = (Button) findViewById(R.id.submit_button);
		llApplyJoin = (LinearLayout) findViewById(R.id.ll_applyjoin);
		llApplySuccess = (LinearLayout) findViewById(R.id.ll_apply_success);
		btnSubimit.setOnClickListener(clickListener);
		dlg = new AlertDialog.Builder(this).create();
		btnCurrentLocation = (ImageView) findViewById(R.id.iv_current_location);
		btnCurrentLocation.setOnClickListener(clickListener);
		// Keeps type in step with the radio group: 0 for the market button and 1 for the
		// restaurant button. Any other id leaves the previous value, and if the user never changes
		// the selection, type keeps its default of 0.
		rgShopType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				int radioId = radioGroup.getCheckedRadioButtonId();
				switch (radioId) {
				    case R.id.rb_shop_market:
				    	type = 0;
					    break;
				    case R.id.rb_shop_restaurant:
				    	type = 1;
					    break;
				}}});
	}

	/**
	 * 当前组件的事件监听器
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.iv_current_location://当前定位
					 Intent intent = new Intent(ApplyJoinActivity.this,AddressMapSelectActivity.class);
					 startActivityForResult(intent, REQUEST_MAP_SELECT);
					 break;
				case R.id.submit_button:
					// The network check comes before validation, so an offline tap shows only the
					// network toast and reads no fields.
					if (!appContext.isNetworkConnected()) {
						UIHelper.ToastMessage(ApplyJoinActivity.this, R.string.network_not_connected);
						return;
					}
					//店铺名称
					shopname = etShopName.getText().toString().trim();
					//验证表单
					if (StringUtils.isEmpty(shopname)) {
						errorPrompt(etShopName, R.string.join_shopname_prompt);
						return;
					}
					//联系人
					linkman = etLinkman.getText().toString().trim();
					if (StringUtils.isEmpty(linkman)) {
						errorPrompt(etLinkman, R.string.join_linkman_prompt);
						return;
					}
					//联系人手机
					linkmobile = etLinkmobile.getText().toString().trim();
					if (StringUtils.isEmpty(linkmobile)) {
						errorPrompt(etLinkmobile, R.string.join_linkmobile_prompt);
						return;
					}
					//店铺地址
					address = etDetailAddress.getText().toString().trim();
					if (StringUtils.isEmpty(address)) {
						errorPrompt(etDetailAddress, R.string.join_shopaddress_prompt);
						return;
					}
					// The dialog is shown only after every required field passes, so a validation
					// failure returns without leaving a spinner that nothing would dismiss.
					dlg.show();
					//联系人座机
					linkphone = etLinkphone.getText().toString().trim();
					UIHelper.showLoadingDialog(dlg, ApplyJoinActivity.this,
							R.string.app_submitting);
					new Thread(submitRunnable).start();
				break;
			}}};

	private Runnable submitRunnable = new Runnable() {
		@Override
		public void run() {
			// back stays null when applyMarket throws AppException; the check below then reports
			// SUBMIT_FAILURE, the same as a reply whose status is false.
			Operation back = null;
			try {
				//提交加盟申请
				back = ApiClient.applyMarket(shopname, linkmobile, linkphone,
						linkman, address, type);
			} catch (AppException e) {
				e.printStackTrace();
			}
			//判断提交状态
			if (back != null && back.status) {
				handler.sendEmptyMessage(SUBMIT_SUCCESS);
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
			// Dismissing before the switch closes the loading dialog for both outcomes.
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
				 case SUBMIT_FAILURE:
					 UIHelper.ToastMessage(ApplyJoinActivity.this, getResources().getText(
							 R.string.app_submit_failure).toString());
					 break;
				 case SUBMIT_SUCCESS:
					 UIHelper.ToastMessage(ApplyJoinActivity.this, getResources().getText(
							 R.string.app_submit_success).toString(), 3000);
					 // On success the form is hidden and the success panel shown in its place.
					 llApplyJoin.setVisibility(View.GONE);
					 llApplySuccess.setVisibility(View.VISIBLE);
					 break;
				}};};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on RESULT_OK, so a cancelled picker leaves the typed address as it was.
		// Missing coordinate extras default to 0.
		switch (resultCode) {
		   case RESULT_OK:
			   currentLatitude = data.getDoubleExtra("latitude", 0);
			   currentLongitude = data.getDoubleExtra("longitude", 0);
			   // The picked address is copied into the EditText, and submission re-reads that
			   // field, so any later edits the user makes take precedence over the picker's value.
			   address = data.getStringExtra("address");
			   etDetailAddress.setText(address);
			   break;
    	}}}
