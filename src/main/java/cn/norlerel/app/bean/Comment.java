/*
 * Holds one market review read from JSON, with text fields taken by optString and the score by
 * optDouble.
 */
package cn.norlerel.app.bean;

import org.json.JSONObject;

/**
 * 商户评价；无用户名时 username 为 "null"
 */
public class Comment {

	private String username;
	private String phone;
	private String createTime;
	private String content;
	private double score;

	public static Comment parse(JSONObject json) {
		Comment c = new Comment();
		c.username = json.optString("username");
		c.phone = json.optString("phone");
		c.createTime = json.optString("createTime");
		c.content = json.optString("content");
		// A missing or non-numeric score becomes 0, which callers cannot tell apart from a real
		// score of zero.
		c.score = json.optDouble("score", 0);
		return c;
	}

	public String getUsername() {
		return username;
	}

	public String getPhone() {
		return phone;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getContent() {
		return content;
	}

	public double getScore() {
		return score;
	}
}
