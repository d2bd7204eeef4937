/*
 * Loads one order by the uuid in the intent and shows its status, money totals, delivery details
 * and product lines, then lets the user confirm receipt or open the evaluation screen. Network
 * calls run on plain threads: detailRunnable stores the result in order and posts LOAD_SUCCESS or
 * LOAD_FAILURE to handler, which fills the views on the UI thread. Confirming receipt posts to
 * recieveHandler in the same way, and on success the screen switches to the waiting-for-evaluation
 * state. The single dlg serves as the loading dialog for both requests, and each handler dismisses
 * it.
 */
package cn.norlerel.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Operation;
import cn.norlerel.app.bean.Order;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.common.OrderType;
import cn.norlerel.app.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单详细
 */
public class OrderDetailActivity extends BaseActivity {

	/**
	 * Request code for the evaluation screen; onActivityResult does not check it.
	 */
	private static final int ORDER_EVALUATE = 1; // 跳转到订单评价界面

	private AppContext appContext;
	private LinearLayout llProductList;
	private TextView tvOrderNum;
	private TextView tvOrderExpressPrice;
	private TextView tvOrderTotalMoney;
	private TextView tvOrderTime;
	private TextView tvOrderPaymethod;
	private TextView tvOrderPhone;
	private TextView tvOrderUser;
	private TextView tvOrderGoodsAddress;
	private TextView tvOrderLeaveword;
	private RelativeLayout rlMarketName;
	private TextView tvMarketName; //店铺名称
	/**
	 * Hidden for the awaiting-payment and finished states, and switched between step images for
	 * the others.
	 */
	private ImageView ivOrderFlow; //订单状态流程,1->2->3
	private TextView tvOrderStatusInfo; //订单状态信息
	private Button btnComfirm; //确认收货
	private Button btnEvaluate; //评价

	private List<Product> productList = new ArrayList<Product>();
	private Order order; //订单数据
	/**
	 * Created once in initView and reused for both the detail load and the receipt request.
	 */
	private AlertDialog dlg = null; //加载等待进度条
	/**
	 * Order id from the intent, used by both the detail request and the receipt request.
	 */
	private String uuid; //订单id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		appContext = (AppContext) getApplication();
		uuid = getIntent().getStringExtra("uuid");
		initView();
		initData();

	}

	private void initView() {
		// Must exist before initData shows it.
		dlg = (new AlertDialog.Builder(this)).create();
		TextView title = (TextView) findViewById(R.id.acitivity_name);
		title.setText(R.string.order_detail);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		llProductList = (LinearLayout) findViewById(R.id.ll_product);
		tvOrderNum = (TextView) findViewById(R.id.tv_order_num); //订单号
		tvOrderExpressPrice = (TextView) findViewById(R.id.tv_order_expressprice); //快递费
		tvOrderTotalMoney = (TextView) findViewById(R.id.tv_order_totalmoney); //合计
		tvOrderTime = (TextView) findViewById(R.id.tv_order_time); //下单时间
		tvOrderPaymethod = (TextView) findViewById(R.id.tv_order_paymethod); //支付方式
		tvOrderPhone = (TextView) findViewById(R.id.tv_order_phone); //快递联系方式
		tvOrderUser = (TextView) findViewById(R.id.tv_order_user); //收货人
		tvOrderGoodsAddress = (TextView) findViewById(R.id.tv_order_goodsaddress); //快递地址
		tvOrderLeaveword = (TextView) findViewById(R.id.tv_order_leaveword); //买家留言

		rlMarketName = (RelativeLayout) findViewById(R.id.rl_market_name);
		tvMarketName = (TextView) findViewById(R.id.tv_market_name); //店铺名称
		ivOrderFlow = (ImageView) findViewById(R.id.iv_order_flow); //订单流程
		tvOrderStatusInfo = (TextView) findViewById(R.id.tv_order_status_intro); //订单状态提示
		btnComfirm = (Button) findViewById(R.id.btn_confirm); //确认收货按钮
		btnEvaluate = (Button) findViewById(R.id.btn_evaluate); //评价按钮
		btnComfirm.setOnClickListener(clickListener);
		btnEvaluate.setOnClickListener(clickListener);
	}

	private void initData() {
		//获取订单详细信息
		dlg.show();
		UIHelper.showLoadingDialog(dlg, this, R.string.app_loading);
		new Thread(detailRunnable).start();
	}


	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btn_evaluate: //跳转到订单评价页面
				// Does nothing until the detail load has set order.
				if(order != null) {
					Intent intent = new Intent(OrderDetailActivity.this, OrderEvaluateActivity.class);
					intent.putExtra("order", order);
					startActivityForResult(intent, ORDER_EVALUATE);
				}
				break;
			case R.id.btn_confirm: //提示确认收货
				confirmRecieve();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked. RESULT_OK puts the screen in the finished state without
		// reloading the order, and any other result leaves it unchanged.
		switch (resultCode) {
		case Activity.RESULT_OK:
			ivOrderFlow.setVisibility(View.GONE);
			tvOrderStatusInfo.setText(R.string.order_prompt_finish);
			btnEvaluate.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	private void fillData() {



		// Each status value from OrderType is parsed to an integer and compared. One branch per
		// status sets the step image, the prompt text and which action button shows; a status that
		// matches none leaves the layout as it was.
		if(order.getOrderStatus() == Integer.valueOf(OrderType.ORDER_STATUS_PAY.getValue())) {
			ivOrderFlow.setVisibility(View.GONE);
			tvOrderStatusInfo.setText(R.string.order_prompt_wait2pay);
		} else if(order.getOrderStatus() == Integer.valueOf(OrderType.ORDER_STATUS_SEND.getValue())) {
			ivOrderFlow.setImageResource(R.drawable.order_start_2);
			tvOrderStatusInfo.setText(R.string.order_prompt_wait2send);
		}else if(order.getOrderStatus() == Integer.valueOf(OrderType.ORDER_STATUS_GET.getValue())) {
			ivOrderFlow.setImageResource(R.drawable.order_start_2);
			tvOrderStatusInfo.setText(R.string.order_prompt_wait2get);
			btnComfirm.setVisibility(View.VISIBLE);
		} else if(order.getOrderStatus() == Integer.valueOf(OrderType.ORDER_STATUS_EVALUATE.getValue())) {
			ivOrderFlow.setImageResource(R.drawable.order_start_3);
			tvOrderStatusInfo.setText(R.string.order_prompt_wait2evaluate);
			btnEvaluate.setVisibility(View.VISIBLE);
		}else if(order.getOrderStatus() == Integer.valueOf(OrderType.ORDER_STATUS_FINISH.getValue())) {
			ivOrderFlow.setVisibility(View.GONE);
			tvOrderStatusInfo.setText(R.string.order_prompt_finish);
		}
		tvOrderNum.setText(String.format(getResources().getString(R.string.order_num), order.getNum()));
		tvOrderExpressPrice.setText(String.format(getResources().getString(R.string.order_expressprice), order.getExpressPrice()));
		tvOrderTotalMoney.setText(String.format(getResources().getString(R.string.order_totalmoney), order.getTotalMoney()));
		tvOrderTime.setText(String.format(getResources().getString(R.string.order_time), order.getCreateTime()));
		// payMethod 0 picks the first label, and any other value picks the second.
		tvOrderPaymethod.setText(String.format(getResources().getString(R.string.order_paymethod), order.getPayMethod()==0? "货到付款":"在线支付"));
		tvOrderPhone.setText(String.format(getResources().getString(R.string.order_phone), order.getPhone()));
		tvOrderUser.setText(String.format(getResources().getString(R.string.order_user), order.getName()));
		tvOrderGoodsAddress.setText(String.format(getResources().getString(R.string.order_goodsaddress), order.getAddress()));
		// The literal text "null" from the server is shown as the placeholder; getLeaveword itself
		// must not return null, or equals throws.
		tvOrderLeaveword.setText(String.format(getResources().getString(R.string.order_leaveword), order.getLeaveword().equals("null") ? "无":order.getLeaveword()));

		tvMarketName.setText(order.getMarketName());
		rlMarketName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes only the market uuid, with null for the market object.
				UIHelper.showMarketDetail(OrderDetailActivity.this, null, order.getMarketUuid());
			}
		});

		// Each product gets one inflated row appended to llProductList; each call appends a full
		// set.
		int size = order.getProductList().size();
		for(int i = 0; i < size; i++) {
			Product product = order.getProductList().get(i);
			View view = View.inflate(this, R.layout.order_list_item, null);
			TextView productName = (TextView) view.findViewById(R.id.product_name); //商品名称
			TextView productPrice = (TextView) view.findViewById(R.id.product_price); //商品单价
			TextView tvBuyNum = (TextView) view.findViewById(R.id.tv_buy_num); //商品购买数量
			TextView tvItemTotalPrice = (TextView) view.findViewById(R.id.tv_item_total_price); //该商品的合计价格
			productName.setText(product.getTitle());
			productPrice.setText("￥"+product.getPrice());
			// The line total is unit price times quantity to the cent, for example 12.5 × 3 gives ￥37.5.
			tvItemTotalPrice.setText("￥"+Math.round(product.getPrice()*product.getBuyNum()*100)/100.0);
			tvBuyNum.setText("x"+product.getBuyNum());
			llProductList.addView(view);
		}
	}

	private void confirmRecieve() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.prompt_dialog);
		TextView promptContent = (TextView) window.findViewById(R.id.prompt_content);
		promptContent.setText(R.string.order_comfirm_recieve);
		Button btnOK = (Button) window.findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reuses dlg as the loading dialog, which recieveHandler dismisses. The prompt
				// closes at once while the request goes on in the background.
				UIHelper.showLoadingDialog(dlg, OrderDetailActivity.this, R.string.order_receiving);
				new Thread(recieveThread).start();
				alertDialog.dismiss();
			}
		});

		Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}


	/**
	 * Message codes shared by handler and recieveHandler.
	 */
	public static final int LOAD_SUCCESS = 1; // 开启新线程进行页面加载，处理成功
	public static final int LOAD_FAILURE = 0; // 开启新线程进行页面加载，处理失败

	/**
	 * 进行网络的操作在新的线程中完成 线程执行完毕后向handler发送消息 通知UI进行选中 更新UI。
	 */
	private Runnable detailRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// On AppException, order keeps its earlier value, null on the first load, so the
				// failure toast is shown.
				order = ApiClient.getOrderDetails(appContext, uuid);
			} catch (AppException e) {
				e.printStackTrace();
			}
			// order is written here, off the UI thread, and read in fillData only after the
			// message arrives.
			if (order != null) {
				handler.sendEmptyMessage(LOAD_SUCCESS);
			} else {
				handler.sendEmptyMessage(LOAD_FAILURE);
			}

		}
	};

	private Runnable recieveThread = new Runnable() {

		@Override
		public void run() {
			try {
				// Uses the logged-in user held statically in AppContext, which must be set.
				Operation operation = ApiClient.setRecieve(uuid, AppContext.user.uuid);
				// A null reply or a false status counts as failure, the same as an exception.
				if(operation != null && operation.status) {
					recieveHandler.sendEmptyMessage(LOAD_SUCCESS);
				} else {
					recieveHandler.sendEmptyMessage(LOAD_FAILURE);
				}
			} catch (AppException e) {
				e.printStackTrace();
				recieveHandler.sendEmptyMessage(LOAD_FAILURE);
			}
		}
	};

	/**
	 * 更新UI
	 */
	private Handler handler = new Handler() {
		// The handler is built during field initialization on the thread that creates the
		// activity, so handleMessage runs there.
		@Override
		public void handleMessage(Message msg) {
			// Dismissed first, so the loading dialog closes whichever message arrives.
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_FAILURE:
				UIHelper.ToastMessage(OrderDetailActivity.this, getResources()
						.getText(R.string.app_loading_fail).toString());
				break;
			case LOAD_SUCCESS:
				fillData();
				break;
			}
		}
	};


	/**
	 * 更新UI
	 */
	private Handler recieveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dlg.dismiss();
			switch (msg.what) {
			case LOAD_FAILURE:
				UIHelper.ToastMessage(OrderDetailActivity.this, R.string.order_receive_fail);
				break;
			case LOAD_SUCCESS:
				// Sets the same views that fillData sets for the evaluate status, without
				// reloading the order.
				btnComfirm.setVisibility(View.GONE);
				btnEvaluate.setVisibility(View.VISIBLE);
				ivOrderFlow.setImageResource(R.drawable.order_start_3);
				tvOrderStatusInfo.setText(R.string.order_prompt_wait2evaluate);
				UIHelper.ToastMessage(OrderDetailActivity.this, R.string.order_receive_success);
				break;
			}
		}
	};

}
