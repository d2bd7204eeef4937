/*
 * Each show method builds an explicit intent for one screen and starts it from the given context.
 * The methods without arguments go through show; the rest attach extras under the keys
 * "shop_type", "market", "uuid", "status", "order" and "productList", which must match what those
 * screens read. Renaming a key here means changing the target screen along with it. None of the
 * intents carries a new-task flag, so callers pass an Activity context.
 */
package cn.norlerel.app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.norlerel.app.R;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.Order;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.ui.AddressManageActivity;
import cn.norlerel.app.ui.ApplyJoinActivity;
import cn.norlerel.app.ui.FeedbackActivity;
import cn.norlerel.app.ui.ForgetPasswordActivity;
import cn.norlerel.app.ui.LoginActivity;
import cn.norlerel.app.ui.MarketCollectActivity;
import cn.norlerel.app.ui.MarketDetailActivity;
import cn.norlerel.app.ui.MarketListActivity;
import cn.norlerel.app.ui.MarketLocationActivity;
import cn.norlerel.app.ui.MarketMapActivity;
import cn.norlerel.app.ui.MarketProductsListActivity;
import cn.norlerel.app.ui.OrderDetailActivity;
import cn.norlerel.app.ui.OrderEvaluateActivity;
import cn.norlerel.app.ui.OrderListActivity;
import cn.norlerel.app.ui.OrderSuccessActivity;
import cn.norlerel.app.ui.PwdModifyActivity;
import cn.norlerel.app.ui.RegisterActivity;
import cn.norlerel.app.ui.SearchActivity;
import cn.norlerel.app.ui.SettingActivity;
import cn.norlerel.app.ui.ShopEvaluateActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Toasts, the loading dialog, dialing, and the intents that open each screen with the extras it
 * reads.
 */
public class UIHelper {

	/**
	 * Short toast; the int overload below takes a string resource id instead of text.
	 */
	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	public static void ToastMessage(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * time is passed straight to Toast, so it should be LENGTH_SHORT or LENGTH_LONG.
	 */
	public static void ToastMessage(Context cont, String msg, int time) {
		Toast.makeText(cont, msg, time).show();
	}

	/**
	 * Shows the dialog (callers may have shown it already) with a spinner and the message.
	 */
	public static void showLoadingDialog(AlertDialog dlg, Context context, int msgId) {
		// show comes first: an AlertDialog installs its own layout when first shown, which would
		// replace content set earlier, so the window is used only after that.
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.loading_dialog);
		((TextView) window.findViewById(R.id.tv_loading_msg)).setText(context.getString(msgId));
	}

	public static void dialPhone(Context context, String phone) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call, so no call permission is needed.
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	/**
	 * Starts cls with no extras; used by every screen that takes no arguments.
	 */
	private static void show(Context context, Class<?> cls) {
		context.startActivity(new Intent(context, cls));
	}

	public static void showLoginActivity(Context context) {
		show(context, LoginActivity.class);
	}

	public static void showRegistActivity(Context context) {
		show(context, RegisterActivity.class);
	}

	public static void showForgetPassword(Context context) {
		show(context, ForgetPasswordActivity.class);
	}

	public static void showPwdModifyActivity(Context context) {
		show(context, PwdModifyActivity.class);
	}

	public static void showAddressManage(Context context) {
		show(context, AddressManageActivity.class);
	}

	public static void showMarketCollect(Context context) {
		show(context, MarketCollectActivity.class);
	}

	public static void showFeedback(Context context) {
		show(context, FeedbackActivity.class);
	}

	public static void showApplyJoin(Context context) {
		show(context, ApplyJoinActivity.class);
	}

	public static void showSearch(Context context) {
		show(context, SearchActivity.class);
	}

	public static void showSetting(Context context) {
		show(context, SettingActivity.class);
	}

	/** shopType: 0 markets, 1 restaurants. */
	public static void showMarketList(Context context, int shopType) {
		context.startActivity(new Intent(context, MarketListActivity.class).putExtra("shop_type", shopType));
	}

	public static void showMarketMap(Context context, int shopType) {
		// Takes the same shop_type codes as showMarketList.
		context.startActivity(new Intent(context, MarketMapActivity.class).putExtra("shop_type", shopType));
	}

	public static void showMarketProductList(Context context, Market market) {
		// Both this and showMarketLocation pass the whole market object under "market".
		context.startActivity(new Intent(context, MarketProductsListActivity.class).putExtra("market", market));
	}

	/** Either the market or its uuid; the detail screen loads the market by uuid when it is null. */
	public static void showMarketDetail(Context context, Market market, String uuid) {
		Intent intent = new Intent(context, MarketDetailActivity.class);
		// Both extras are always set, one possibly null; the receiving screen decides which one to
		// use.
		intent.putExtra("market", market);
		intent.putExtra("uuid", uuid);
		context.startActivity(intent);
	}

	public static void showMarketLocation(Context context, Market market) {
		context.startActivity(new Intent(context, MarketLocationActivity.class).putExtra("market", market));
	}

	public static void showShopEvaluateList(Context context, String uuid) {
		// The same "uuid" key carries an order's uuid in showOrderDetail, so each screen reads it
		// in its own sense.
		context.startActivity(new Intent(context, ShopEvaluateActivity.class).putExtra("uuid", uuid));
	}

	/** status: an OrderType value ("" for all). */
	public static void showOrderList(Context context, String status) {
		// The code travels as a String, so receivers read it with getStringExtra.
		context.startActivity(new Intent(context, OrderListActivity.class).putExtra("status", status));
	}

	public static void showOrderDetail(Context context, String uuid) {
		context.startActivity(new Intent(context, OrderDetailActivity.class).putExtra("uuid", uuid));
	}

	public static void showOrderEvaluate(Context context, Order order) {
		// The order is sent as a whole object, as in showOrderSuccess.
		context.startActivity(new Intent(context, OrderEvaluateActivity.class).putExtra("order", order));
	}

	public static void showOrderSuccess(Context context, Order order, List<Product> productList) {
		Intent intent = new Intent(context, OrderSuccessActivity.class);
		intent.putExtra("order", order);
		// putParcelableArrayListExtra needs an ArrayList, so the list is copied into one; Product
		// must be Parcelable, and a null list would throw here.
		intent.putParcelableArrayListExtra("productList", new ArrayList<Product>(productList));
		context.startActivity(intent);
	}
}
