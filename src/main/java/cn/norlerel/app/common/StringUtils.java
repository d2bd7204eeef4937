package cn.norlerel.app.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 字符串工具类
 */
public class StringUtils {

	/** null, "" or only whitespace */
	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}

	/** 11-digit mainland mobile number starting with 1 */
	public static boolean isPhoneNum(String input) {
		return input != null && input.matches("1\\d{10}");
	}

	public static int toInt(String str, int defValue) {
		try {
			// Null, blank or non-numeric input gives defValue.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	/** metres as "850米" below 1000, else "1.5公里" */
	public static String friendly_distance(double metres) {
		if (metres < 1000) {
			return Math.round(metres) + "米";
		}
		// Rounds to 0.1 km: 1549 m gives round(15.49) = 15, then 1.5公里.
		return Math.round(metres / 100) / 10.0 + "公里";
	}

	/**
	 * Whether now lies between start and end ("HH:mm", both ends included). An end before the start
	 * passes midnight; "00:00"-"23:59" or "00:00"-"24:00" is open all day.
	 */
	public static boolean isMarketOpen(String start, String end) {
		Calendar now = Calendar.getInstance();
		// Minutes since midnight, 0 to 1439.
		int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		int from = toMinutes(start);
		int to = toMinutes(end);
		if (from <= to) {
			return current >= from && current <= to;
		}
		// Overnight span: for "22:00"-"02:00", from is 1320 and to is 120. So 01:00 (60) is open
		// and 12:00 is not.
		return current >= from || current <= to;
	}

	private static int toMinutes(String time) {
		String[] parts = time.trim().split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	/** 宁波市 gives 宁波 */
	public static String parseCityName(String city) {
		return city.endsWith("市") ? city.substring(0, city.length() - 1) : city;
	}

	/** Text of an order status (OrderType's codes 0 to 4) */
	public static String show_orderType(int status) {
		switch (status) {
		case 0:
			return "待付款";
		case 1:
			return "待发货";
		case 2:
			return "待领取";
		case 3:
			return "待评价";
		case 4:
			return "已完成";
		default:
			return "";
		}
	}

	public static String getCurrentDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
