/*
 * Holds one product, filled either from JSON by parse or from a Parcel by CREATOR, and written out
 * again by writeToParcel. parse reads text with optString and numbers with a default of 0. The
 * Parcel form also carries the id inherited from Entity. buyNum holds the units in a cart or
 * order, and it is the number ApiClient.submitOrder sends with each uuid.
 */
package cn.norlerel.app.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 商品；buyNum 为购物车或订单中的数量
 */
public class Product extends Entity implements Parcelable {

	private String uuid;
	private String shopUuid;
	private String title;
	private String summary;
	private String description;
	private String bigImage;
	private String smallImage;
	private double price;
	private int sellNum;
	private int buyNum;

	/**
	 * Needed by parse and CREATOR, which fill the fields directly after construction.
	 */
	public Product() {
	}

	public static Product parse(JSONObject json) {
		Product p = new Product();
		p.uuid = json.optString("uuid");
		p.shopUuid = json.optString("shopUuid");
		p.title = json.optString("title");
		p.summary = json.optString("summary");
		p.description = json.optString("description");
		p.bigImage = json.optString("bigImage");
		p.smallImage = json.optString("smallImage");
		p.price = json.optDouble("price", 0);
		p.sellNum = json.optInt("sellNum");
		// A missing buyNum reads as 0.
		p.buyNum = json.optInt("buyNum");
		return p;
	}

	/**
	 * Writes id, which is declared in Entity rather than in this class.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getShopUuid() {
		return shopUuid;
	}

	public void setShopUuid(String shopUuid) {
		this.shopUuid = shopUuid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBigImage() {
		return bigImage;
	}

	public void setBigImage(String bigImage) {
		this.bigImage = bigImage;
	}

	public String getSmallImage() {
		return smallImage;
	}

	public void setSmallImage(String smallImage) {
		this.smallImage = smallImage;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getSellNum() {
		return sellNum;
	}

	public int getBuyNum() {
		return buyNum;
	}

	public void setBuyNum(int buyNum) {
		this.buyNum = buyNum;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match createFromParcel read for read: id, the seven strings, price,
		// sellNum, then buyNum. A new field has to be added at the same place in both methods.
		dest.writeInt(id);
		dest.writeString(uuid);
		dest.writeString(shopUuid);
		dest.writeString(title);
		dest.writeString(summary);
		dest.writeString(description);
		dest.writeString(bigImage);
		dest.writeString(smallImage);
		dest.writeDouble(price);
		dest.writeInt(sellNum);
		dest.writeInt(buyNum);
	}

	/**
	 * Rebuilds a Product through the no-argument constructor, reading values in exactly the order
	 * writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
		@Override
		public Product createFromParcel(Parcel in) {
			Product p = new Product();
			p.id = in.readInt();
			p.uuid = in.readString();
			p.shopUuid = in.readString();
			p.title = in.readString();
			p.summary = in.readString();
			p.description = in.readString();
			p.bigImage = in.readString();
			p.smallImage = in.readString();
			p.price = in.readDouble();
			p.sellNum = in.readInt();
			p.buyNum = in.readInt();
			return p;
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
}
