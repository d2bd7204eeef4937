/*
 * Server endpoint addresses held as string constants, most built by appending an API path to
 * URL_WEBSITE.
 */
package cn.norlerel.app.bean;

import java.io.Serializable;

/**
 * 配置服务器请求地址信息
 * 
 */
public class URLs implements Serializable {

	public static final String HTTP = "http://";
	/**
	 * Read once, when the class loads, from the market.url system property, with a built-in
	 * fallback. Every constant built from URL_WEBSITE follows that value.
	 */
	public final static String URL_WEBSITE = System.getProperty("market.url", "http://203.0.113.10/market");
	public final static String USER_LOGIN_URL = URL_WEBSITE + "/api/user/login";
	public final static String REGISTER_URL = URL_WEBSITE + "/api/user/register";
	public final static String RESTET_PASSWORD_URL = URL_WEBSITE
			+ "/api/user/resetPassword";
	public final static String CHANGE_PASSWORD_URL = URL_WEBSITE
			+ "/api/user/changePassword";
	/**
	 * Ends with the phone= query key, so the number is appended directly. No URL encoding happens
	 * here.
	 */
	public final static String GET_VERIFY_CODE_URL = URL_WEBSITE
			+ "/api/verify/sendCode?phone=";
	/**
	 * HOST is a fixed literal and is not derived from URL_WEBSITE.
	 */
	public final static String HOST = "www.portal.example";

	/**
	 * Can be overridden through the update.url system property, independently of market.url.
	 */
	public final static String UPDATE_VERSION = System.getProperty("update.url", "http://www.updates.example/app/MobileAppVersion.xml");

	public final static String BANNER_URL = URL_WEBSITE + "/api/banner/list";
	/**
	 * Ends with a slash so that an identifier can be appended to form the full path.
	 */
	public final static String BANNER_DETAILS = URL_WEBSITE
			+ "/api/banner/detail/";
	/**
	 * These two hosts are literals without a scheme, and they do not change when market.url is
	 * overridden.
	 */
	public final static String MARKET_URL_HOST = "203.0.113.10/market";
	public final static String MARKET_URL_API_HOST = "203.0.113.10/market/api";
	public final static String SERVICE_PROTOCAL = URL_WEBSITE
			+ "/api/service/getServiceProtocol";
	public final static String FEEDBACK_URL = URL_WEBSITE
			+ "/api/suggestion/submit";
	public final static String RECOMMEND_MARKET = URL_WEBSITE
			+ "/api/market/search/recommend";
	public final static String MARKET_APPLY = URL_WEBSITE + "/api/apply/submit";
	/**
	 * ADDRESS_MANAGE_LIST and ADDRESS_MANAGE_UPDATE end with a slash for an appended identifier,
	 * while ADDRESS_MANAGE_ADD and ADDRESS_MANAGE_DELETE do not.
	 */
	public final static String ADDRESS_MANAGE_LIST = URL_WEBSITE
			+ "/api/user/address/list/";
	public final static String ADDRESS_MANAGE_ADD = URL_WEBSITE
			+ "/api/user/address/add";
	public final static String ADDRESS_MANAGE_UPDATE = URL_WEBSITE
			+ "/api/user/address/update/";
	public final static String ADDRESS_MANAGE_DELETE = URL_WEBSITE
			+ "/api/user/address/delete";

	public final static String GET_DEFAULT_ADDRESS = URL_WEBSITE
			+ "/api/user/address/getDefaultAddress";
	public final static String MARKET_LIST = URL_WEBSITE
			+ "/api/market/search/list";
	public final static String MARKET_CATEGORY_LIST = URL_WEBSITE
			+ "/api/market/search/category";
	public final static String MARKET_PRODUCT_LIST = URL_WEBSITE
			+ "/api/market/search/productlist";
	public final static String MARKET_FAVORITE = URL_WEBSITE
			+ "/api/favorite/market/isFavorite";
	/**
	 * Ends with a slash, like BANNER_DETAILS, so the market identifier is appended after it.
	 */
	public final static String MARKET_DETAIL = URL_WEBSITE
			+ "/api/market/search/info/";
	public final static String MARKET_FAVORITE_LIST = URL_WEBSITE
			+ "/api/favorite/market/list";
	public final static String RECOMMEND_RESTAURANT = URL_WEBSITE
			+ "/api/restaurant/search/recommend";
	public final static String RESTAURANT_LIST = URL_WEBSITE
			+ "/api/restaurant/search/list";
	public final static String RESTAURANT_CATEGORY_LIST = URL_WEBSITE
			+ "/api/restaurant/search/category";
	public final static String RESTAURANT_PRODUCT_LIST = URL_WEBSITE
			+ "/api/restaurant/search/foodlist";

	public final static String CART_CREATE = URL_WEBSITE
			+ "/api/shopping/create";
	public final static String CART_LIST = URL_WEBSITE
			+ "/api/shopping/listAll";
	public final static String ORDER_COMMIT = URL_WEBSITE + "/api/order/create";
	/**
	 * Ends with uuid=, so the order uuid is concatenated directly onto it.
	 */
	public final static String ORDER_DETAIL = URL_WEBSITE
			+ "/api/order/info?uuid=";
	public final static String ORDER_LIST = URL_WEBSITE + "/api/order/list";
	public final static String MARKET_SET_FAVORITE = URL_WEBSITE
			+ "/api/favorite/market/submit";
	public final static String MARKET_CANCEL_FAVORITE = URL_WEBSITE
			+ "/api/favorite/market/removeFavorite";
	public final static String MARKET_COMMENT_LIST = URL_WEBSITE
			+ "/api/order/getMarketEvaluateDetailList";
	public final static String ORDER_EVALUATE_COMMIT = URL_WEBSITE
			+ "/api/order/evaluate";
	public final static String ORDER_CONFIRM = URL_WEBSITE
			+ "/api/order/setRecieve";
}
