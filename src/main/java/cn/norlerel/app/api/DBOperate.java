/*
 * Static helpers that store and read the app's local SQLite data: a city table, search history,
 * and a shopping cart split into cart rows keyed by shopuuid and cart_detail rows keyed by
 * productuuid. Every method builds its own DBHelper, opens a writable database, runs one or two
 * statements and closes it, so no connection or state is kept between calls. Readers map cursor
 * columns by position into City, SearchHistory, Cart and Product beans. Some methods call
 * createDataBase before opening. An IOException from it is printed, and the method then either
 * returns an empty or default result or goes on to open the database.
 */
package cn.norlerel.app.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.norlerel.app.bean.Cart;
import cn.norlerel.app.bean.City;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.bean.SearchHistory;
import cn.norlerel.app.common.DBHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作类
 * 
 */
public class DBOperate {

	/**
	 * 获取城市列表
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<City> getCityList(Context context) {
		// Any IOException from createDataBase skips the query, so callers get an empty list rather
		// than an exception.
		DBHelper helper = new DBHelper(context);
		ArrayList<City> cityList = new ArrayList<City>();
		try {
			helper.createDataBase();
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor cursor = db.rawQuery("select * from city", null);
			while (cursor.moveToNext()) {
				// Columns are read by position: index 0 is skipped, 1 and 2 are strings, and 3 and
				// 4 are doubles, in the order the City constructor takes them.
				City cityInfo = new City(cursor.getString(1),
						cursor.getString(2), cursor.getDouble(3),
						cursor.getDouble(4));
				cityList.add(cityInfo);
			}
			cursor.close();
			db.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cityList;
	}

	/**
	 * 获取搜索历史记录
	 * 
	 * @param searchHistoryList
	 * @param context
	 * @return
	 */
	public static List<SearchHistory> getSearchHistoryList(
			List searchHistoryList, Context context) {
		// The query runs only when the caller passes null. A non-null list is returned as is, so a
		// caller can keep the list and pass it back to avoid rereading the table.
		if (searchHistoryList == null) {
			searchHistoryList = new ArrayList<SearchHistory>();
			DBHelper helper = new DBHelper(context);
			try {
				helper.createDataBase();
				SQLiteDatabase db = helper.getWritableDatabase();
				// Rows come back highest id first, so ids 1, 2 and 3 come back as 3, 2, 1. Only
				// column 1 is kept from each row.
				Cursor cursor = db
						.rawQuery(
								"select * from search_history order by id desc",
								null);
				while (cursor.moveToNext()) {
					SearchHistory searchHistory = new SearchHistory(
							cursor.getString(1));
					searchHistoryList.add(searchHistory);
				}
				cursor.close();
				db.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return searchHistoryList;
	}

	/**
	 * 删除历史记录
	 * 
	 * @param context
	 */
	public static void delSearchHistory(Context context) {
		// Clears every search history row. This method does not call createDataBase first.
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from search_history");
		db.close();
	}

	/**
	 * 判断是否已经存在
	 * 
	 * @param keywords
	 * @param context
	 * @return
	 */
	public static boolean isSearchContentExists(String keywords, Context context) {
		boolean isExists = false;
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// The keyword is bound as a parameter, and one matching row is enough to return true.
		Cursor cursor = db.rawQuery(
				"select * from search_history where search_content = ?",
				new String[] { keywords });
		if (cursor.moveToNext())
			isExists = true;
		cursor.close();
		db.close();
		return isExists;
	}

	/**
	 * 添加搜索历史记录
	 * 
	 * @param keywords
	 * @param ctx
	 */
	public static void addSearchHistory(String keywords, Context ctx) {
		DBHelper helper = new DBHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Only search_content is supplied, so the other columns take their table defaults.
		db.execSQL("insert into search_history(search_content) values(?)",
				new Object[] { keywords });
		db.close();
	}

	/**
	 * 初始化购物车
	 * 
	 * @param cart
	 * @param context
	 * @return
	 */
	public static int createCart(Cart cart, Context context) {
		DBHelper helper = new DBHelper(context);
		try {
			helper.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		// Inserts a single cart row and does not check for an existing row with the same shopuuid.
		db.execSQL(
				"insert into cart(shopuuid, shopname, totalprice, imagepath, createtime ) values(?,?,?,?,?)",
				new Object[] { cart.getShopuuid(), cart.getShopName(),
						cart.getTotalPrice(), cart.getImagePath(),
						cart.getCreateTime() });
		// last_insert_rowid() gives the rowid of the insert just made on this connection.
		// Selecting it from cart yields one identical row per cart row, so the first one is taken,
		// and 0 is returned if no row comes back.
		Cursor cursor = db.rawQuery("select last_insert_rowid() from cart",
				null);
		int cartId = 0;
		if (cursor.moveToFirst()) {
			cartId = cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return cartId;
	}

	/**
	 * 添加购物车详情
	 * 
	 * @param shopuuid
	 * @param product
	 * @param context
	 */
	public static void addCartItem(String shopuuid, Product product,
			Context context) {
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// The shopuuid argument ties the item to its cart row, which is the key that delCart and
		// getCartDetailList match on.
		db.execSQL(
				"insert into cart_detail(shopuuid, productuuid, num, price, bigimage, smallimage, name, description ) values(?,?,?,?,?,?,?,?)",
				new Object[] { shopuuid, product.getUuid(),
						product.getBuyNum(), product.getPrice(),
						product.getBigImage(), product.getSmallImage(),
						product.getTitle(), product.getDescription() });
		db.close();
	}

	/**
	 * 查询总金额大于0的购物车列表
	 * 
	 * @param context
	 * @return
	 */
	public static List<Cart> getCartList(Context context) {
		List<Cart> cartList = new ArrayList<Cart>();
		DBHelper helper = new DBHelper(context);
		try {
			helper.createDataBase();
			SQLiteDatabase db = helper.getWritableDatabase();
			// Carts whose total is 0 or less are left out, so setting a total to 0 through
			// updateCartTotalPrice hides the cart without deleting it.
			Cursor cursor = db
					.rawQuery(
							"select * from cart where totalprice > 0 order by id desc",
							null);
			while (cursor.moveToNext()) {
				Cart cart = new Cart();
				// Positions assume the table order id, shopuuid, shopname, totalprice, createtime,
				// imagepath. This differs from the column list named in createCart's insert.
				cart.setId(cursor.getInt(0));
				cart.setShopuuid(cursor.getString(1));
				cart.setShopName(cursor.getString(2));
				cart.setTotalPrice(cursor.getDouble(3));
				cart.setCreateTime(cursor.getString(4));
				cart.setImagePath(cursor.getString(5));
				cartList.add(cart);
			}
			cursor.close();
			db.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return cartList;
	}

	/**
	 * Returns the detail rows of one cart, highest id first, as Product beans. Column positions
	 * follow the cart_detail insert in addCartItem, with id at 0.
	 */
	public static List<Product> getCartDetailList(Context context,
			String shopuuid) {
		List<Product> cartDetailList = new ArrayList<Product>();
		DBHelper helper = new DBHelper(context);
		try {
			helper.createDataBase();
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor cursor = db.rawQuery(
					"select * from cart_detail where shopuuid = ? order by id desc",
					new String[] { shopuuid });
			while (cursor.moveToNext()) {
				Product product = new Product();
				product.setId(cursor.getInt(0));
				product.setShopUuid(cursor.getString(1));
				product.setUuid(cursor.getString(2));
				product.setBuyNum(cursor.getInt(3));
				product.setPrice(cursor.getDouble(4));
				product.setBigImage(cursor.getString(5));
				product.setSmallImage(cursor.getString(6));
				product.setTitle(cursor.getString(7));
				product.setDescription(cursor.getString(8));
				cartDetailList.add(product);
			}
			cursor.close();
			db.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return cartDetailList;
	}

	/**
	 * 查找当前的一条产品信息
	 * 
	 * @param context
	 * @param productuuid
	 * @return
	 */
	public static Product getCartItemDetail(Context context, String productuuid) {
		// An empty Product is returned when no row matches. If several rows share the productuuid,
		// the loop leaves the last row's values.
		Product product = new Product();
		DBHelper helper = new DBHelper(context);
		try {
			helper.createDataBase();
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor cursor = db.rawQuery(
					"select * from cart_detail where productuuid = ?",
					new String[] { String.valueOf(productuuid) });
			while (cursor.moveToNext()) {
				product.setId(cursor.getInt(0));
				product.setShopUuid(cursor.getString(1));
				product.setUuid(cursor.getString(2));
				product.setBuyNum(cursor.getInt(3));
				product.setPrice(cursor.getDouble(4));
				product.setBigImage(cursor.getString(5));
				product.setSmallImage(cursor.getString(6));
				product.setTitle(cursor.getString(7));
				product.setDescription(cursor.getString(8));
			}
			cursor.close();
			db.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return product;
	}

	/**
	 * 删除购物车详情
	 * 
	 * @param context
	 * @param productUuid
	 */
	public static void delCartDetail(Context context, String productUuid) {
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Deletes by productuuid alone, so a product present in more than one cart is removed from
		// all of them.
		db.execSQL("delete from cart_detail where productuuid =?",
				new String[] { productUuid });
		db.close();
	}

	/**
	 * 更新购物车总金额
	 * 
	 * @param context
	 * @param shopuuid
	 * @param totalPrice
	 */
	public static void updateCartTotalPrice(Context context, String shopuuid,
			double totalPrice) {
		DBHelper helper = new DBHelper(context);
		try {
			helper.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		// Every cart row with this shopuuid gets the new total.
		db.execSQL("update cart set totalprice = ? where shopuuid = ?",
				new Object[] { totalPrice, shopuuid });
		db.close();
	}

	/**
	 * 更新商品数量
	 * 
	 * @param context
	 * @param productuuid
	 * @param num
	 */
	public static void updateCartDetailNum(Context context, String productuuid,
			int num) {
		DBHelper helper = new DBHelper(context);
		try {
			helper.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		// Sets the quantity on every detail row with this productuuid, whichever cart it belongs
		// to.
		db.execSQL("update cart_detail set num = ? where productuuid = ?",
				new Object[] { num, productuuid });
		db.close();
	}

	/**
	 * 判断shopuuid是否存在
	 * 
	 * @param shopuuid
	 * @param context
	 * @return
	 */
	public static boolean isCartExists(String shopuuid, Context context) {
		boolean isExists = false;
		DBHelper helper = new DBHelper(context);
		try {
			helper.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from cart where shopuuid = ?",
				new String[] { shopuuid });
		if (cursor.moveToNext())
			isExists = true;
		cursor.close();
		db.close();
		return isExists;
	}

	/**
	 * 判断产品详情是否存在
	 * 
	 * @param productuuid
	 * @param context
	 * @return
	 */
	public static boolean isCartDetailExists(String productuuid, Context context) {
		boolean isExists = false;
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"select * from cart_detail where productuuid = ?",
				new String[] { productuuid });
		if (cursor.moveToNext())
			isExists = true;
		cursor.close();
		db.close();
		return isExists;
	}

	/**
	 * 删除购物车
	 * 
	 * @param context
	 * @param shopuuid
	 */
	public static void delCart(Context context, String shopuuid) {
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes the cart row first, then its detail rows, both matched on shopuuid.
		db.execSQL("delete from cart where shopuuid =?",
				new String[] { shopuuid });
		db.execSQL("delete from cart_detail where shopuuid =?",
				new String[] { shopuuid });
		db.close();
	}
}
