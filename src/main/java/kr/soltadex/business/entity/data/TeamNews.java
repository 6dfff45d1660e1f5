/*
 * Maps one entry of a team's activity feed to the def_team_news collection. It holds the team and
 * user the entry concerns, a news_type, the payload as a single news_value and as a news_values
 * list with a value_count, the receivers, and the created and modified dates. Beyond plain
 * accessors, set_id is hidden from fastjson deserialization, and toString renders the whole entry
 * as JSON through fastjson.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 团队动态
 */
@Document(collection = "def_team_news")
public class TeamNews {
    @Id
    private ObjectId _id;
    private String team_id;
    private String user_id;
    private String news_type;
    /**
     * Typed Object, so callers must check or cast the runtime type; nothing here ties that type to
     * news_type.
     */
    private Object news_value;
    private List<?> news_values;
    /**
     * Not derived from news_values, so a caller that fills the list must set the count itself, for
     * example 2 for a list of two items.
     */
    private Integer value_count;
    /**
     * A JSONArray, which is a java.util.List, so it is stored as a BSON array.
     */
    private JSONArray receivers;
    private String created_date;
    private String modified_date;

    public ObjectId get_id() {
        return _id;
    }

    /**
     * 查询动态时 JSON 中的 "id" 为十六进制串，不反序列化到 _id
     */
    @JSONField(deserialize = false)
    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getTeam_id() {
        return team_id;
    }

    public void setTeam_id(String team_id) {
        this.team_id = team_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getNews_type() {
        return news_type;
    }

    public void setNews_type(String news_type) {
        this.news_type = news_type;
    }

    public Object getNews_value() {
        return news_value;
    }

    public void setNews_value(Object news_value) {
        this.news_value = news_value;
    }

    public List<?> getNews_values() {
        return news_values;
    }

    public void setNews_values(List<?> news_values) {
        this.news_values = news_values;
    }

    public Integer getValue_count() {
        return value_count;
    }

    public void setValue_count(Integer value_count) {
        this.value_count = value_count;
    }

    public JSONArray getReceivers() {
        return receivers;
    }

    public void setReceivers(JSONArray receivers) {
        this.receivers = receivers;
    }

    public String getCreated_date() {
        return created_date;
    }

    public void setCreated_date(String created_date) {
        this.created_date = created_date;
    }

    public String getModified_date() {
        return modified_date;
    }

    public void setModified_date(String modified_date) {
        this.modified_date = modified_date;
    }

    /**
     * JSON 格式（news_value 与 news_values 中的元素常为同一对象，不输出 $ref 引用）
     */
    @Override
    public String toString() {
        // Serializes through the getters with fastjson defaults otherwise, so null fields are left
        // out of the string.
        return JSON.toJSONString(this, SerializerFeature.DisableCircularReferenceDetect);
    }
}
