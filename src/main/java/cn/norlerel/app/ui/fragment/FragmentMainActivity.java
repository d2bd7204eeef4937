package cn.norlerel.app.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.RadioGroup;

import cn.norlerel.app.R;

/**
 * The main screen: Home, Cart and Mine tabs over one container. Each tab's fragment is added the
 * first time it is chosen and then only shown or hidden, so Home keeps its state.
 */
public class FragmentMainActivity extends Activity {

	/**
	 * Array order is the tab order: 0 home, 1 cart, 2 mine. showTab and the listener rely on it.
	 */
	private static final String[] TAGS = { "home", "cart", "mine" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tabs);
		RadioGroup tabs = (RadioGroup) findViewById(R.id.rg_tabs);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than cart or mine falls back to Home.
				showTab(checkedId == R.id.tab_cart ? 1 : checkedId == R.id.tab_mine ? 2 : 0);
			}
		});
		// After a recreation the fragment manager restores the tabs itself.
		if (savedInstanceState == null) {
			showTab(0);
		}
	}

	private void showTab(int index) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < TAGS.length; i++) {
			Fragment f = fm.findFragmentByTag(TAGS[i]);
			// Tabs are hidden rather than removed, so each fragment keeps its views and state.
			if (i != index) {
				if (f != null) {
					ft.hide(f);
				}
			} else if (f == null) {
				ft.add(R.id.fragment_container, i == 0 ? new HomeFragment()
						: i == 1 ? new CartFragment() : new MineFragment(), TAGS[i]);
			} else {
				ft.show(f);
			}
		}
		ft.commit();
	}
}
