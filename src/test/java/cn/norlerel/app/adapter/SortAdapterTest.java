/*
 * Checks PinyinComparator's order and how SortAdapter lays out a city list. It puts a located-city
 * row at position 0, shifting the given cities down by one, and uses a second view type for that
 * row. Sections are looked up by first letter, and rows are bound with a letter header on the
 * first city of each letter. The located row depends on app properties: without a local city it
 * shows a fallback text and a City with no name. Once local_city is set and the list refreshed, it
 * holds that city with the stored coordinates.
 */
package cn.norlerel.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.norlerel.app.AppContext;
import cn.norlerel.app.R;
import cn.norlerel.app.bean.City;
import cn.norlerel.app.common.PinyinComparator;

@RunWith(RobolectricTestRunner.class)
public class SortAdapterTest {

	/**
	 * The last two arguments are the same for every city built here.
	 */
	static City city(String name, String pinyin) {
		return new City(name, pinyin, 1, 2);
	}

	/** "@" sorts first, "#" last, the rest by pinyin. */
	@Test
	public void pinyinOrder() {
		// The input is mixed so that the "@" and "#" entries must move to the ends.
		List<City> cities = new ArrayList<City>(Arrays.asList(city("舟山", "zhoushan"), city("#", "#"),
				city("长沙", "changsha"), city("@", "@"), city("北京", "beijing"), city("成都", "chengdu")));
		Collections.sort(cities, new PinyinComparator());
		StringBuilder order = new StringBuilder();
		for (City c : cities) {
			order.append(c.getName()).append(' ');
		}
		// The trailing space comes from the append after each name.
		assertEquals("@ 北京 长沙 成都 舟山 # ", order.toString());
	}

	/** Row 0 is the located city; each letter's first row shows the letter header. */
	@Test
	public void locatedCityAndSections() {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		app.setProperty("current_latitude", "29.8683");
		app.setProperty("current_longitude", "121.544");
		List<City> cities = Arrays.asList(city("北京", "beijing"), city("长沙", "changsha"), city("成都", "chengdu"));
		SortAdapter adapter = new SortAdapter(app, cities);
		// Three cities plus the located row.
		assertEquals(4, adapter.getCount());
		assertEquals(1, adapter.getItemViewType(0));
		assertEquals(0, adapter.getItemViewType(2));
		// Position 3 holds the third city, which starts with C.
		assertEquals('C', adapter.getSectionForPosition(3));
		// The first C city sits at position 2; a letter with no city gives -1.
		assertEquals(2, adapter.getPositionForSection('C'));
		assertEquals(-1, adapter.getPositionForSection('Z'));

		View located = adapter.getView(0, null, null);
		// No local_city property has been set yet, so the located row shows the fallback.
		assertEquals("定位失败", ((TextView) located.findViewById(R.id.lng_city)).getText().toString());
		assertNull(((City) adapter.getItem(0)).getName());
		app.setProperty("local_city", "宁波");
		adapter.updateListView(cities);
		adapter.getView(0, located, null);
		City first = (City) adapter.getItem(0);
		// Row 0 now has the city name and the coordinates stored at the start of the test.
		assertEquals("宁波", first.getName());
		assertEquals(29.8683, first.getLatitude(), 1e-9);
		assertEquals(121.544, first.getLongitude(), 1e-9);

		View changsha = adapter.getView(2, null, null);
		assertEquals(View.VISIBLE, changsha.findViewById(R.id.catalog).getVisibility());
		assertEquals("C", ((TextView) changsha.findViewById(R.id.catalog)).getText().toString());
		// Rebinding the same view for the second C city hides the header, so a reused view's
		// header is reset.
		View chengdu = adapter.getView(3, changsha, null);
		assertEquals(View.GONE, chengdu.findViewById(R.id.catalog).getVisibility());
		assertEquals("成都", ((TextView) chengdu.findViewById(R.id.title)).getText().toString());
	}
}
