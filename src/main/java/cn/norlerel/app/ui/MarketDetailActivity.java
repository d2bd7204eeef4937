/*
 * Shows one market's details: it uses the Market passed in the intent, or, when none is passed,
 * fetches it by uuid on a worker thread behind a loading dialog. Each network call runs as a
 * Runnable on a new Thread and reports back through a Handler whose message codes drive the UI:
 * handler fills the page, commentHandler appends comment rows, and favHandler sets the favourite
 * star. fillData starts the comment fetch once the market is known. The favourite-state query
 * starts at creation when AppContext.user is set, and the star button then sets or cancels the
 * favourite depending on isFav.
 */
package cn.norlerel.app.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.AppException;
import cn.norlerel.app.R;
import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Comment;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.Operation;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.bean.User;
import cn.norlerel.app.common.UIHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MarketDetailActivity extends BaseActivity {
	
	/**
	 * Whether the notice text is shown on three lines instead of one; the arrow click toggles it.
	 */
	private boolean isExpanded = false;
	private TextView tvSpeaker;
	private ImageView ivMarketArrow;
	private View.OnClickListener clickListener;
	private Market market;
	private TextView tvMarketName;
	private TextView tvMarketAddress;
	private TextView tvMarketPhone;
	private TextView tvOpenTime;
	private RatingBar tbMarketRating;
	private ImageView ivMarketHead;
	private RelativeLayout rlMarketPhone;
	private RelativeLayout rlMarketLocation;
	private RelativeLayout rlMarketComment;
	private LinearLayout llShopComment;
	private TextView tvCommentCount;
	private String uuid;
	private AppContext appContext;
	private User user;
	private AlertDialog dlg = null;
	/**
	 * Placeholder drawable shown while the head image loads and when loading fails.
	 */
	private int defaultImg = R.drawable.no_photo;
	private Button btnCollect;
	/**
	 * Message codes for favHandler: EMPTY means not a favourite, FULL means a favourite.
	 */
	public static final int COLLECT_STAR_EMPTY = 0;
	public static final int COLLECT_STAR_FULL = 1;
	/**
	 * Star state as last applied by favHandler; the star click reads it to choose cancel or set.
	 */
	private boolean isFav = false;
	/**
	 * Stays false until the star is pressed, so the initial state query sets the star without a
	 * toast and only later results show one.
	 */
	private boolean isBtnFav = false;
	/**
	 * Message codes shared by handler and commentHandler.
	 */
	public static final int LOAD_FAILURE = 0;
	public static final int LOAD_SUCCESS = 1;
	/**
	 * Written by the comment worker thread, then handed to commentHandler through Message.obj.
	 */
	private List<Comment> commentList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marketdetail);
		market = (Market) getIntent().getSerializableExtra("market");
		uuid = getIntent().getStringExtra("uuid");
		appContext = (AppContext) getApplication();
		user = AppContext.user;
		initView();
		// Set before the comment and favourite threads read it; with no "market" extra the "uuid"
		// extra must be set.
		uuid = uuid == null ? market.getUuid() : uuid;
		// dlg is created in initView, so this branch must run after it.
		if(market == null){
			dlg.show();
			UIHelper.showLoadingDialog(dlg, this, R.string.app_loading);
			new Thread(detailRunnable).start();
		} else {
			fillData(market);
		}
		if(user != null){
			new Thread(favoriteRunnable).start();
		}
	}

	private void initView() {
		TextView activityName = ((TextView) findViewById(R.id.acitivity_name));
		activityName.setText(R.string.activity_market_detail);
		findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
		dlg = new AlertDialog.Builder(this).create();
		tvSpeaker = (TextView) findViewById(R.id.tv_speaker);
		ivMarketArrow = (ImageView) findViewById(R.id.iv_market_arrow);
		// clickListener is already non-null here because the instance initializer below runs when
		// the activity is constructed, before onCreate.
		ivMarketArrow.setOnClickListener(clickListener);
		tvMarketName = (TextView) findViewById(R.id.tv_market_name);
		ivMarketHead = (ImageView) findViewById(R.id.iv_market_head);
		tbMarketRating = (RatingBar) findViewById(R.id.rb_market_rating);
		tvOpenTime = (TextView) findViewById(R.id.tv_shop_hours);
		tvMarketAddress = (TextView) findViewById(R.id.tv_market_location);
		tvMarketPhone = (TextView) findViewById(R.id.tv_market_phone);
		rlMarketPhone = (RelativeLayout) findViewById(R.id.rl_market_phone);
		rlMarketLocation = (RelativeLayout) findViewById(R.id.rl_market_location);
		rlMarketComment = (RelativeLayout) findViewById(R.id.rl_market_comment);
		llShopComment = (LinearLayout) findViewById(R.id.ll_comment);
		tvCommentCount = (TextView) findViewById(R.id.tv_market_comment);
		btnCollect = (Button) findViewById(R.id.btn_collect);
		btnCollect.setVisibility(View.VISIBLE);
		btnCollect.setOnClickListener(clickListener);
		rlMarketPhone.setOnClickListener(clickListener);
		rlMarketLocation.setOnClickListener(clickListener);
		rlMarketComment.setOnClickListener(clickListener);
	}
	
	/**
	 * 数据填充
	 * @param market
	 */
	private void fillData(Market market){
		tvMarketName.setText(market.getName());
		// The stored big-image path is relative, so it is joined to the website base URL.
		String imageUrl = URLs.URL_WEBSITE + market.getBigImage();
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888 and has no alpha, which
		// halves the cached bitmap size.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultImg)
				.showImageOnFail(defaultImg)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		ImageLoader
				.getInstance()
				.displayImage(imageUrl, ivMarketHead,options);
		tbMarketRating.setRating((float)market.getScore());
		// The resource string takes two arguments, the start time and the end time.
		String openTime = String.format(getResources().getString(R.string.market_open_time), market.getStartTime(), market.getEndTime());
		tvOpenTime.setText(openTime);
		tvMarketAddress.setText(market.getAddress());
		tvMarketPhone.setText(market.getMarketPhone());
		tvSpeaker.setText(market.getNoticeContent());
		String count = String.format(getResources().getString(R.string.market_show_comment), market.getEvaluateCount());
		tvCommentCount.setText(count);
		// With zero evaluations no request is made and the comment section stays empty.
		if(market.getEvaluateCount() > 0){
			new Thread(commentRunnable).start();
		}
	}
	
	/**
	 * 点击事件
	 */
	{
		// Instance initializer: it runs at construction, so the listener exists before onCreate's
		// initView attaches it to the arrow, the star button and the three rows.
		clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.iv_market_arrow:
					if (isExpanded) {
						isExpanded = false;
						tvSpeaker.setMaxLines(1);
						ivMarketArrow.setImageResource(R.drawable.market_arrow_down);
					} else {
						isExpanded = true;
						tvSpeaker.setMaxLines(3);
						ivMarketArrow.setImageResource(R.drawable.market_arrow_up);
					}
					break;
				case R.id.rl_market_location:
					UIHelper.showMarketLocation(MarketDetailActivity.this, market);
					break;
				case R.id.rl_market_phone:
					UIHelper.dialPhone(MarketDetailActivity.this, market.getMarketPhone());
					break;
				case R.id.rl_market_comment:
					UIHelper.showShopEvaluateList(MarketDetailActivity.this, market.getUuid());
					break;
				case R.id.btn_collect:
					// user was read once in onCreate and may have been null then, so it is re-read
					// after a login check; without a login the star opens the login screen
					// instead.
					if(appContext.isLogin()){
						user = AppContext.user;
						isBtnFav = true;
						// isFav picks the action: a favourite is cancelled, anything else is set.
						if(isFav){
							new Thread(favCancelRunnable).start();
						} else {
							new Thread(favRunnable).start();
						}
					} else {
						UIHelper.showLoginActivity(MarketDetailActivity.this);
					}
					break;
				}
			}
		};
	}
	
	private Runnable detailRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				// A thrown AppException leaves market null, which the check below turns into
				// LOAD_FAILURE.
				market = ApiClient.getMarketDetails(appContext, uuid);
			} catch (AppException e) {
				e.printStackTrace();
			}
			if(null != market){
				handler.sendEmptyMessage(LOAD_SUCCESS);
			} else {
				handler.sendEmptyMessage(LOAD_FAILURE);
			}
		}
	};
	
	/**
	 * Created as a field at construction, so it is bound to the main thread's Looper;
	 * handleMessage therefore runs where views may be touched.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Closes the loading dialog that onCreate shows before starting detailRunnable.
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_FAILURE:
				UIHelper.ToastMessage(MarketDetailActivity.this, getResources()
						.getText(R.string.app_loading_fail).toString());
				break;
			case LOAD_SUCCESS:
				// fillData may in turn start commentRunnable when the market has evaluations.
				fillData(market);
				break;
			}
		};
	};
	
	private Runnable commentRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				// Fetches by uuid with the arguments 1 and 3; the result is shown as a short
				// preview above the row that opens the full list.
				commentList = ApiClient.getCommentList(appContext, uuid, 1, 3);
			} catch (AppException e) {
				e.printStackTrace();
			}
			// An empty or failed result sends LOAD_FAILURE, which commentHandler has no case for,
			// so nothing is added.
			if(null != commentList && commentList.size() >0){
				Message msg = new Message();
				msg.obj = commentList;
				msg.what = LOAD_SUCCESS;
				commentHandler.sendMessage(msg);
			} else {
				commentHandler.sendEmptyMessage(LOAD_FAILURE);
			}
		}
	};
	
	private Handler commentHandler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_SUCCESS:
				List<Comment> cList = (List<Comment>) msg.obj;
				int size = cList.size();
				for(int i=0; i< size; i++){
					Comment comment = cList.get(i);
					View view = View.inflate(MarketDetailActivity.this, R.layout.market_comment_list_item, null);
					TextView username = (TextView)view.findViewById(R.id.tv_comment_name);
					RatingBar ratingBar = (RatingBar)view.findViewById(R.id.rb_comment_rating);
					TextView commentTime = (TextView)view.findViewById(R.id.tv_comment_time);
					TextView commentContent = (TextView)view.findViewById(R.id.tv_comment_content);
					// A username stored as the string "null" is replaced by the phone with every
					// digit masked that has three digits on each side, e.g. 12345678901 becomes
					// 123*****901.
					username.setText(comment.getUsername().equals("null") ? comment.getPhone().replaceAll("(?<=\\d{3})\\d(?=\\d{3})", "*") : comment.getUsername());
					// Keeps the first 16 characters of the creation time; a shorter string throws
					// StringIndexOutOfBoundsException.
					commentTime.setText(comment.getCreateTime().substring(0,16));
					ratingBar.setRating((float)comment.getScore());
					// Content stored as the string "null" is shown as a fixed default praise text.
					commentContent.setText(comment.getContent().equals("null") ? "好评!" : comment.getContent());
					llShopComment.addView(view);
				}
				break;
			}
		};
	};
	
	private Runnable favoriteRunnable = new Runnable() {
		
		@Override
		public void run() {
			Operation operation = null;
			try {
				// user.uuid must be non-null; onCreate starts this only when user is set.
				operation = ApiClient.isMarketFavorite(appContext, user.uuid, uuid);
			} catch (AppException e) {
				e.printStackTrace();
			}
			if(operation != null && operation.status){
				favHandler.sendEmptyMessage(COLLECT_STAR_FULL);
			} else {
				favHandler.sendEmptyMessage(COLLECT_STAR_EMPTY);
			}
		}
	};
	
	private Runnable favRunnable = new Runnable() {
		
		@Override
		public void run() {
			Operation operation = null;
			try {
				operation = ApiClient.setMarketFavorite(appContext, user.uuid, uuid);
			} catch (AppException e) {
				e.printStackTrace();
			}
			// A failed set reports EMPTY, so the star stays empty.
			if(operation != null && operation.status){
				favHandler.sendEmptyMessage(COLLECT_STAR_FULL);
			} else {
				favHandler.sendEmptyMessage(COLLECT_STAR_EMPTY);
			}
		}
	};
	
	private Runnable favCancelRunnable = new Runnable() {
		
		@Override
		public void run() {
			Operation operation = null;
			try {
				operation = ApiClient.cancelMarketFavorite(appContext, user.uuid, uuid);
			} catch (AppException e) {
				e.printStackTrace();
			}
			// A failed cancel reports FULL, keeping the star filled; isFav then still reads true.
			if(operation != null && operation.status){
				favHandler.sendEmptyMessage(COLLECT_STAR_EMPTY);
			} else {
				favHandler.sendEmptyMessage(COLLECT_STAR_FULL);
			}
		}
	};
	
	private Handler favHandler = new Handler(){
		public void handleMessage(Message msg) {
			dlg.dismiss();
			super.handleMessage(msg);
			switch (msg.what) {
			case COLLECT_STAR_EMPTY:
				// The toast text follows the resulting star state alone, not which action was
				// requested.
				btnCollect.setBackgroundResource(R.drawable.btn_collect_empty);
				isFav = false;
				if(isBtnFav){
					UIHelper.ToastMessage(MarketDetailActivity.this, R.string.collect_market_failure);
				}
				break;
			case COLLECT_STAR_FULL:
				btnCollect.setBackgroundResource(R.drawable.btn_collect_full);
				isFav = true;
				if(isBtnFav){
					UIHelper.ToastMessage(MarketDetailActivity.this, R.string.collect_market_success);
				}
				break;
			}
		};
	};
}
