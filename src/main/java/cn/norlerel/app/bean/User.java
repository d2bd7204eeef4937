/*
 * Reads a server reply into a user: Entity's constructor takes the reply, then uuid and loginId
 * come from its "data" object.
 */
package cn.norlerel.app.bean;

import org.json.JSONObject;

/**
 * 用户；status 和 message 为服务器的回复
 */
public class User extends Entity {

	public String uuid;
	/** 登录账号（手机号） */
	public String loginId;

	public User() {
	}

	/** 服务器回复，用户在 data 中 */
	public User(JSONObject json) {
		super(json);
		JSONObject data = json.optJSONObject("data");
		if (data != null) {
			uuid = data.optString("uuid");
			loginId = data.optString("loginId");
		}
	}
}
