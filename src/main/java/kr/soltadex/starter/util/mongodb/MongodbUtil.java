/*
 * Helpers for MongoDB: one builds a $set update, the other drains a cursor-like iterator into a
 * list.
 */
package kr.soltadex.starter.util.mongodb;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * MongoDB 工具
 */
public class MongodbUtil {

    /**
     * 把要修改的字段转成 {"$set": 字段}
     */
    public static BasicDBObject checkMongoUpdate(JSONObject data) {
        // Every key of data goes into a single $set, so only the listed fields change, and _id is
        // included if present.
        return new BasicDBObject("$set", new BasicDBObject(data));
    }

    public static ArrayList iteratorToArray(Iterator<DBObject> iterator) {
        // Drains the iterator completely, so it is used up afterwards; the list is raw.
        ArrayList list = new ArrayList();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
