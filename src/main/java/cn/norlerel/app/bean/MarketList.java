/*
 * Turns a server reply into a list of Market entries. The reply's status is read through a
 * separate MarketList built from the JSON, and only when it is true is each dataList element
 * parsed by Market.parseMarketList.
 */
package cn.norlerel.app.bean;

import cn.norlerel.app.AppException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketList extends Entity {

	private List<Market> marketList = new ArrayList<Market>();

	public MarketList() {
	}

	public MarketList(JSONObject json) {
		super(json);
	}

	public List<Market> getMarketList() {
		return marketList;
	}

	public static MarketList parse(JSONObject jsonMarketList)
			throws IOException, AppException {
		MarketList list = null;
		if (jsonMarketList == null) {
			list = new MarketList();
		} else {
			try {
				// The returned list is made with the no-argument constructor, so its own status
				// and message keep their defaults.
				list = new MarketList();
				// getJSONArray throws JSONException when dataList is missing or is not an array,
				// and the catch turns that into an AppException.
				if (jsonMarketList.getJSONArray("dataList") == null) {
					list = new MarketList();
				} else {
					JSONArray jsonlist = jsonMarketList
							.getJSONArray("dataList");
					MarketList data = new MarketList(jsonMarketList);
					if (data.status && jsonlist != null) {
						for (int i = 0; i < jsonlist.length(); i++) {
							JSONObject marketJson = jsonlist.getJSONObject(i);
							list.marketList.add(Market
									.parseMarketList(marketJson));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				throw AppException.parse(e);
			}
		}
		return list;
	}
}
