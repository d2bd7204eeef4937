/*
 * Holds one merchant as returned by the server. parseMarketList reads a single JSON object into a
 * new instance. It takes every text field with optString and every number with a default of 0, so
 * a missing key never throws. Only uuid can be changed afterwards, and being Serializable lets the
 * object be put in an Intent or Bundle.
 */
package cn.norlerel.app.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 商户（超市或餐馆）
 */
public class Market implements Serializable {

	private String uuid;
	private String name;
	private String bigImage;
	private String address;
	private String marketPhone;
	private String noticeContent;
	/** "open"、"stop" 或其他（按营业时间判断） */
	private String marketStatus;
	/** 营业时间 "HH:mm" */
	private String startTime;
	private String endTime;
	private double score;
	private double serverScore;
	private double expressScore;
	/**
	 * Counts are read with optInt, so a missing value becomes 0.
	 */
	private int saleVolume;
	private int evaluateCount;
	/** 起送价 */
	private double startexpressprice;
	/** 配送费 */
	private double expressprice;
	/** 配送范围与距离，单位米 */
	private double expressRange;
	private double distance;
	/**
	 * Coordinates default to 0 when missing, which is also a valid point, so 0,0 alone does not
	 * show that the value was absent.
	 */
	private double latitude;
	private double longitude;

	/**
	 * Builds one Market from one JSON object; ApiClient.getMarketDetails calls it with a single
	 * data object.
	 */
	public static Market parseMarketList(JSONObject json) {
		Market m = new Market();
		m.uuid = json.optString("uuid");
		m.name = json.optString("name");
		m.bigImage = json.optString("bigImage");
		m.address = json.optString("address");
		m.marketPhone = json.optString("marketPhone");
		m.noticeContent = json.optString("noticeContent");
		m.marketStatus = json.optString("marketStatus");
		m.startTime = json.optString("startTime");
		m.endTime = json.optString("endTime");
		// Passing a fallback of 0 also yields 0 when the value is text that cannot be read as a
		// number.
		m.score = json.optDouble("score", 0);
		m.serverScore = json.optDouble("serverScore", 0);
		m.expressScore = json.optDouble("expressScore", 0);
		m.saleVolume = json.optInt("saleVolume");
		m.evaluateCount = json.optInt("evaluateCount");
		m.startexpressprice = json.optDouble("startexpressprice", 0);
		m.expressprice = json.optDouble("expressprice", 0);
		m.expressRange = json.optDouble("expressRange", 0);
		m.distance = json.optDouble("distance", 0);
		m.latitude = json.optDouble("latitude", 0);
		m.longitude = json.optDouble("longitude", 0);
		return m;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * This is the only setter, so every other field is fixed once parsed.
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public String getBigImage() {
		return bigImage;
	}

	public String getAddress() {
		return address;
	}

	public String getMarketPhone() {
		return marketPhone;
	}

	public String getNoticeContent() {
		return noticeContent;
	}

	public String getMarketStatus() {
		return marketStatus;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public double getScore() {
		return score;
	}

	public double getServerScore() {
		return serverScore;
	}

	public double getExpressScore() {
		return expressScore;
	}

	public int getSaleVolume() {
		return saleVolume;
	}

	public int getEvaluateCount() {
		return evaluateCount;
	}

	public double getStartexpressprice() {
		return startexpressprice;
	}

	public double getExpressprice() {
		return expressprice;
	}

	public double getExpressRange() {
		return expressRange;
	}

	public double getDistance() {
		return distance;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
