/*
 * A delivery address that parse fills from one JSON object; the setters let an edit form change
 * every field but uuid, which only parse sets. Being Serializable, it can travel in an intent
 * extra.
 */
package cn.norlerel.app.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 收货地址
 */
public class UserAddress implements Serializable {

	private String uuid;
	private String address;
	private String linkman;
	/** 座机 */
	private String phone;
	/** 手机 */
	private String mobile;
	private boolean isDefault;
	private double addressLat;
	private double addressLng;

	public static UserAddress parse(JSONObject json) {
		UserAddress a = new UserAddress();
		// optString gives "" rather than null for a missing key, so the string getters return ""
		// for absent fields.
		a.uuid = json.optString("uuid");
		a.address = json.optString("address");
		a.linkman = json.optString("linkman");
		a.phone = json.optString("phone");
		a.mobile = json.optString("mobile");
		// A missing or non-boolean isDefault reads as false.
		a.isDefault = json.optBoolean("isDefault");
		// Coordinates default to 0 when absent or not numeric, so 0,0 stands for an address with
		// no position.
		a.addressLat = json.optDouble("addressLat", 0);
		a.addressLng = json.optDouble("addressLng", 0);
		return a;
	}

	public String getUuid() {
		return uuid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLinkman() {
		return linkman;
	}

	public void setLinkman(String linkman) {
		this.linkman = linkman;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public double getAddressLat() {
		return addressLat;
	}

	public void setAddressLat(double addressLat) {
		this.addressLat = addressLat;
	}

	public double getAddressLng() {
		return addressLng;
	}

	public void setAddressLng(double addressLng) {
		this.addressLng = addressLng;
	}
}
