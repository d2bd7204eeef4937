/*
 * Checks three parsers against small inputs written inline: market-list JSON, category-list JSON,
 * and the XML version file read from a byte stream. Each test calls a static parse method and
 * asserts on the getters of the bean it returns, running under Robolectric.
 */
package cn.norlerel.app.api;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.norlerel.app.bean.MarketList;
import cn.norlerel.app.bean.ProductCategory;
import cn.norlerel.app.bean.Update;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	@Test
	public void marketListReadsDataList() throws Exception {
		// The JSON uses unquoted keys and single-quoted strings, which the lenient org.json parser
		// accepts.
		MarketList list = MarketList.parse(new JSONObject(
				"{status:true,msg:'',dataList:[{uuid:'m1',name:'超市',distance:120,marketStatus:'stop'}]}"));
		assertEquals(1, list.getMarketList().size());
		assertEquals("超市", list.getMarketList().get(0).getName());
		// The distance is compared as a double with zero tolerance, so 120 must come back exactly.
		assertEquals(120, list.getMarketList().get(0).getDistance(), 0);
		// A false status yields an empty list even though dataList holds an entry, so parse checks
		// status before reading items.
		assertEquals(0, MarketList.parse(new JSONObject("{status:false,msg:'x',dataList:[{}]}")).getMarketList().size());
	}

	@Test
	public void categoriesStartWithAll() throws Exception {
		List<ProductCategory> list = ProductCategory.parseList(new JSONObject(
				"{status:true,dataList:[{uuid:'c1',name:'水果',productnumber:3}]}"));
		// The parser puts an all-categories entry first, so one server item gives a size of two
		// and moves the server item to index 1.
		assertEquals(2, list.size());
		assertEquals("全部", list.get(0).getName());
		assertEquals("c1", list.get(1).getUuid());
		assertEquals(3, list.get(1).getProductNumber());
	}

	@Test
	public void updateReadsVersionFile() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><norlerel><android><versionCode>2</versionCode>"
				+ "<versionName>1.1</versionName><downloadUrl>http://127.0.0.1/a.apk</downloadUrl>"
				+ "<updateLog>修复</updateLog></android></norlerel>";
		// The bytes are encoded as UTF-8 to match the XML declaration, so the Chinese update log
		// survives the round trip.
		Update update = Update.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals(2, update.getVersionCode());
		assertEquals("1.1", update.getVersionName());
		assertEquals("http://127.0.0.1/a.apk", update.getDownloadUrl());
		assertEquals("修复", update.getUpdateLog());
	}
}
