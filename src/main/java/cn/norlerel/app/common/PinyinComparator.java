/*
 * Sorts City objects by their getPinyi string. Equal strings tie, "@" sorts before any other
 * string and "#" after any other. All other strings use String.compareTo.
 */
package cn.norlerel.app.common;

import cn.norlerel.app.bean.City;

import java.util.Comparator;

/**
 * 城市拼音排序
 */

public class PinyinComparator implements Comparator<City> {

    @Override
    public int compare(City o1, City o2) {
        if (o1.getPinyi().equals(o2.getPinyi())) {
            return 0;
        } else if (o1.getPinyi().equals("@")
                || o2.getPinyi().equals("#")) {
            // Reached only when the strings differ. Pairing "@" against "#" returns -1 here, so
            // "@" still comes first.
            return -1;
        } else if (o1.getPinyi().equals("#")
                || o2.getPinyi().equals("@")) {
            return 1;
        } else {
            // Ordinary case, for example "B" against "A" gives a positive result, so B sorts after
            // A.
            return o1.getPinyi().compareTo(o2.getPinyi());
        }
    }

}
