/*
 * Shows an order for the products and shop passed in the intent, with line totals and a grand
 * total that includes the express price, and submits it for the logged-in user. A worker thread
 * loads the user's default address, and handler shows it on success. The user can also pick
 * another address through AddressSelectActivity. Submitting needs an address with a non-empty
 * uuid; it calls ApiClient.submitOrder on a worker thread with the chosen pay type and message,
 * and orderCommitHandler reports the outcome and opens the success screen.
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
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.Order;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.bean.User;
import cn.norlerel.app.bean.UserAddress;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 商店订单确认页面
 * 
 */
public class MarketOrderConfirmActivity extends BaseActivity {

	/**
	 * Request code for the address picker. onActivityResult compares it with the result code, so
	 * the picker must finish with result code 2 for its address to be taken.
	 */
	private static final int RESULT_ADDRESSSELECT = 2;
	
	private RadioButton rbAlipay, rbPayarrival;
	private RelativeLayout rlAlipay, rlPayarrival;
	private Button btnSubmit;
	private TextView tvReciver, tvAddress, tvChangeAddress, tvSendPrice,tvTotalMoney;
	private LinearLayout llProductList;
	/**
	 * One dialog is shared by both handlers, and each handler dismisses it on every message. It is
	 * shown only while an order is being submitted.
	 */
	private AlertDialog dlg = null;
	//购买的交易的产品列表
	private List<Product> productList = new ArrayList<Product>();
	//交易的商店
	private Market market;
	// 0-货到付款 1-支付宝
	private int payType = 0;
	//下订单后返回的订单结果
	private Order order = null;

	/**
	 * Message codes used by both handlers.
	 */
	public static final int LOADING_FAILURE = 0;
	public static final int LOADING_SUCCESS = 1;
	private AppContext appContext;
	// 用户的地址
	private UserAddress userAddress;
	//留言
	private EditText etLeaveword;
	private String leaveword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_confirm);
		appContext = (AppContext) getApplication();
		//获取要下单的商品列表和商店
		Bundle extras = getIntent().getExtras();
		// Both extras are read without checks, so the caller must supply the product list and the
		// market before initView uses them.
		productList = extras.getParcelableArrayList("productList");
		market = (Market) getIntent().getSerializableExtra("market");
		initView();
		// 加载默认的地址信息
		new Thread(loadAddressRunnable).start();
	}
	
	/**
	 * 初始化View
	 */
	private void initView(){
		TextView tvTitle = (TextView) findViewById(R.id.acitivity_name);
		tvTitle.setText(R.string.activity_confirm_order);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		dlg = new AlertDialog.Builder(MarketOrderConfirmActivity.this).create();
		tvReciver = (TextView) findViewById(R.id.tv_reciver);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvChangeAddress = (TextView) findViewById(R.id.tv_change_address);
		llProductList = (LinearLayout) findViewById(R.id.ll_product);
		tvSendPrice = (TextView) findViewById(R.id.tv_sendprice);
		tvTotalMoney = (TextView) findViewById(R.id.tv_total_money);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		rlAlipay = (RelativeLayout) findViewById(R.id.rl_alipay);
		rlPayarrival = (RelativeLayout) findViewById(R.id.rl_payarrival);
		rbAlipay = (RadioButton) findViewById(R.id.rb_alipay);
		rbPayarrival = (RadioButton) findViewById(R.id.rb_payarrival);
		etLeaveword = (EditText) findViewById(R.id.et_leaveword);
		// The total includes delivery, to the cent. Example: 2 × 10.0 + 1 × 5.5 with a 3.0 express
		// price gives ￥28.5.
		tvTotalMoney.setText("￥"+Math.round(getTotalPrice() * 100) / 100.0);
		//设置监听
		tvChangeAddress.setOnClickListener(clickListener);
		btnSubmit.setOnClickListener(clickListener);
		rlAlipay.setOnClickListener(clickListener);
		rlPayarrival.setOnClickListener(clickListener);
		rbAlipay.setOnClickListener(clickListener);
		rbPayarrival.setOnClickListener(clickListener);
		//商品的快递费用
		tvSendPrice.setText("￥"+market.getExpressprice());
		int size = productList.size();
		for (int i = 0; i < size; i++) {
			Product product = productList.get(i);
			// 往订单列表中添加交易的商品
			View view = View.inflate(this, R.layout.order_list_item, null);
			TextView productName = (TextView) view.findViewById(R.id.product_name);
			TextView productPrice = (TextView) view.findViewById(R.id.product_price);
			TextView tvBuyNum = (TextView) view.findViewById(R.id.tv_buy_num);
			TextView tvItemTotalPrice = (TextView) view.findViewById(R.id.tv_item_total_price);
			productName.setText(product.getTitle());
			productPrice.setText("￥"+product.getPrice());
			// The line total is rounded to cents the same way as the grand total; for example, 3 ×
			// 2.5 shows ￥7.5.
			tvItemTotalPrice.setText("￥"+Math.round(product.getPrice() * product.getBuyNum() * 100) / 100.0);
			tvBuyNum.setText("x" + product.getBuyNum());
			llProductList.addView(view);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_change_address:
				Intent intent = new Intent(MarketOrderConfirmActivity.this,
						AddressSelectActivity.class);
				startActivityForResult(intent, RESULT_ADDRESSSELECT);
				break;
			case R.id.btn_submit:
				// A missing address, or one without a uuid, blocks submission, because the order
				// is sent with the address uuid.
				if (userAddress==null || StringUtils.isEmpty(userAddress.getUuid())) {
					UIHelper.ToastMessage(MarketOrderConfirmActivity.this,
							R.string.order_select_address_prompt);
					break;
				}
				// 订单提交
				dlg.show();
				UIHelper.showLoadingDialog(dlg, MarketOrderConfirmActivity.this,
						R.string.app_submitting);
				//获取用户填写的留言
				leaveword = etLeaveword.getText().toString().trim();
				new Thread(orderCommitRunnable).start();
				break;
			case R.id.rl_alipay:
			case R.id.rb_alipay:
				// The rows and the radio buttons both set the two buttons by hand, keeping exactly
				// one checked while payType follows.
				rbAlipay.setChecked(true);
				rbPayarrival.setChecked(false);
				payType = 1;
				break;
			case R.id.rl_payarrival:
			case R.id.rb_payarrival:
				rbAlipay.setChecked(false);
				rbPayarrival.setChecked(true);
				payType = 0;
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked; data is read as soon as the result code matches.
		if (resultCode == RESULT_ADDRESSSELECT) {
			userAddress = (UserAddress) data.getSerializableExtra("userAddress");
			showAddress(userAddress);
		}
	}

	private void showAddress(UserAddress userAddress) {
		String linkman = userAddress.getLinkman();
		String mobile = userAddress.getMobile();
		// The receiver line is made visible only when both parts exist, but its text is set either
		// way.
		if (linkman != null && mobile != null) {
			tvReciver.setVisibility(View.VISIBLE);
		}
		tvAddress.setVisibility(View.VISIBLE);
		String reciver = String.format(
				getResources().getString(R.string.order_reciver), linkman,
				mobile);
		tvReciver.setText(reciver);
		tvAddress.setText(userAddress.getAddress());
	}

	// 加载用户默认的地址
	private Runnable loadAddressRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				User user = AppContext.user;
				if (user != null) {
					// Runs on a worker thread. On AppException nothing is posted, so the page
					// keeps its empty address.
					userAddress = ApiClient.getUserDefaultAddress(appContext,user.uuid);
					if (userAddress != null) {
						handler.sendEmptyMessage(LOADING_SUCCESS);
					} else {
						handler.sendEmptyMessage(LOADING_FAILURE);
					}
				} else {
					handler.sendEmptyMessage(LOADING_FAILURE);
				}
			} catch (AppException e) {
				e.printStackTrace();
			}

		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Dismisses on every message, including during the address load, when the dialog was
			// never shown.
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING_FAILURE:
				break;
			case LOADING_SUCCESS:
				showAddress(userAddress);
				break;
			}
		}
	};

	// 提交订单
	private Runnable orderCommitRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				User user = AppContext.user;
				if (user != null) {
					// The result is kept in order for orderCommitHandler, which reads it after the
					// success message.
					order = ApiClient.submitOrder(user.uuid, 0, payType, leaveword, userAddress.getUuid(), productList);
					if (order != null) {
						orderCommitHandler.sendEmptyMessage(LOADING_SUCCESS);
					} else {
						orderCommitHandler.sendEmptyMessage(LOADING_FAILURE);
					}
				} else {
					// With no logged-in user, the failure goes to the address handler, which only
					// dismisses the dialog and shows no toast.
					handler.sendEmptyMessage(LOADING_FAILURE);
				}
			} catch (AppException e) {
				e.printStackTrace();
				orderCommitHandler.sendEmptyMessage(LOADING_FAILURE);
			}

		}
	};
	private Handler orderCommitHandler = new Handler() {
		public void handleMessage(Message msg) {
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADING_FAILURE:
				UIHelper.ToastMessage(MarketOrderConfirmActivity.this,
						R.string.order_submit_failure);
				break;
			case LOADING_SUCCESS:
				UIHelper.ToastMessage(MarketOrderConfirmActivity.this,
						R.string.order_submit_success);
				// The success screen receives the returned order and the same product list shown
				// on this page.
				UIHelper.showOrderSuccess(MarketOrderConfirmActivity.this,order,productList);
				break;
			}
		}
	};
	
	/**
	 * 计算给定的产品订单的总价（含快递费）
	 */
	private double getTotalPrice() {
		// Sums buyNum × price over all products and adds the market's express price, so an empty
		// list gives only the express price. Example: 3 × 2.5 with an express price of 4.0 returns
		// 11.5.
		double totalPrice = 0;
		for (int i = 0, size = productList.size(); i < size; i++) {
			Product p = productList.get(i);
			totalPrice += p.getBuyNum() * p.getPrice();
		}
		return totalPrice + market.getExpressprice();
	}
}
