/*
 * Feeds banner images to an endless paging view. The count is Integer.MAX_VALUE, and each position
 * maps to a real banner by modulo. Each page is one full-size ImageView loaded through the shared
 * ImageLoader. A tap opens BannerDetailsActivity with that banner's uuid.
 */
package cn.norlerel.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.norlerel.app.R;
import cn.norlerel.app.bean.Banner;
import cn.norlerel.app.bean.URLs;
import cn.norlerel.app.ui.BannerDetailsActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Endless banner pages for ViewFlow: position modulo the banner count. A tap opens the banner's
 * detail.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private List<Banner> banners;
	/**
	 * The same placeholder is used while loading, for an empty URI and on failure. Caching in
	 * memory and on disc avoids reloading as pages repeat, and RGB_565 uses two bytes per pixel
	 * instead of four.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.no_photo_640_480)
			.showImageForEmptyUri(R.drawable.no_photo_640_480)
			.showImageOnFail(R.drawable.no_photo_640_480).cacheInMemory(true).cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public ImageAdapter(Context context, List<Banner> banners) {
		this.context = context;
		this.banners = banners;
	}

	public int getCount() {
		// Reports a practically unlimited count so the pages never run out; the real banners
		// repeat through getItem.
		return Integer.MAX_VALUE;
	}

	public Object getItem(int position) {
		// With 3 banners, position 7 gives 7 % 3 = 1, the second banner. An empty list makes the
		// modulo divide by zero, so banners must hold at least one item.
		return banners.get(position % banners.size());
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		final Banner banner = (Banner) getItem(position);
		// The placeholder banner of a failed load has no image.
		String url = banner.getImage() == null ? null : URLs.URL_WEBSITE + banner.getImage();
		ImageLoader.getInstance().displayImage(url, imageView, options);
		// The listener is set on every bind because a recycled view may have shown another banner;
		// the final banner captured here is the one now on screen.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context, BannerDetailsActivity.class)
						.putExtra("uuid", banner.getUuid()));
			}
		});
		return imageView;
	}
}
