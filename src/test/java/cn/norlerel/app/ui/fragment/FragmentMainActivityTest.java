package cn.norlerel.app.ui.fragment;

import static cn.norlerel.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.norlerel.app.R;
import cn.norlerel.app.TestSupport;
import cn.norlerel.app.widget.ViewFlow;

@RunWith(RobolectricTestRunner.class)
public class FragmentMainActivityTest {

	/** Job 1: the launcher opens Home with the fix's city, the banners and 3 + 3 recommendations. */
	@Test
	public void startShowsCityBannersAndRecommendations() throws Exception {
		TestSupport.server("宁波市");
		final FragmentMainActivity activity = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
		final ViewGroup markets = (ViewGroup) activity.findViewById(R.id.rl_recommend_market);
		final ViewGroup restaurants = (ViewGroup) activity.findViewById(R.id.rl_recommend_rest);
		final ViewFlow banners = (ViewFlow) activity.findViewById(R.id.viewflow);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return markets.getChildCount() == 3 && restaurants.getChildCount() == 3 && banners.getChildCount() > 0;
			}
		});
		assertEquals("宁波", ((TextView) activity.findViewById(R.id.title_city)).getText().toString());
		assertEquals("鼓楼生鲜超市", ((TextView) markets.getChildAt(0).findViewById(R.id.iv_info_title)).getText().toString());
		assertEquals("休息中", ((TextView) restaurants.getChildAt(1).findViewById(R.id.tv_status)).getText().toString());
		assertEquals(android.view.View.VISIBLE, restaurants.getChildAt(1).findViewById(R.id.tv_status).getVisibility());
	}
}
