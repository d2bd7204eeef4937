// Stand-in for the Baidu location SDK (a device): one fix, read from the location.* settings.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String city;
	private final String address;

	BDLocation(double latitude, double longitude, String city, String address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
		this.address = address;
	}

	/** The fix the settings describe now; an unset city or address stays null. */
	static BDLocation fromSettings() {
		return new BDLocation(Double.parseDouble(System.getProperty("location.latitude", "29.8683")),
				Double.parseDouble(System.getProperty("location.longitude", "121.5440")),
				System.getProperty("location.city"), System.getProperty("location.address"));
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return address;
	}

	/** Accuracy in metres; the stand-in device always reports the same. */
	public float getRadius() {
		return 30f;
	}
}
