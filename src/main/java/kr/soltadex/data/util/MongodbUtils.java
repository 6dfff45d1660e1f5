/*
 * Turns front-end filter descriptions, given as fastjson arrays of screen_key/screen_value
 * objects, into legacy MongoDB driver query documents, and runs paged finds through the injected
 * MongoTemplate. changeCondition builds one flat $and of regex and range clauses. transCondition
 * builds include groups joined by $or and exclude groups joined by $and, and for some keys looks
 * up user or vip ids in other collections. Both pass free-text values through quoteAlternatives,
 * so that only | acts as a regex operator. Their results can be passed as the query of queryByPage
 * or queryByPageV2, which share the same paging and id-renaming steps.
 */
package kr.soltadex.data.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.regex.Pattern;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.util.oss.OssClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * 拼接筛选条件
 */
@Component
public class MongodbUtils {

    /**
     * Gives access to the raw collections used by transCondition's id lookups and by both paging
     * methods.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    OssClient ossClient;

    /**
     * 前端筛选条件转查询条件
     */
    public BasicDBObject changeCondition(JSONArray array) {
        //最终的筛选条件
        BasicDBObject queryCondition = new BasicDBObject();
        //用户最终的筛选条件
        BasicDBList values = new BasicDBList();
        for (int i = 0; i < array.size(); i++) {
            //筛选条件字符串
            String info = array.get(i).toString();
            //筛选条件对象
            JSONObject json = JSONObject.parseObject(info);
            // Both entries must be present, because a missing one makes get return null and
            // toString throw NullPointerException.
            String screen_key = json.get("screen_key").toString();
            String screen_value = json.get("screen_value").toString();
            // Keys starting with $ are dropped, so no clause is built with an operator name as its
            // field.
            if (screen_key.startsWith("$")) {
                continue;
            }
            // A non-empty value becomes a regex clause when its key is not one of the date, time
            // or numeric range keys. Keys ending in date or time go to the range branch below even
            // when their value is empty.
            if (!screen_value.equals("") && !screen_key.endsWith("date") && !screen_key.endsWith("time") && !screen_key.endsWith("product_price") && !screen_key.endsWith("original_price") && !screen_key.endsWith("discount_rate")) {
                System.out.println(screen_value + "---筛选条件----" + screen_key);
                // Only one leading and one trailing separator is trimmed, so "|red|blue," becomes
                // "red|blue". Unlike transCondition, this method does not turn commas inside the
                // value into | separators.
                if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                    screen_value = screen_value.substring(1);
                }
                if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                    screen_value = screen_value.substring(0, screen_value.length() - 1);
                }
                // The regex has no anchors, so it matches any field value that contains one of the
                // alternatives. For example, "red|blue" becomes \Qred\E|\Qblue\E.
                values.add(new BasicDBObject(screen_key, new BasicDBObject("$regex", quoteAlternatives(screen_value))));
            }
            // The value must be a JSON object with optional start and end strings. The bounds
            // compare as strings, so stored values need a format that sorts lexically. Each bound
            // becomes its own clause in the shared $and, with start inclusive and end exclusive.
            if (screen_key.endsWith("date") || screen_key.endsWith("time")) {
                JSONObject date = JSON.parseObject(screen_value);
                String start = date.getString("start");
                String end = date.getString("end");

                if (!"".equals(start) && start != null) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                }
                if (!"".equals(end) && end != null) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
                }
            }

            // Numeric ranges follow the same half-open rule with Double bounds:
            // {"start":10,"end":20} yields product_price >= 10 and product_price < 20. These three
            // branches need an exact key match, so a longer key that only ends in product_price
            // matches none of the branches.
            if ("product_price".equals(screen_key)) {
                JSONObject range = JSON.parseObject(screen_value);
                Double start = range.getDouble("start");
                Double end = range.getDouble("end");
                if (StringUtils.isNotNull(start)) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                }
                if (StringUtils.isNotNull(end)) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
                }
            }
            if ("original_price".equals(screen_key)) {
                JSONObject range = JSON.parseObject(screen_value);
                Double start = range.getDouble("start");
                Double end = range.getDouble("end");
                if (StringUtils.isNotNull(start)) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                }
                if (StringUtils.isNotNull(end)) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
                }
            }
            if ("discount_rate".equals(screen_key)) {
                JSONObject range = JSON.parseObject(screen_value);
                Double start = range.getDouble("start");
                Double end = range.getDouble("end");
                if (StringUtils.isNotNull(start)) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
                }
                if (StringUtils.isNotNull(end)) {
                    values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
                }
            }
        }

        // With no usable filters the query stays empty, and MongoDB treats an empty query as
        // matching every document. $and is left out in that case because MongoDB rejects an empty
        // $and list.
        if (values.size() > 0) {
            queryCondition.put("$and", values);
        }

        return queryCondition;
    }

    /**
     * mongo特殊字符转换
     */
    public static String El2Str1(String el) {
        String str = "";
        // Strips every $ and backslash-escapes *, parentheses, square brackets, + and ?. Other
        // characters, including . and |, pass through unchanged, so | still works as alternation.
        // For example, "a(b)+$" becomes a\(b\)\+.
        str = el.replace("$", "");

        str = str.replace("*", "\\*");

        str = str.replace("(", "\\(");
        str = str.replace(")", "\\)");

        str = str.replace("[", "\\[");
        str = str.replace("]", "\\]");

        str = str.replace("+", "\\+");
        str = str.replace("?", "\\?");

        return str;
    }

    /**
     * 按|拆分后逐段转义正则特殊字符
     */
    private static String quoteAlternatives(String value) {
        // Limit -1 keeps trailing empty segments, so "a|" splits into "a" and "".
        String[] parts = value.split("\\|", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            // Pattern.quote wraps each segment in \Q...\E, which makes dots, parentheses and
            // similar characters literal while the joining | stays an operator. For example,
            // "a.b|c" becomes \Qa.b\E|\Qc\E. An empty segment quotes to an empty pattern, which
            // matches any text.
            sb.append(Pattern.quote(parts[i]));
        }
        return sb.toString();
    }

    /**
     * 转换筛选条件
     */
    public BasicDBObject transCondition(JSONArray array, BasicDBObject fix_query, String collection_name) {
        // list_or collects include groups and list_and collects exclude groups. They become the
        // top-level $or and $and, and MongoDB requires both to hold.
        BasicDBList list_and = new BasicDBList();
        BasicDBList list_or = new BasicDBList();
        for (int i = 0; i < array.size(); i++) {
            //获取组装条件中的array
            JSONObject condition = array.getJSONObject(i);

            // Only the exact value "N" marks an include group. Any other value, null included,
            // makes the group an exclusion.
            String is_exclude = condition.getString("is_exclude");

            JSONArray condition_array = condition.getJSONArray("condition");

            BasicDBList values = new BasicDBList();

            for (int j = 0; j < condition_array.size(); j++) {
                String key = condition_array.getJSONObject(j).getString("screen_key");
                String screen_value = condition_array.getJSONObject(j).getString("screen_value");
                if (key.startsWith("$")) {
                    continue;
                }
                BasicDBObject con = new BasicDBObject();
                // Unlike changeCondition, this branch matches every non-date key as text,
                // including the price keys.
                if (!screen_value.equals("") && !key.endsWith("date") && !key.endsWith("time")) {
                    if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
                        screen_value = screen_value.substring(1);
                    }
                    if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
                        screen_value = screen_value.substring(0, screen_value.length() - 1);
                    }

                    //处理换行/逗号/空格
                    screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|").replaceAll("\n", "|").replaceAll(" ", "|");

                    // By this point commas, full-width commas, newlines and spaces have become |
                    // separators, so "Kim,Lee" is "Kim|Lee". After $ is stripped and each name
                    // quoted, the value is \QKim\E|\QLee\E.
                    screen_value = quoteAlternatives(screen_value.replace("$", ""));

                    // The compiled Pattern carries its case-insensitive flag into the query, and
                    // the leading and trailing .* make it a "contains" match.
                    Pattern pattern = Pattern.compile("^.*"+screen_value+".*$", Pattern.CASE_INSENSITIVE);

                    // user_name is matched against def_user, not against the target collection,
                    // and the user_id values found there become a membership test on user_id. An
                    // empty hit list makes $in match nothing and $nin match everything.
                    if ("user_name".equals(key)) {
                        BasicDBList list_u = new BasicDBList();

                        BasicDBObject dbObject = new BasicDBObject();
                        dbObject.put(key, pattern);

                        DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
                        while (cursor_u.hasNext()) {
                            list_u.add(cursor_u.next().get("user_id").toString());
                        }

                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("user_id", new BasicDBObject("$in", list_u));
                        } else {
                            con = new BasicDBObject("user_id", new BasicDBObject("$nin", list_u));
                        }
                    } else if ("order_no".equals(key) && collection_name.equals("def_vip")) {//vip
                        //根据订单编号筛选
                        BasicDBObject query_order = new BasicDBObject();
                        // For def_vip, order numbers are searched in def_order using the quoted
                        // alternatives as a plain, case-sensitive $regex. The search only covers
                        // orders that carry an order_vip.
                        query_order.put("order_no", new BasicDBObject("$regex", screen_value));
                        query_order.put("order_vip", new BasicDBObject("$ne", null));

                        DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
                        BasicDBList dbList = new BasicDBList();
                        while (cursor.hasNext()) {
                            DBObject object = cursor.next();
                            // order_vip is parsed again from its string form to read vip_id, so it
                            // must serialize as JSON that contains that field.
                            String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
                            dbList.add(vip_id);
                        }
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$in", dbList));
                        } else {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$nin", dbList));
                        }
                    } else if ("product_name".equals(key) && collection_name.equals("def_vip")) {//vip
                        //商品名筛选
                        BasicDBObject query_order = new BasicDBObject();
                        // Product names are matched inside the productList array with the
                        // case-insensitive pattern, then mapped to vip ids the same way as order
                        // numbers.
                        query_order.put("productList.product_name", pattern);
                        query_order.put("order_vip", new BasicDBObject("$ne", null));

                        DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
                        BasicDBList dbList = new BasicDBList();
                        while (cursor.hasNext()) {
                            DBObject object = cursor.next();
                            String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
                            dbList.add(vip_id);
                        }
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$in", dbList));
                        } else {
                            con = new BasicDBObject("vip_id", new BasicDBObject("$nin", dbList));
                        }
                    } else {

                        // Other keys are tested against the target collection directly. For an
                        // exclusion the clause is wrapped in $nor, so documents that lack the
                        // field also pass.
                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject(key, pattern);
                        } else {
                            BasicDBList dbList = new BasicDBList();
                            dbList.add(new BasicDBObject(key, pattern));
                            con = new BasicDBObject("$nor", dbList);
                        }

                    }

                } else if (key.endsWith("date") || key.endsWith("time")) {
                    // Unlike changeCondition, both bounds go into one range object, so an
                    // exclusion with $not rejects only values inside [start, end).
                    JSONObject date = JSONObject.parseObject(screen_value);
                    String start = date.getString("start");
                    String end = date.getString("end");
                    //开始和结束同时生效
                    BasicDBObject range = new BasicDBObject();
                    if (!"".equals(start) && start != null) {
                        range.put("$gte", start);
                    }
                    if (!"".equals(end) && end != null) {
                        range.put("$lt", end);
                    }
                    // When neither bound is given, con stays empty and the check below skips it,
                    // just as it skips empty text values.
                    if (!range.isEmpty()) {

                        if ("N".equals(is_exclude)) {
                            con = new BasicDBObject(key, range);
                        } else {
                            con = new BasicDBObject(key, new BasicDBObject("$not", range));
                        }

                    }
                }
                if (!con.isEmpty()) {
                    values.add(con);
                }

            }

            // In an include group a document must match fix_query and every condition. With
            // conditions A and B the group is {$and:[A,B,fix_query]}.
            if ("N".equals(is_exclude)) {
                values.add(fix_query);
                list_or.add(new BasicDBObject("$and", values));
            } else {
                // The conditions of an exclude group are already negated, so
                // {$or:[notA,notB,{$nor:[fix_query]}]} keeps a document unless it matches
                // fix_query, A and B together. By De Morgan's law, the group removes exactly that
                // intersection.
                BasicDBList dbList = new BasicDBList();
                dbList.add(fix_query);
                values.add(new BasicDBObject("$nor", dbList));
                list_and.add(new BasicDBObject("$or", values));
            }
        }

        BasicDBObject query = new BasicDBObject();
        // If the array is empty, or all groups are of one kind, the unused operator is left out.
        // An empty result matches all documents.
        if (list_or.size() > 0) {
            query.put("$or", list_or);
        }
        if (list_and.size() > 0) {
            query.put("$and", list_and);
        }

        return query;
    }

    /**
     * 分页查询数据
     */
    public JSONObject queryByPage(int page_size, int page_num, BasicDBObject query, BasicDBObject sort, String collection_name) {

        // page_num is zero-based: page 2 with size 10 skips 20 documents.
        DBCursor cursor = mongoTemplate.getCollection(collection_name).find(query).sort(sort).skip(page_num * page_size)
                .limit(page_size);

        // DBCursor.count ignores skip and limit, so this is the total number of matches, not the
        // size of this page.
        int count = cursor.count();

        int pages = 0;
        // pages is count divided by page_size, rounded up: at size 10, 25 results give 3 pages, 20
        // give 2 and 0 give 0. page_size must be non-zero, or the modulo throws
        // ArithmeticException.
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }

        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            // _id is moved to a string field named id, so an ObjectId comes back as its hex text.
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);
            array.add(object);
        }

        JSONObject jsonObject = new JSONObject();
        // All paging figures are returned as strings.
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        jsonObject.put("list", array);
        return jsonObject;
    }

    /**
     * 分页筛选字段
     */
    public JSONObject queryByPageV2(int page_size, int page_num, BasicDBObject query, BasicDBObject project, BasicDBObject sort, String collection_name) {

        // Paging works as in queryByPage, but project limits which fields are returned. The
        // projection must keep _id, because the loop below calls toString on it.
        DBCursor cursor = mongoTemplate.getCollection(collection_name).find(query, project).sort(sort).skip(page_num * page_size)
                .limit(page_size);

        int count = cursor.count();

        int pages = 0;
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }

        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);
            array.add(object);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        jsonObject.put("list", array);
        return jsonObject;
    }

}
