/*
 * Maps a material group in def_material_group with name, image, cover color, level, type, active
 * flag, owner and audit fields, all moved through plain getters and setters. Its toString renders
 * the bean as JSON and puts the ObjectId's hex text under "id" in place of any "_id" entry.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 素材分组
 */
@Document(collection = "def_material_group")
public class MaterialGroup {
    @Id
    private ObjectId _id;
    private String material_group_name;
    private String image_url;
    /**
     * cover_color and level are boxed Integers, so null means unset and unboxing it throws
     * NullPointerException.
     */
    private Integer cover_color;
    private Integer level;
    private String type;
    private String is_active;
    private String corp_code;
    private String user_id;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;

    public ObjectId get_id() {
        return _id;
    }

    /**
     * Only replaces _id; no other field is derived from it here, and toString reads it on each
     * call.
     */
    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getMaterial_group_name() {
        return material_group_name;
    }

    public void setMaterial_group_name(String material_group_name) {
        this.material_group_name = material_group_name;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public Integer getCover_color() {
        return cover_color;
    }

    public void setCover_color(Integer cover_color) {
        this.cover_color = cover_color;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIs_active() {
        return is_active;
    }

    public void setIs_active(String is_active) {
        this.is_active = is_active;
    }

    public String getCorp_code() {
        return corp_code;
    }

    public void setCorp_code(String corp_code) {
        this.corp_code = corp_code;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getCreator_id() {
        return creator_id;
    }

    public void setCreator_id(String creator_id) {
        this.creator_id = creator_id;
    }

    public String getCreated_date() {
        return created_date;
    }

    public void setCreated_date(String created_date) {
        this.created_date = created_date;
    }

    public String getModifier_id() {
        return modifier_id;
    }

    public void setModifier_id(String modifier_id) {
        this.modifier_id = modifier_id;
    }

    public String getModified_date() {
        return modified_date;
    }

    public void setModified_date(String modified_date) {
        this.modified_date = modified_date;
    }

    /**
     * JSON 格式，_id 以十六进制串放在 "id" 键
     */
    @Override
    public String toString() {
        // fastjson builds the JSONObject from the bean's getters.
        JSONObject json = (JSONObject) JSON.toJSON(this);
        // Drops any "_id" entry so the raw ObjectId does not appear next to its hex text.
        json.remove("_id");
        // With a null _id, "id" holds null, which toJSONString leaves out by default; otherwise
        // "id" carries the 24-character hex string.
        json.put("id", null == _id ? null : _id.toHexString());
        // Serializes the adjusted map, not the bean, so the renaming above is what callers see.
        return json.toJSONString();
    }
}
