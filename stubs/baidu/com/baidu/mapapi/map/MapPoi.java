// Stand-in for the Baidu map SDK (a map renderer): a labelled place on the map; the stand-in map shows none.
package com.baidu.mapapi.map;

public class MapPoi {
}
