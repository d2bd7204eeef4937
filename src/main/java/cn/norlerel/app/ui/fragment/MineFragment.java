/*
 * Shows the "mine" screen, switching between a logged-out panel and a logged-in panel, and sends
 * each menu tap to the matching screen through UIHelper. Tapping the order, collection, password
 * or address entries while logged out opens the login screen instead. The fragment also registers
 * a JPush tag built from the user's uuid. setTag posts the tag set to mHandler, and mHandler is
 * the one place that calls JPushInterface. On a 6002 result the callbacks post the same request
 * again after a minute. The shared "pushTag" preference records whether tags were sent, so
 * onResume registers only once per login, and logout resets it.
 */
package cn.norlerel.app.ui.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norlerel.app.AppConfig;
import cn.norlerel.app.AppContext;
import cn.norlerel.app.R;
import cn.norlerel.app.bean.User;
import cn.norlerel.app.common.ImageUtils;
import cn.norlerel.app.common.OrderType;
import cn.norlerel.app.common.UIHelper;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Views are looked up once in initView and reused by onResume and the logout dialog, so they stay
 * valid only while the inflated view exists.
 */
public class MineFragment extends Fragment{

	/**
	 * Root of the inflated layout; initView searches it for every child view, so it must be set
	 * first.
	 */
	private View view;
	private AppContext appContext;
	private RelativeLayout rlLoginSuccess, rlUnLogin,rlLogout;
	private LinearLayout llWait2Pay, llWait2get;
	private RelativeLayout rlPwdModify, rlOrder, rlCollect, rlFeedback, rlJoin, rlLinkService, rlAddressManage;
	private ImageButton btnSetting;
	private TextView tvName, tvScore, tvGrade;
	private ImageView ivUserHead;
	private Button btnLogin, btnReg;
	
	private static final String TAG = "Push";
	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Passing false leaves attaching the view to the container to the fragment manager.
		view = inflater.inflate(R.layout.fragment_mine, container, false);
		
		// AppContext is the application object; its login state gates most menu entries.
		appContext = (AppContext)getActivity().getApplication();
		// Must follow the inflate above, because initView reads the view field.
		initView();
		return view;
	}
	
	private void initView(){
		llWait2Pay = (LinearLayout)view.findViewById(R.id.ll_wait2pay);
		llWait2get = (LinearLayout)view.findViewById(R.id.ll_wait2get);
		
		rlPwdModify = (RelativeLayout)view.findViewById(R.id.rl_pwd_modify);
		rlOrder = (RelativeLayout)view.findViewById(R.id.rl_order);
		rlCollect = (RelativeLayout)view.findViewById(R.id.rl_collect);
		rlJoin = (RelativeLayout)view.findViewById(R.id.rl_join);
		rlFeedback = (RelativeLayout)view.findViewById(R.id.rl_feedback);
		rlLinkService = (RelativeLayout)view.findViewById(R.id.rl_linkservice);
		rlAddressManage = (RelativeLayout)view.findViewById(R.id.rl_address_manage);
		
		rlUnLogin = (RelativeLayout)view.findViewById(R.id.rl_unlogin);
		rlLoginSuccess = (RelativeLayout)view.findViewById(R.id.rl_login_success);
		
		tvName = (TextView)view.findViewById(R.id.mine_show_name);
		tvGrade = (TextView)view.findViewById(R.id.mine_grade);
		tvScore = (TextView)view.findViewById(R.id.mine_score);
		ivUserHead = (ImageView)view.findViewById(R.id.mine_user_head);
		
		btnSetting = (ImageButton)view.findViewById(R.id.btn_head_setting);
		btnLogin = (Button)view.findViewById(R.id.btn_login);
		btnReg = (Button)view.findViewById(R.id.btn_reg);
		
		rlLogout = (RelativeLayout)view.findViewById(R.id.rl_logout);
		
		rlPwdModify.setOnClickListener(clickListener);
		rlOrder.setOnClickListener(clickListener);
		rlCollect.setOnClickListener(clickListener);
		rlFeedback.setOnClickListener(clickListener);
		rlJoin.setOnClickListener(clickListener);
		rlLinkService.setOnClickListener(clickListener);
		rlAddressManage.setOnClickListener(clickListener);
		
		btnSetting.setOnClickListener(clickListener);
		rlLogout.setOnClickListener(clickListener);
		btnReg.setOnClickListener(clickListener);
		btnLogin.setOnClickListener(clickListener);
		llWait2Pay.setOnClickListener(clickListener);
		llWait2get.setOnClickListener(clickListener);
		
		// The placeholder head image is set only here, and onResume never replaces it with a user
		// image.
		Bitmap bd = BitmapFactory.decodeResource(getResources(), R.drawable.mine_no_head);
		ivUserHead.setImageBitmap(ImageUtils.toRoundCornerBitmap(bd, 1000));
	}
	
	/**
	 * The dialog is shown before its window gets the custom layout, so the buttons are looked up
	 * on the window rather than on a builder view.
	 */
	private void logoutDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(
				getActivity()).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.prompt_dialog);
		TextView tv = (TextView)window.findViewById(R.id.prompt_content);
		tv.setText(R.string.app_logout_confirm);
		Button btnOK = (Button) window.findViewById(R.id.btn_ok);
		btnOK.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Logs out, switches back to the logged-out panel and hides the logout row. It
				// then posts a tag built from a blank User and resets pushTag to false so that the
				// next login registers again in onResume.
				appContext.Logout();
				rlUnLogin.setVisibility(View.VISIBLE);
				rlLoginSuccess.setVisibility(View.GONE);
				rlLogout.setVisibility(View.GONE);
				alertDialog.dismiss();
				setTag(new User());
				SharedPreferences shared = AppConfig.getSharedPreferences(getActivity());
				shared.edit().putBoolean("pushTag", false).commit();
			}
		});
		Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}
	
	/**
	 * Only the logged-in case updates the views here; the logged-out state relies on the layout's
	 * initial visibility or on logoutDialog.
	 */
	@Override
	public void onResume() {
		super.onResume();
		User user = AppContext.user;
		if(appContext.isLogin() && user !=null){
			rlUnLogin.setVisibility(View.GONE);
			rlLoginSuccess.setVisibility(View.VISIBLE);
			tvName.setText(user.loginId);
			rlLogout.setVisibility(View.VISIBLE);
			// A stored true means tags were already posted for this login, so returning to the
			// fragment does not re-register.
			boolean tag = AppConfig.getSharedPreferences(getActivity()).getBoolean("pushTag", false);
			if(!tag){//判断本地标识是否设置过
				setTag(user);
			}
		}
	}
	
	/**
	 * Routes every registered view by id. Entries with personal data check isLogin first and
	 * otherwise open the login screen.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_reg://注册
				UIHelper.showRegistActivity(getActivity());
				break;
			case R.id.btn_login://登录
				UIHelper.showLoginActivity(getActivity());
				break;
			case R.id.btn_head_setting://系统设置
				UIHelper.showSetting(getActivity());
				break;
			case R.id.ll_wait2pay://待付款
				if(appContext.isLogin()){
					UIHelper.showOrderList(getActivity(),OrderType.ORDER_STATUS_PAY.getValue());
				}else{
					UIHelper.showLoginActivity(getActivity());
				}
				break;
			case R.id.ll_wait2get://待收货
				if(appContext.isLogin()){
					UIHelper.showOrderList(getActivity(),OrderType.ORDER_STATUS_GET.getValue());
				}else{
					UIHelper.showLoginActivity(getActivity());
				}
				break;
			case R.id.rl_pwd_modify://修改密码
				if(appContext.isLogin()){
					UIHelper.showPwdModifyActivity(getActivity());
				}else{
					UIHelper.showLoginActivity(getActivity());
				}
				break;
			case R.id.rl_address_manage://收货地址管理
				if(appContext.isLogin()){
					UIHelper.showAddressManage(getActivity());
				}else{
					UIHelper.showLoginActivity(getActivity());
				}
				break;
			case R.id.rl_order://订单查询
				if(appContext.isLogin()){
					UIHelper.showOrderList(getActivity(),OrderType.ORDER_STATUS_ALL.getValue());
				}else{
					UIHelper.showLoginActivity(getActivity());
				}
				break;
			case R.id.rl_collect://商品收藏
				if(appContext.isLogin()){
					UIHelper.showMarketCollect(getActivity());
				}else{
					UIHelper.showLoginActivity(getActivity());
				}
				break;
			case R.id.rl_feedback://意见反馈
				UIHelper.showFeedback(getActivity());
				break;
			case R.id.rl_join://我要合作
				UIHelper.showApplyJoin(getActivity());
				break;
			case R.id.rl_linkservice://联系客服
				// The number comes from a string resource, so changing it needs no code change.
				UIHelper.dialPhone(getActivity(),getResources().getString(R.string.app_phone));
				break;
			case R.id.rl_logout://退出登录
				logoutDialog();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Builds the tag set and hands it to mHandler rather than calling JPush directly, so the
	 * pushTag flag is written on the same path.
	 */
	private void setTag(User user){
		//用户编号转换成相应的标签，比如uuid=12，则tag对应的值为12_0
		String tag=user.uuid+"_"+0;
		Set<String> tagSet = new LinkedHashSet<String>();
		if (tag != null) {
			// The tag contains no comma, so the split yields one element; the LinkedHashSet would
			// keep several values in order without duplicates.
			String[] sArray = tag.split(",");
			for (String sTagItme : sArray) {
				tagSet.add(sTagItme);
			}
		}
		// 调用JPush API设置Tag
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, tagSet));
	}
	
	/**
	 * Handles results of alias requests. Only code 6002 is retried, and only while the network is
	 * connected; other failures are logged and dropped.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				if (appContext.isNetworkConnected()) {
					// 1000 * 60 = 60000 ms, so the alias request is posted again one minute later.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
				} else {
					Log.i(TAG, "No network");
				}
				break;
			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
				break;
			}
		}
	};
	
	/**
	 * Like mAliasCallback, but the retry reposts the same tag set as MSG_SET_TAGS, which also
	 * rewrites the pushTag flag.
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				if (appContext.isNetworkConnected()) {
					// Reuses the tags given to the callback, so the retry sends exactly the set
					// that timed out.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAGS, tags), 1000 * 60);
				} else {
					Log.i(TAG, "No network");
				}
				break;
			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}
		}
	};
	
	/**
	 * Created without a looper argument, so it runs on the looper of the thread that builds the
	 * fragment. Both first requests and delayed retries pass through it.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				Log.d(TAG, "Set alias in handler.");
				// Sends the alias with null tags.
				JPushInterface.setAliasAndTags(appContext, (String) msg.obj, null, mAliasCallback);
				break;
			case MSG_SET_TAGS:
				Log.d(TAG, "Set tags in handler.");
				SharedPreferences shared = AppConfig.getSharedPreferences(appContext);
				// The flag is stored before the JPush call. It records the login state when the
				// request was sent, not whether the request succeeded.
				shared.edit().putBoolean("pushTag", appContext.isLogin()).commit();
				// Sends the tags with a null alias, and the result is reported to mTagsCallback.
				JPushInterface.setAliasAndTags(appContext, null, (Set<String>) msg.obj, mTagsCallback);
				break;
				
			default:
				Log.i(TAG, "Unhandled msg - " + msg.what);
			}
		}
	};
}
