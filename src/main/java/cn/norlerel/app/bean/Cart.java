/*
 * Plain mutable holder for one cart's summary, with no parsing or checks; every field is set and
 * read through accessors.
 */
package cn.norlerel.app.bean;

/**
 * 本地购物车（每个商户一个）
 */
public class Cart {

	/**
	 * Stays 0 until setId is called.
	 */
	private int id;
	private String shopuuid;
	private String shopName;
	private double totalPrice;
	/**
	 * Held as text only; no date parsing happens here.
	 */
	private String createTime;
	private String imagePath;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getShopuuid() {
		return shopuuid;
	}

	public void setShopuuid(String shopuuid) {
		this.shopuuid = shopuuid;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
