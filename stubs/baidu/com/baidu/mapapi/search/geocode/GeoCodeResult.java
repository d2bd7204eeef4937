// Stand-in for the Baidu map SDK (a geocoding server): the answer to an address lookup (never made here).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
