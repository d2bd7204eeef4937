/*
 * Binds each shop Comment to a row showing author, star rating, time and text, and reuses rows
 * through a ListItemView holder kept in the view's tag. A null list counts as empty.
 */
package cn.norlerel.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.norlerel.app.R;
import cn.norlerel.app.bean.Comment;

import java.util.List;

public class ListViewShopEvaluateAdapter extends BaseAdapter {

	private LayoutInflater listContainer; // 视图容器
	private int itemViewResource; // 自定义项视图源
	private List<Comment> listItems;
	private Context context;

	static class ListItemView { // 自定义控件集合

		private TextView username;
		private TextView commentTime;
		private TextView commentContent;
		private RatingBar ratingBar;
	}

	public ListViewShopEvaluateAdapter(Context context, List<Comment> data,
			int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.listItems = data;
	}

	@Override
	public int getCount() {
		return listItems != null ? listItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ListItemView listItemView = null;

		if (convertView == null) {
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(this.itemViewResource, null);

			listItemView = new ListItemView();
			// 获取控件对象
			listItemView.username = (TextView) convertView
					.findViewById(R.id.tv_comment_name);
			listItemView.commentTime = (TextView) convertView
					.findViewById(R.id.tv_comment_time);
			listItemView.commentContent = (TextView) convertView
					.findViewById(R.id.tv_comment_content);
			listItemView.ratingBar = (RatingBar) convertView
					.findViewById(R.id.rb_comment_rating);

			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和评分
		Comment comment = listItems.get(position);

		// When the username is the text "null", the phone is shown instead, with each digit that
		// has three digits before it and three after it masked. For example, 12345678901 becomes
		// 123*****901.
		listItemView.username
				.setText(comment.getUsername().equals("null") ? comment.getPhone()
						.replaceAll("(?<=\\d{3})\\d(?=\\d{3})", "*") : comment
						.getUsername());

		// The score is cast to float for the RatingBar.
		listItemView.ratingBar.setRating((float) comment.getScore());

		// Keeps the first 16 characters, so the time string must have at least that many or
		// substring throws.
		listItemView.commentTime.setText(comment.getCreateTime().substring(0, 16));

		// Content equal to the text "null" shows a fixed positive phrase instead.
		listItemView.commentContent
				.setText(comment.getContent().equals("null") ? "好评!" : comment
						.getContent());

		return convertView;
	}
}
