/*
 * Base for server replies. The JSON constructor copies the status flag and the msg text through
 * initBase, and sets a fixed parse-error message when the JSON is null.
 */
package cn.norlerel.app.bean;

import android.util.Log;

import org.json.JSONObject;

public abstract class Entity extends Base {

	private static final String MSG_ERROR = "网络回传数据解析异常";
	protected int id;
	protected String cacheKey;
	public boolean status = false;
	public String message = "";

	public Entity() {
	}

	public Entity(JSONObject jsonObject) {
		if (jsonObject == null || !initBase(jsonObject)) {
			message = MSG_ERROR;
		}
	}

	public int getId() {
		return id;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}

	/**
	 * 解析服务器返回的基本信息, 主要是是否有误
	 * 
	 * @param jsonObject
	 * @return
	 */
	public boolean initBase(JSONObject jsonObject) {
		boolean flag = false;
		if (jsonObject != null) {
			flag = true;
			try {
				// optBoolean and optString give false and an empty string for missing keys, so a
				// reply without them still counts as parsed.
				status = jsonObject.optBoolean("status");
				message = jsonObject.optString("msg");
			} catch (Exception e) {
				Log.e(MSG_ERROR, e.getMessage());
			}
		}
		return flag;
	}

}
