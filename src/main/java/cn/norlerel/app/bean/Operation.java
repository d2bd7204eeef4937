/*
 * Bean holding only the status flag and message of a server reply.
 */
package cn.norlerel.app.bean;

import org.json.JSONObject;

/**
 * 操作成功返回实体类
 */

public class Operation extends Entity {

	public Operation(JSONObject jsonObject) {
		super(jsonObject);
	}

}
