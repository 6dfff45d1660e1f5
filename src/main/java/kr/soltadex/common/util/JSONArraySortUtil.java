/*
 * Copies the elements into a list, sorts it with a comparator on getString(key), and wraps the
 * result in a new JSONArray. The input array keeps its order. Descending order reverses the whole
 * comparator, so the missing, number, text ranking also flips.
 */
package kr.soltadex.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 按元素中某个字段给 JSONArray 排序，返回排好序的新数组。
 * 比较规则：缺少该字段的最小，其次是数值（按大小），再次是其他字符串（按字符串顺序）
 */
public class JSONArraySortUtil {

    /**
     * 降序
     */
    public static JSONArray sortDesc(JSONArray array, String key) {
        return sort(array, key, true);
    }

    /**
     * 升序
     */
    public static JSONArray sortAesc(JSONArray array, String key) {
        return sort(array, key, false);
    }

    private static JSONArray sort(JSONArray array, String key, boolean desc) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.getJSONObject(i));
        }
        // getString turns numeric fields into text, so 10 and "9" both reach compare as strings; a
        // field that is present but null counts as missing.
        Comparator<JSONObject> comparator = (a, b) -> compare(a.getString(key), b.getString(key));
        // Collections.sort is stable, so elements that compare equal keep their input order in
        // both directions. In descending order, missing fields come last.
        Collections.sort(list, desc ? comparator.reversed() : comparator);
        return new JSONArray(new ArrayList<Object>(list));
    }

    private static int compare(String a, String b) {
        if (a == null || b == null) {
            // Missing sorts lowest: (null, "5") gives -1, ("5", null) gives 1, and two nulls are
            // equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Double numberA = toNumber(a);
        Double numberB = toNumber(b);
        if (numberA != null && numberB != null) {
            return Double.compare(numberA, numberB);
        }
        if (numberA != null || numberB != null) {
            // For example, "3" against "abc" gives -1, so in ascending order numbers come before
            // text.
            return numberA != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Double toNumber(String value) {
        try {
            // Double.valueOf also accepts "NaN", "Infinity" and surrounding whitespace, so such
            // strings count as numbers.
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
