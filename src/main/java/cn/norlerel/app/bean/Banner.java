/*
 * Holds one banner from the server. parse fills every field with optString, so a missing key gives
 * "" rather than null, while a Banner made with new keeps all its fields null.
 */
package cn.norlerel.app.bean;

import org.json.JSONObject;

/**
 * 首页广告；content 为 HTML，只在详情中返回
 */
public class Banner {

	private String uuid;
	private String title;
	private String image;
	private String content;

	public static Banner parse(JSONObject json) {
		Banner b = new Banner();
		b.uuid = json.optString("uuid");
		b.title = json.optString("title");
		b.image = json.optString("image");
		b.content = json.optString("content");
		return b;
	}

	public String getUuid() {
		return uuid;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public String getContent() {
		return content;
	}
}
