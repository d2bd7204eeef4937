/*
 * Lets the user rate an order's market on description, delivery speed and service, add an optional
 * text review, and submit it to the server. onCreate reads the Order from the intent, and initView
 * fills in the market name, total price and image from it and wires up the listeners. The rating
 * listener stores each bar's whole-star value in a score field. The submit click checks that all
 * three scores are set and then starts a background thread. That thread posts its outcome to the
 * handler, which shows a toast and, on success, finishes with RESULT_OK.
 */
package cn.norlerel.app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Operation;
import cn.norlerel.app.bean.Order;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.common.StringUtils;
import cn.norlerel.app.common.UIHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 评价Activity
 * 
 */
public class OrderEvaluateActivity extends BaseActivity {

	/**
	 * Order passed in under the extra key "order". initView reads its market name, total money and
	 * image path, and the submit thread reads its uuid, so it must be present before initView
	 * runs.
	 */
	private Order order;

	private TextView tvMarketName;
	private ImageView ivMarketHead;
	private TextView tvOrderPrice;
	private EditText etContent;
	private RatingBar rbDescription;
	private RatingBar rbSpeed;
	private RatingBar rbService;
	private Button btnSubmit;

	/**
	 * Each score field holds a chosen star count as a string and stays null until its bar fires
	 * the change listener. content is read from the text box only when submit is pressed.
	 */
	private String content;
	private String descriptionScore;
	private String expressScore;
	private String serviceScore;

	public static final int SUBMIT_SUCCESS = 1;
	public static final int SUBMIT_FAILURE = 0;

	private AppContext appContext;

	private int defaultImg = R.drawable.no_photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderevaluate);
		order = (Order) getIntent().getSerializableExtra("order");
		appContext = (AppContext) getApplication();
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.acitivity_name))
				.setText(R.string.activity_order_evaluate);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);

		tvMarketName = (TextView) findViewById(R.id.tv_market_name);
		ivMarketHead = (ImageView) findViewById(R.id.iv_market_head);
		tvOrderPrice = (TextView) findViewById(R.id.tv_order_price);
		etContent = (EditText) findViewById(R.id.et_evaluate_text);
		rbDescription = (RatingBar) findViewById(R.id.rb_describe);
		rbSpeed = (RatingBar) findViewById(R.id.rb_send_speed);
		rbService = (RatingBar) findViewById(R.id.rb_service);
		btnSubmit = (Button) findViewById(R.id.btn_submit);

		rbDescription.setOnRatingBarChangeListener(changeListener);
		rbSpeed.setOnRatingBarChangeListener(changeListener);
		rbService.setOnRatingBarChangeListener(changeListener);

		tvMarketName.setText(order.getMarketName());
		tvOrderPrice.setText("￥" + order.getTotalMoney());
		// The order's image path is appended to the site base URL. The placeholder shows while
		// loading and on error, and RGB_565 uses half the memory per pixel of ARGB_8888 but drops
		// transparency.
		String imageUrl = URLs.URL_WEBSITE + order.getMarketImage();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultImg).showImageOnFail(defaultImg)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoader.getInstance().displayImage(imageUrl, ivMarketHead, options);

		btnSubmit.setOnClickListener(clickListener);
	}

	private RatingBar.OnRatingBarChangeListener changeListener = new RatingBar.OnRatingBarChangeListener() {
		
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating,
				boolean fromUser) {
			// Only whole stars are kept, because the rating is cast to int, so 3.5 is stored as
			// "3". A bar dragged back to zero stores "0", which is not empty and so counts as
			// rated at submit.
			switch (ratingBar.getId()) {
			case R.id.rb_describe:
				descriptionScore = String.valueOf((int) rbDescription.getRating());
				break;
			case R.id.rb_send_speed:
				expressScore = String.valueOf((int) rbSpeed.getRating());
				break;
			case R.id.rb_service:
				serviceScore = String.valueOf((int) rbService.getRating());
				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_submit:
				content = etContent.getText().toString();
				// Checks run in the order description, speed, service, and only the first unset
				// score gets a toast. The request starts only when all three are set, and the text
				// content is sent even when it is empty.
				if (StringUtils.isEmpty(descriptionScore)) {
					UIHelper.ToastMessage(OrderEvaluateActivity.this, R.string.order_select_description);
				}else if (StringUtils.isEmpty(expressScore)) {
					UIHelper.ToastMessage(OrderEvaluateActivity.this, R.string.order_select_speed);
				}else if (StringUtils.isEmpty(serviceScore)) {
					UIHelper.ToastMessage(OrderEvaluateActivity.this, R.string.order_select_service);
				}else {
					// The network call runs off the main thread, and each press with valid scores
					// starts a new thread.
					new Thread(submitRunnable).start();
				}
				break;

			default:
				break;
			}
		}
	};

	private Runnable submitRunnable = new Runnable() {
		@Override
		public void run() {
			// A thrown AppException leaves operate null, which is then sent as a failure message
			// with a null obj.
			Operation operate = null;
			try {
				operate = ApiClient.submitEvaluate(AppContext.user.uuid, order.getUuid(),
						content, descriptionScore, expressScore, serviceScore);
			} catch (AppException e) {
				e.printStackTrace();
			}

			// Success needs both a reply and a true status. A reply with a false status is passed
			// along in obj so its message can be shown.
			if (operate != null && operate.status) {
				handler.sendEmptyMessage(SUBMIT_SUCCESS);
			} else {
				Message msg = new Message();
				msg.obj = operate;
				msg.what = SUBMIT_FAILURE;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * The handler is created while the activity is constructed on the main thread, so it binds to
	 * that thread's Looper. The toasts and finish therefore run there, even though messages are
	 * sent from the submit thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SUBMIT_SUCCESS:
				UIHelper.ToastMessage(
						OrderEvaluateActivity.this,
						getResources().getText(R.string.order_evaluate_success)
								.toString());
				// RESULT_OK with no data tells a caller that started this screen for a result that
				// the evaluation went through.
				setResult(RESULT_OK, null);
				finish();
				break;

			case SUBMIT_FAILURE:
				Operation op = (Operation) msg.obj;
				// op is null when the request itself failed
				if (op != null) {
					UIHelper.ToastMessage(OrderEvaluateActivity.this, op.message);
				} else {
					UIHelper.ToastMessage(OrderEvaluateActivity.this, R.string.app_submit_failure);
				}
				break;
			default:
				break;
			}
		};
	};
}
