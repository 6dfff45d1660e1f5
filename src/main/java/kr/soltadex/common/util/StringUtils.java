/*
 * Null and emptiness checks, string conversions, and a sort of product spec values by clothing
 * size. isNull underlies the empty checks in the other utilities. sizeSort maps each value name to
 * a numeric rank through sizeRank and sorts by it. The two regular expressions are compiled once
 * and shared.
 */
package kr.soltadex.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串及常用对象的判空、转换工具
 */
public class StringUtils {
    /** 尺码：可带数字倍数的 X，再加 S / M / L，如 XS、M、XXL、3XL */
    private static final Pattern SIZE = Pattern.compile("^(\\d)?(X*)([SML])(?![A-Z])");
    /** 以数字开头的尺码，如 36、160/84A */
    private static final Pattern NUMBER = Pattern.compile("^\\d+(\\.\\d+)?");

    /**
     * 是否为空：null；空白字符串或 "null"；空的集合、JSONArray；空的 Map、JSONObject、DBObject。
     * 其他对象（数字、DBCursor、实体等）只要不是 null 就不为空。
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            String s = obj.toString().trim();
            return s.isEmpty() || "null".equals(s);
        }
        // fastjson's JSONArray is a List and its JSONObject is a Map, so these two branches cover
        // them.
        if (obj instanceof Collection) {
            return ((Collection) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map) obj).isEmpty();
        }
        // Reached only by DBObject types that are not Maps; their emptiness is judged by their key
        // set.
        if (obj instanceof DBObject) {
            return ((DBObject) obj).keySet().isEmpty();
        }
        return false;
    }

    public static boolean isNotNull(Object obj) {
        return !isNull(obj);
    }

    /**
     * 转成字符串，null 为 ""
     */
    public static String valueOf(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    /**
     * null 转成 ""，其余原样返回
     */
    public static String checkString(String str) {
        return str == null ? "" : str;
    }

    /**
     * 商品规格列表中每个规格的 value_list 按尺码自然顺序排列（XS、S、M、L、XL、XXL……），
     * 数字尺码按数值排在其后，其他值保持原顺序排在最后
     */
    public static JSONArray sizeSort(JSONArray specList) {
        // The given array is changed in place and also returned. Specs whose value_list is missing
        // or has fewer than two items are skipped.
        for (int i = 0; i < specList.size(); i++) {
            JSONObject spec = specList.getJSONObject(i);
            JSONArray valueList = spec.getJSONArray("value_list");
            if (valueList == null || valueList.size() < 2) {
                continue;
            }
            List<JSONObject> items = new ArrayList<>();
            for (int j = 0; j < valueList.size(); j++) {
                items.add(valueList.getJSONObject(j));
            }
            // comparingDouble with a stable sort keeps equal ranks in input order. That is how
            // unmatched names, which all rank MAX_VALUE, keep their original order at the end.
            Collections.sort(items, Comparator.comparingDouble(item -> sizeRank(item.getString("spec_item_name"))));
            // A new JSONArray replaces the old value_list; the old list object itself is not
            // reordered.
            spec.put("value_list", new JSONArray(new ArrayList<Object>(items)));
        }
        return specList;
    }

    private static double sizeRank(String name) {
        if (name == null) {
            return Double.MAX_VALUE;
        }
        // Upper-casing lets "xl" match in the same way as "XL".
        String value = name.trim().toUpperCase();
        Matcher size = SIZE.matcher(value);
        // The look-ahead stops words such as "SMALL" from matching as S, while "XL/42" still
        // matches XL because '/' is not a letter.
        if (size.find()) {
            // The X count is the leading digit if there is one, otherwise the number of X's.
            // Worked ranks: "XS" gives -2, "S" gives -1, "M" gives 0, "XXL" gives 3, and "3XL" and
            // "XXXL" both give 4.
            int x = size.group(1) != null ? Integer.parseInt(size.group(1)) : size.group(2).length();
            switch (size.group(3)) {
                case "S":
                    return -1 - x;
                case "L":
                    return 1 + x;
                default:
                    return 0;
            }
        }
        Matcher number = NUMBER.matcher(value);
        if (number.find()) {
            // Numeric sizes are offset by 1000 so they follow the lettered ones: "36" gives 1036
            // and "160/84A" gives 1160.
            return 1000 + Double.parseDouble(number.group());
        }
        // Names that are neither lettered nor numeric sort last, as null does.
        return Double.MAX_VALUE;
    }
}
