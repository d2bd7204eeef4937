/*
 * Lets the user edit an existing address that arrives in the launching Intent under "userAddress".
 * The form is filled from that address, and a map pick can replace its coordinates and address
 * text. On submit, the fields are checked and a background thread calls ApiClient.updateAddress.
 * The thread reports to handler, which is bound to the main thread: it dismisses the loading
 * dialog and, on success, writes the sent values back into the same UserAddress and returns it to
 * the caller. The linkman, linkmobile, address, linkphone and isDefault fields are set in onClick
 * before the thread starts, and both the thread and the handler read them.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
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
import cn.norlerel.app.bean.UserAddress;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;

/**
 * 地址修改
 *
 */
public class AddressModifyActivity extends BaseActivity {
	private UserAddress userAddress;
	private EditText etDetailAddress,etLinkman,etLinkphone,etLinkmobile;
	private ImageView btnCurrentLocation;
	private CheckBox cbSetDefault;
	private Button btnSubimit;
	public AppContext appContext;
	private AlertDialog dlg = null;
	public static final int SUBMIT_FAILURE = 0;//提交失败
	public static final int SUBMIT_SUCCESS = 1;
	public static final int REQUEST_MAP_SELECT=2;
	private String linkman,linkmobile,address,linkphone;
	private boolean isDefault;
	/**
	 * These start as the stored coordinates and change only when the map picker returns RESULT_OK,
	 * so a submit without a map pick sends the old location.
	 */
	private double currentLatitude, currentLongitude;//当前位置经纬度
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addaddress);
		appContext = (AppContext) getApplicationContext();
		// The caller must put a UserAddress under this key, because its coordinates and fields are
		// read right away.
		userAddress = (UserAddress) getIntent().getSerializableExtra("userAddress");
		currentLatitude=userAddress.getAddressLat();
		currentLongitude=userAddress.getAddressLng();
		initView();
	}
	private void initView(){
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.acitivity_name))
				.setText(R.string.activity_address_modify);
		etDetailAddress = (EditText) this
				.findViewById(R.id.et_detailsaddress);
		etLinkman = (EditText) this
				.findViewById(R.id.et_linkman);
		etLinkphone = (EditText) this
				.findViewById(R.id.et_linkphone);
		etLinkmobile = (EditText) this
				.findViewById(R.id.et_linkmobile);
		cbSetDefault= (CheckBox) this
				.findViewById(R.id.cb_setdefault);
		btnSubimit=(Button) findViewById(R.id.submit_button);
		btnSubimit.setText(R.string.app_modify);
		btnSubimit.setOnClickListener(clickListener);
		// One dialog is created here and reused as the loading indicator for every submit, and
		// handler dismisses it on each result.
		dlg=new AlertDialog.Builder(this).create();
		etDetailAddress.setText(userAddress.getAddress());
		etLinkman.setText(userAddress.getLinkman());
		etLinkphone.setText(userAddress.getPhone());
		etLinkmobile.setText(userAddress.getMobile());
		cbSetDefault.setChecked(userAddress.isDefault());
		// Places the cursor at the end of the prefilled linkman text.
		Editable etext = etLinkman.getText(); 
		Selection.setSelection(etext, etext.length());
		btnCurrentLocation=(ImageView) this.findViewById(R.id.iv_current_location);
		btnCurrentLocation.setOnClickListener(clickListener);
	}
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_current_location:
				Intent intent=new Intent(AddressModifyActivity.this, AddressMapSelectActivity.class);
				startActivityForResult(intent, REQUEST_MAP_SELECT);
				break;
			case R.id.submit_button:
			// Checks run in the order linkman, mobile, address; the first empty one gets a prompt,
			// and break leaves the switch, so no request is sent. The phone field is never checked
			// and may be empty.
			if (!appContext.isNetworkConnected()){
				UIHelper.ToastMessage(AddressModifyActivity.this,R.string.network_not_connected);
			}else{
				linkman = etLinkman.getText().toString().trim();
				if(StringUtils.isEmpty(linkman)){
					errorPrompt(etLinkman, R.string.address_linkman_prompt);
					break;
				}
				linkmobile= etLinkmobile.getText().toString().trim();
				if(StringUtils.isEmpty(linkmobile)){
					errorPrompt(etLinkmobile, R.string.address_linkmobile_prompt);
					break;
				}
				address= etDetailAddress.getText().toString().trim();
				if(StringUtils.isEmpty(address)){
					errorPrompt(etDetailAddress, R.string.address_add_prompt_null);
					break;
				}
				// The values are copied into fields before the thread starts, so the thread sends
				// what the form held at this moment.
				dlg.show();
				isDefault=cbSetDefault.isChecked();
				linkphone=etLinkphone.getText().toString().trim();
				UIHelper.showLoadingDialog(dlg,AddressModifyActivity.this,R.string.app_submitting);
				new Thread(submitRunnable).start();
			}
			break;
			default:
				break;
			}
		}
	};
	private Runnable submitRunnable = new Runnable(){
		public void run(){
			// An AppException is only printed and leaves operation null, which the check below
			// handles like a false status, so the failure toast is shown.
			Operation operation = null;
			try {
					operation = ApiClient.updateAddress(userAddress.getUuid(),address, isDefault, linkman,linkphone, linkmobile, 
							currentLatitude,currentLongitude);
			} catch (AppException e) {
				e.printStackTrace();
			}
			if (operation != null && operation.status){
				handler.sendEmptyMessage(SUBMIT_SUCCESS);
			}else{
				handler.sendEmptyMessage(SUBMIT_FAILURE);
			}
		}
	};
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case SUBMIT_FAILURE:
				UIHelper.ToastMessage(AddressModifyActivity.this,getResources().getText(R.string.app_update_failure).toString());
				break;
			case SUBMIT_SUCCESS:
				UIHelper.ToastMessage(AddressModifyActivity.this,getResources().getText(R.string.app_update_success).toString());
				// On success the passed-in object gets exactly the values that were sent, and
				// isUpdate tells the caller the result is an edit.
				Intent intent=new Intent();
				userAddress.setDefault(isDefault);
				userAddress.setAddress(address);
				userAddress.setLinkman(linkman);
				userAddress.setPhone(linkphone);
				userAddress.setMobile(linkmobile);
				userAddress.setAddressLat(currentLatitude);
				userAddress.setAddressLng(currentLongitude);
				intent.putExtra("userAddress", userAddress);
				intent.putExtra("isUpdate", true);
				AddressModifyActivity.this.setResult(RESULT_OK,intent);
				finish();
				break;
			}
		}
	};
	/**
	 * Any RESULT_OK is read as a map selection, whatever the requestCode. Missing coordinates fall
	 * back to 0.0, and the address shown in the text box is the one that submit reads again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			 currentLatitude=data.getDoubleExtra("latitude", 0.00);
			 currentLongitude=data.getDoubleExtra("longitude", 0.00);
			 address=data.getStringExtra("address");
			 etDetailAddress.setText(address);
			break;

		default:
			break;
		}
		
	}
}
