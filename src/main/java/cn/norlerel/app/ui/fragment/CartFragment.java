/*
 * Lists the carts read from the database in cartList, the list handed to the adapter; refresh
 * refills it in place and then notifies the adapter. A tap passes MarketCartListActivity a Market
 * holding only the shop's uuid, the flag isFromMarket false, and that shop's cart products.
 */
package cn.norlerel.app.ui.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.adapter.ListViewCartAdapter;
import cn.norlerel.app.api.DBOperate;
import cn.norlerel.app.bean.Cart;
import cn.norlerel.app.bean.Market;
import cn.norlerel.app.bean.Product;
import cn.norlerel.app.ui.MarketCartListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The Cart tab: the saved carts with a total above 0. A row opens that shop's cart, which loads
 * the shop's detail and writes its edits to the database; the list reloads when shown again.
 */
public class CartFragment extends Fragment {

	private List<Cart> cartList = new ArrayList<Cart>();
	private ListViewCartAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cart, container, false);
		// A tab has nothing to go back to, so the title bar's back button is hidden.
		v.findViewById(R.id.btn_back).setVisibility(View.GONE);
		((TextView) v.findViewById(R.id.acitivity_name)).setText(R.string.tab_cart);
		ListView lvCart = (ListView) v.findViewById(R.id.lv_cart);
		lvCart.setEmptyView(v.findViewById(R.id.tv_cart_empty));
		adapter = new ListViewCartAdapter(getActivity(), cartList, R.layout.cart_list_item);
		lvCart.setAdapter(adapter);
		lvCart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String shopuuid = cartList.get(position).getShopuuid();
				Market market = new Market();
				market.setUuid(shopuuid);
				Intent intent = new Intent(getActivity(), MarketCartListActivity.class);
				intent.putExtra("market", market);
				intent.putExtra("isFromMarket", false);
				intent.putParcelableArrayListExtra("productList",
						new ArrayList<Product>(DBOperate.getCartDetailList(getActivity(), shopuuid)));
				startActivity(intent);
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also fires while the tab is hidden behind another, so the reload is limited to
		// the visible tab; onHiddenChanged covers switching to it.
		if (!isHidden()) {
			refresh();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refresh();
		}
	}

	private void refresh() {
		cartList.clear();
		cartList.addAll(DBOperate.getCartList(getActivity()));
		adapter.notifyDataSetChanged();
	}
}
