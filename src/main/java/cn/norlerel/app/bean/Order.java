/*
 * Holds one order with its line items. parse copies each scalar value with optString, optInt or
 * optDouble, then adds one Product for each element of productList. When that array is missing,
 * the list stays empty rather than null.
 */
package cn.norlerel.app.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单；orderStatus 取 OrderType 的值 0 到 4，payMethod 0 货到付款、1 在线支付
 */
public class Order implements Serializable {

	private String uuid;
	private String num;
	/**
	 * A missing value reads as 0, the same as a real status 0.
	 */
	private int orderStatus;
	private int payMethod;
	private double totalMoney;
	private double expressPrice;
	private String createTime;
	private String name;
	private String phone;
	private String address;
	private String leaveword;
	private String marketUuid;
	private String marketName;
	private String marketImage;
	/**
	 * Created together with the object, so neither parse nor getProductList ever deals with null.
	 */
	private List<Product> productList = new ArrayList<Product>();

	public static Order parse(JSONObject json) {
		Order o = new Order();
		o.uuid = json.optString("uuid");
		o.num = json.optString("num");
		o.orderStatus = json.optInt("orderStatus");
		o.payMethod = json.optInt("payMethod");
		o.totalMoney = json.optDouble("totalMoney", 0);
		o.expressPrice = json.optDouble("expressPrice", 0);
		o.createTime = json.optString("createTime");
		o.name = json.optString("name");
		o.phone = json.optString("phone");
		o.address = json.optString("address");
		o.leaveword = json.optString("leaveword");
		o.marketUuid = json.optString("marketUuid");
		o.marketName = json.optString("marketName");
		o.marketImage = json.optString("marketImage");
		JSONArray products = json.optJSONArray("productList");
		// products != null is checked on every pass, so a missing array ends the loop at once
		// instead of throwing.
		for (int i = 0; products != null && i < products.length(); i++) {
			o.productList.add(Product.parse(products.optJSONObject(i)));
		}
		return o;
	}

	public String getUuid() {
		return uuid;
	}

	public String getNum() {
		return num;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public int getPayMethod() {
		return payMethod;
	}

	public double getTotalMoney() {
		return totalMoney;
	}

	public double getExpressPrice() {
		return expressPrice;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getAddress() {
		return address;
	}

	public String getLeaveword() {
		return leaveword;
	}

	public String getMarketUuid() {
		return marketUuid;
	}

	public String getMarketName() {
		return marketName;
	}

	public String getMarketImage() {
		return marketImage;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this order.
	 */
	public List<Product> getProductList() {
		return productList;
	}
}
