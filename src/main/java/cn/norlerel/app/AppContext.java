/*
 * Application object that holds the logged-in user in a static field and sets up the image loader
 * once at process start. It also forwards most data requests straight to ApiClient. Login stores
 * the user only when the server reports success, and it can remember the login id through
 * AppConfig. All location work shares one LocationClient that is built lazily, while each
 * getLocationClientOption call builds a new option set. The isRefresh flags are accepted but not
 * passed on, so every list call goes to the network.
 */
package cn.norlerel.app;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.norlerel.app.api.ApiClient;
import cn.norlerel.app.bean.Banner;
import cn.norlerel.app.bean.Comment;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.MarketList;
import cn.norlerel.app.bean.Operation;
import cn.norlerel.app.bean.Order;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.bean.ProductCategory;
import cn.norlerel.app.bean.User;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 全局应用程序类：登录用户、配置、定位客户端和服务器数据的入口。isRefresh 参数按调用方传入保留，不做离线缓存。
 */
public class AppContext extends Application {

	/** 当前登录用户，未登录时为 null */
	public static User user;
	/**
	 * Created on the first getLocationClient call and then reused for the life of the application,
	 * so every caller shares the same client.
	 */
	private LocationClient locationClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// The ImageLoader singleton must be initialised before any displayImage call, such as
		// those in ImageAdapter. Application.onCreate runs before any activity, so doing it here
		// guarantees that.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public boolean isLogin() {
		// user is static, so login state is shared by every caller in the process and is gone once
		// the process ends.
		return user != null;
	}

	public void Logout() {
		// Clears only the in-memory user; the login id remembered under user_username stays in
		// AppConfig.
		user = null;
	}

	/** 登录成功时保存用户；remember 时下次登录界面填入用户名 */
	public User loginVerify(String loginId, String md5Password, boolean remember) throws AppException, IOException {
		// A network or parse failure throws before user is touched, so a failed call leaves the
		// previous login state unchanged.
		User u = ApiClient.login(loginId, md5Password);
		// When status is false, the User is still returned to the caller but does not replace the
		// current user.
		if (u.status) {
			user = u;
			if (remember) {
				// Only the login id is saved, never the password.
				setProperty("user_username", loginId);
			}
		}
		return u;
	}

	public User register(Map<String, Object> params) throws AppException {
		return ApiClient.register(params);
	}

	public User resetPassword(Map<String, Object> params) throws AppException {
		return ApiClient.resetPassword(params);
	}

	public Operation changePassword(Map<String, Object> params) throws AppException {
		return ApiClient.changePassword(params);
	}

	public String getProperty(String key) {
		return AppConfig.get(this, key);
	}

	public void setProperty(String key, String value) {
		AppConfig.set(this, key, value);
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// With no active network the result is null, which counts as not connected; a network that
		// is still connecting counts as connected.
		return ni != null && ni.isConnectedOrConnecting();
	}

	public LocationClient getLocationClient() {
		if (locationClient == null) {
			locationClient = new LocationClient(this);
		}
		return locationClient;
	}

	public LocationClientOption getLocationClientOption() {
		LocationClientOption option = new LocationClientOption();
		// Asks for coordinates in the bd09ll system and for address details with each fix.
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		return option;
	}

	/** type: 0 超市，1 餐馆 */
	public MarketList getRecommendMarketList(int pageIndex, int pageSize, double latitude, double longitude, int type,
			boolean isRefresh) throws AppException {
		// Inside ApiClient, type 0 picks the supermarket endpoint and any other value picks the
		// restaurant one.
		return ApiClient.getRecommendMarketList(pageIndex, pageSize, latitude, longitude, type);
	}

	public List<Market> getMarketDataList(int pageIndex, int pageSize, double latitude, double longitude,
			boolean isRefresh, int type) throws AppException {
		// An empty keyword means no filtering, so this returns the plain nearby list for the given
		// type.
		return ApiClient.getMarketList(pageIndex, pageSize, latitude, longitude, type, "").getMarketList();
	}

	public List<Market> getMarketSearchList(int pageIndex, int pageSize, double latitude, double longitude,
			boolean isRefresh, String keyword) throws AppException {
		// Search always passes type 0, so it queries the supermarket list whatever the caller is
		// browsing.
		return ApiClient.getMarketList(pageIndex, pageSize, latitude, longitude, 0, keyword).getMarketList();
	}

	/** type: "" 全部，"0" 超市，"1" 餐馆 */
	public List<Market> getMarketFavoriteList(String userUuid, int pageIndex, int pageSize, boolean isRefresh,
			String type) throws AppException {
		return ApiClient.getMarketFavoriteList(userUuid, pageIndex, pageSize, type).getMarketList();
	}

	public List<ProductCategory> getCategoryList(String marketUuid) throws AppException {
		return ApiClient.getCategoryList(marketUuid);
	}

	public List<Product> getProductList(int pageIndex, int pageSize, String marketUuid, String categoryUuid,
			boolean isRefresh) throws AppException {
		// An empty keyword leaves only the category filter; getProductSearchList below does the
		// reverse, passing an empty category together with the keyword.
		return ApiClient.getProductList(pageIndex, pageSize, marketUuid, categoryUuid, "");
	}

	public List<Product> getProductSearchList(int pageIndex, int pageSize, String marketUuid, String keyword,
			boolean isRefresh) throws AppException {
		return ApiClient.getProductList(pageIndex, pageSize, marketUuid, "", keyword);
	}

	/** status: OrderType 的值，"" 为全部 */
	public List<Order> getOrderList(String userUuid, int pageIndex, int pageSize, boolean isRefresh, String status)
			throws AppException {
		return ApiClient.getOrderList(userUuid, pageIndex, pageSize, status);
	}

	public List<Comment> getCommentDataList(String marketUuid, int pageIndex, int pageSize, boolean isRefresh)
			throws AppException {
		// A reply with a false status gives an empty list rather than an exception, because
		// ApiClient turns it into no rows.
		return ApiClient.getCommentList(this, marketUuid, pageIndex, pageSize);
	}

	/** 未知的 Banner 返回标题为 null 的对象 */
	public Banner getBannerDetail(String uuid) throws AppException {
		return ApiClient.getBannerDetail(uuid);
	}

	public String getServiceProtocol() throws AppException {
		return ApiClient.getServiceProtocol();
	}
}
