/*
 * City record whose name can be changed later, while pinyi and the coordinates stay as built.
 * Being Serializable, it can be put in an Intent or Bundle.
 */
package cn.norlerel.app.bean;

import java.io.Serializable;

/**
 * 城市
 */
public class City implements Serializable {

	private String name;
	private String pinyi;
	private double latitude;
	private double longitude;

	public City(String name, String pinyi, double latitude, double longitude) {
		this.name = name;
		this.pinyi = pinyi;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyi() {
		return pinyi;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
