/*
 * Serializable base holding the UTF-8 encoding name and a root node name.
 */
package cn.norlerel.app.bean;

import java.io.Serializable;

public abstract class Base implements Serializable {
	public static final String UTF8 = "UTF-8";
	public static final String NODE_ROOT = "norlerel";
}
