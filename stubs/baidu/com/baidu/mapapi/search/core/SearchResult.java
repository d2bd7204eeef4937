// Stand-in for the Baidu map SDK (a geocoding server): the outcome of a search.
package com.baidu.mapapi.search.core;

public class SearchResult {
	public ERRORNO error = ERRORNO.NO_ERROR;

	public enum ERRORNO {
		/**
		 * Only NO_ERROR here; the real enum also has failure codes.
		 */
		NO_ERROR
	}
}
