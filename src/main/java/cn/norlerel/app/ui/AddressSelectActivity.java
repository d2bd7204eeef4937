/*
 * Shows the signed-in user's addresses in a swipe list, sends a tapped address back to the caller,
 * and lets the user add or delete entries. To load, loadRunnable runs on a new thread, replaces
 * addressList with the result of ApiClient.getAddressList and posts to handler, which builds an
 * adapter over that list. To delete, the swiped row's uuid is stored in addressUuid, the user
 * confirms, and delRunnable runs; its result goes to delHandler, which on success clears the list
 * and starts loadRunnable again. The shared loading dialog dlg is shown before each background
 * task and is dismissed by handler, or by delHandler when a delete fails.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.adapter.ListViewAddressAdapter;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Operation;
import cn.norlerel.app.bean.User;
import cn.norlerel.app.bean.UserAddress;
import cn.norlerel.app.common.UIHelper;
import cn.norlerel.app.widget.swipmenulistview.SwipeMenu;
import cn.norlerel.app.widget.swipmenulistview.SwipeMenuCreator;
import cn.norlerel.app.widget.swipmenulistview.SwipeMenuItem;
import cn.norlerel.app.widget.swipmenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址选择
 * 
 */
public class AddressSelectActivity extends BaseActivity {
	private List<UserAddress> addressList = new ArrayList<UserAddress>();
	private ListViewAddressAdapter adapter;
	private SwipeMenuListView listView = null;
	private String addressUuid;
	private AppContext appContext;
	private Button btnAdd;
	private AlertDialog dlg = null;
	/**
	 * Sent back when an address is picked. It differs from RESULT_OK (-1) and RESULT_CANCELED (0),
	 * so the caller can tell a pick from other results.
	 */
	private static final int RESULT_ADDRESSSELECT=2; //返回枚举
	public static final int ADDRESS_ADD_CODE = 1; //添加地址请求码
	/**
	 * handler and delHandler share these message codes; in delHandler they mean the delete
	 * succeeded or failed.
	 */
	public static final int LOADING_FAILURE = 0; // 加载失败
	public static final int LOADING_SUCCESS = 1; // 加载成功
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_manage);
		this.appContext = (AppContext) getApplication();
		initView();
		// The loading dialog shown at the end of initView stays up until handler receives the
		// result of this load.
		new Thread(loadRunnable).start();
	}
	private void initView() {
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.acitivity_name)).setText(R.string.mine_addressmanage);
		btnAdd=(Button) findViewById(R.id.btn_add);
		btnAdd.setVisibility(View.VISIBLE);
		btnAdd.setOnClickListener(this.listener);
		listView = (SwipeMenuListView)findViewById(R.id.address_list);
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Stores which address to delete before the dialog opens, because delRunnable
				// reads this field later on its own thread.
				addressUuid=addressList.get(position).getUuid();
				switch (index) {
				// creator adds a single menu item, so index 0 is the delete button.
				case 0: // delete
					addressDelDialog();
					break;
				default:
					break;
				}
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// Reads the row from the adapter; only a non-null item ends the activity with
				// RESULT_ADDRESSSELECT and the chosen address.
				UserAddress userAddress=(UserAddress) adapterView.getAdapter().getItem(position);
				if (userAddress!=null) {
					Intent intent=new Intent();
					intent.putExtra("userAddress", userAddress);
					AddressSelectActivity.this.setResult(RESULT_ADDRESSSELECT, intent);
					finish();
				}
			}
		});
		dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		UIHelper.showLoadingDialog(dlg,this,R.string.app_loading);
	}

	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = null;
			switch (view.getId()) {
			case R.id.btn_add:
				if (!appContext.isNetworkConnected()) {
					UIHelper.ToastMessage(AddressSelectActivity.this,R.string.network_not_connected);
				} else {
					intent = new Intent(AddressSelectActivity.this,	AddressAddActivity.class);
					startActivityForResult(intent, ADDRESS_ADD_CODE);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Builds a new adapter over the current addressList, which loadRunnable has just replaced with
	 * the list from the server.
	 */
	private void initData(){
		adapter = new ListViewAddressAdapter(this, addressList,R.layout.address_list_item);
		listView.setAdapter(adapter);
	}
	/**
	 * Any RESULT_OK, for example from the add screen, empties the list, refreshes the existing
	 * adapter so the old rows disappear, and reloads from the server.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			addressList.clear();
			// adapter stays null until the first successful load calls initData.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			dlg.show();
			new Thread(loadRunnable).start();
			break;
		default:
			break;
		}
		
	}
	// 删除item时用到
	SwipeMenuCreator creator = new SwipeMenuCreator() {

		@Override
		public void create(SwipeMenu menu) {
			// create "delete" item
			SwipeMenuItem deleteItem = new SwipeMenuItem(
					getApplicationContext());
			// set item background
			deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
					0x25)));
			// set item width
			deleteItem.setWidth(dp2px(90));
			// set a icon
			deleteItem.setIcon(R.drawable.ic_delete);
			// add to menu
			menu.addMenuItem(deleteItem);
		}
	};
	
	private Runnable loadRunnable = new Runnable(){
		public void run(){
			try {
				// Without a signed-in user nothing is requested, and the failure toast is shown.
				User user = AppContext.user;
				if(user != null){
					// The new list replaces addressList on this worker thread; the list view only
					// switches to it when handler calls initData.
					addressList = ApiClient.getAddressList(appContext, user.uuid);
					if(addressList != null){
						handler.sendEmptyMessage(LOADING_SUCCESS);
					}
					else{
						handler.sendEmptyMessage(LOADING_FAILURE);
					}
				}
				else{
					handler.sendEmptyMessage(LOADING_FAILURE);
				}
			} catch (AppException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(LOADING_FAILURE);
			}
		}
	};
	private Runnable delRunnable = new Runnable(){
		public void run(){
			try {
				// A null operation, a false status or an AppException each count as a failed
				// delete.
				Operation operation = ApiClient.delAddress(addressUuid);
				if(operation != null && operation.status){
					delHandler.sendEmptyMessage(LOADING_SUCCESS);
				}
				else{
					delHandler.sendEmptyMessage(LOADING_FAILURE);					
				}
			} catch (AppException e) {
				e.printStackTrace();
				delHandler.sendEmptyMessage(LOADING_FAILURE);
			}
		}
	};
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			dlg.dismiss();
			super.handleMessage(msg);
			switch(msg.what){
			case LOADING_SUCCESS:
				//加载数据
				initData();
				break;
			case LOADING_FAILURE:
				//加载失败
				UIHelper.ToastMessage(AddressSelectActivity.this,getResources().getText(R.string.app_loading_fail).toString());
				break;
			}
		}
	};
	private Handler delHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			case LOADING_SUCCESS:
				// dlg is not dismissed on success; it stays up until the reload started below
				// reports to handler.
				addressList.clear();
				adapter.notifyDataSetChanged();
				//加载数据
				new Thread(loadRunnable).start();
				UIHelper.ToastMessage(AddressSelectActivity.this,getResources().getText(R.string.address_del_success).toString());
				break;
			case LOADING_FAILURE:
				// After a failure no reload follows, so the dialog must be dismissed here.
				dlg.dismiss();
				UIHelper.ToastMessage(AddressSelectActivity.this,getResources().getText(R.string.address_del_failure).toString());
				break;
			}
		}
	};
	private void addressDelDialog() { //删除确认对话框
		// Builds the confirmation dialog from the prompt_dialog layout. OK closes it, shows the
		// loading dialog and starts delRunnable, while Cancel only closes it.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.prompt_dialog);
		TextView textView=(TextView)window.findViewById(R.id.prompt_content);
		textView.setText(R.string.address_del_prompt);
		Button btnOK = (Button) window.findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
				dlg.show();
				UIHelper.showLoadingDialog(dlg,AddressSelectActivity.this,R.string.app_deleting);
				new Thread(delRunnable).start();
			}
		});
		Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Converts dp to pixels using the screen density; for example, 90 dp at density 2.0 gives 180
	 * px, and the int cast drops any fraction.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}

}
