package cn.norlerel.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.adapter.SortAdapter;
import cn.norlerel.app.api.DBOperate;
import cn.norlerel.app.bean.City;
import cn.norlerel.app.common.PinyinComparator;

import java.util.Collections;
import java.util.List;

/**
 * City picker: the located city first, then the database's cities by pinyin with letter headers.
 * A tap returns the chosen City under "city".
 */
public class CitySelectActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_select);
		((TextView) findViewById(R.id.acitivity_name)).setText(R.string.activity_city_select);
		List<City> cities = DBOperate.getCityList(this);
		// Sorted before the adapter gets the list, so the adapter sees it in pinyin order.
		Collections.sort(cities, new PinyinComparator());
		final SortAdapter adapter = new SortAdapter(this, cities);
		ListView lvCity = (ListView) findViewById(R.id.lv_city);
		lvCity.setAdapter(adapter);
		lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				City city = (City) adapter.getItem(position);
				// The located-city row has no name when location failed.
				if (city.getName() == null) {
					return;
				}
				// The result must be set before finish for the caller to receive it. City travels
				// as an extra, so it must be Serializable or Parcelable.
				setResult(RESULT_OK, new Intent().putExtra("city", city));
				finish();
			}
		});
	}
}
