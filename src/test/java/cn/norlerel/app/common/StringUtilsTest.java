package cn.norlerel.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class StringUtilsTest {

	/**
	 * Now plus the given minutes as HH:mm; near midnight the result wraps to the other day.
	 */
	private static String clock(int minutesFromNow) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutesFromNow);
		return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	@Test
	public void marketHours() {
		assertTrue(StringUtils.isMarketOpen("00:00", "23:59"));
		// "24:00" is accepted as an end and counts as the end of the day.
		assertTrue(StringUtils.isMarketOpen("00:00", "24:00"));
		// one of these two windows passes midnight, whatever the time
		assertTrue(StringUtils.isMarketOpen(clock(-30), clock(30)));
		assertFalse(StringUtils.isMarketOpen(clock(30), clock(-30)));
		// a window ahead of now is closed; one from an hour ahead round to half an hour ahead is open
		assertFalse(StringUtils.isMarketOpen(clock(30), clock(60)));
		assertTrue(StringUtils.isMarketOpen(clock(60), clock(30)));
	}

	@Test
	public void texts() {
		assertEquals("850米", StringUtils.friendly_distance(850));
		// From 1000 metres on, kilometres with one decimal, so 1000 shows as "1.0公里"; below that,
		// whole metres.
		assertEquals("1.5公里", StringUtils.friendly_distance(1500));
		assertEquals("1.0公里", StringUtils.friendly_distance(1000));
		assertEquals("宁波", StringUtils.parseCityName("宁波市"));
		assertEquals("待付款", StringUtils.show_orderType(0));
		assertEquals("已完成", StringUtils.show_orderType(4));
		assertTrue(StringUtils.isPhoneNum("13800138000"));
		assertFalse(StringUtils.isPhoneNum("2380013800"));
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5.get32MD5("123456"));
	}
}
