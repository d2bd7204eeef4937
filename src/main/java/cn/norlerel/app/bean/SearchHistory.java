/*
 * Holds one past search term as its text, set once at construction.
 */
package cn.norlerel.app.bean;

/**
 * 搜索历史
 */
public class SearchHistory {

	private String name;

	public SearchHistory(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
