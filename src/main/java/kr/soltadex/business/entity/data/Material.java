/*
 * Maps a material in def_material, holding its name, type, theme, text, images, video, article and
 * media data plus group links, flags and audit fields. The constructor creates an ObjectId and
 * copies its 24-character hex form into material_id, and set_id re-derives it, so the two agree
 * unless setMaterial_id is called on its own. Several fields are fastjson JSONArray or JSONObject
 * values whose getters hand out the held object, not a copy.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 素材
 */
@Document(collection = "def_material")
public class Material {
    @Id
    private ObjectId _id;
    /**
     * String copy of _id's hex form, usable as a reference before the document is saved.
     */
    private String material_id;
    /**
     * Separate string id, not derived from _id.
     */
    private String material_offline_id;
    private String material_name;
    private String material_type;
    private String material_theme;
    private String material_content;
    private String material_desc;
    private String material_picture;
    private String material_qrcode;
    private String material_all_url;
    /**
     * Array, so one material can belong to several groups at once.
     */
    private JSONArray material_group_id;
    /**
     * Array of image addresses here, whereas MaterialGroup keeps a single image_url string.
     */
    private JSONArray image_url;
    private String video_url;
    private String type;
    /**
     * Flags such as is_active, is_cut, is_activity, is_show_qrcode, can_app_show and is_force_sub
     * are strings, compared as text.
     */
    private String is_active;
    private String is_cut;
    private String is_activity;
    /**
     * Free-form JSONObject; its keys are not checked by this class.
     */
    private JSONObject material_activity_content;
    private String article_image_url;
    private String article_url;
    private String is_show_qrcode;
    /**
     * articles and media are untyped JSONArrays whose element shape is set by the code that fills
     * them.
     */
    private JSONArray articles;
    private JSONArray media;
    private String can_app_show;
    private String app_id;
    private String is_force_sub;
    private String corp_code;
    private String user_id;
    private String creator_id;
    /**
     * Audit dates are strings, so they sort in time order only when written in one fixed-width
     * format.
     */
    private String created_date;
    private String modifier_id;
    private String modified_date;

    /**
     * 新建素材时即生成 _id，material_id 为其十六进制串（保存前即可用于生成文章链接）
     */
    public Material() {
        // Generated client-side, so a Spring Data save writes this _id instead of letting MongoDB
        // pick one.
        this._id = new ObjectId();
        // toHexString gives 24 lowercase hex characters, the value kept in material_id.
        this.material_id = _id.toHexString();
    }

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        // Each set_id recomputes material_id from the new key, overwriting any value given earlier
        // to setMaterial_id.
        this._id = _id;
        this.material_id = _id.toHexString();
    }

    public String getMaterial_id() {
        return material_id;
    }

    public void setMaterial_id(String material_id) {
        // Changes material_id alone; _id stays as is, so the two differ until set_id runs again.
        this.material_id = material_id;
    }

    public String getMaterial_offline_id() {
        return material_offline_id;
    }

    public void setMaterial_offline_id(String material_offline_id) {
        this.material_offline_id = material_offline_id;
    }

    public String getMaterial_name() {
        return material_name;
    }

    public void setMaterial_name(String material_name) {
        this.material_name = material_name;
    }

    public String getMaterial_type() {
        return material_type;
    }

    public void setMaterial_type(String material_type) {
        this.material_type = material_type;
    }

    public String getMaterial_theme() {
        return material_theme;
    }

    public void setMaterial_theme(String material_theme) {
        this.material_theme = material_theme;
    }

    public String getMaterial_content() {
        return material_content;
    }

    public void setMaterial_content(String material_content) {
        this.material_content = material_content;
    }

    public String getMaterial_desc() {
        return material_desc;
    }

    public void setMaterial_desc(String material_desc) {
        this.material_desc = material_desc;
    }

    public String getMaterial_picture() {
        return material_picture;
    }

    public void setMaterial_picture(String material_picture) {
        this.material_picture = material_picture;
    }

    public String getMaterial_qrcode() {
        return material_qrcode;
    }

    public void setMaterial_qrcode(String material_qrcode) {
        this.material_qrcode = material_qrcode;
    }

    public String getMaterial_all_url() {
        return material_all_url;
    }

    public void setMaterial_all_url(String material_all_url) {
        this.material_all_url = material_all_url;
    }

    public JSONArray getMaterial_group_id() {
        // Returns the held array itself; adding to it changes this material's groups.
        return material_group_id;
    }

    public void setMaterial_group_id(JSONArray material_group_id) {
        this.material_group_id = material_group_id;
    }

    public JSONArray getImage_url() {
        // Returns the held array itself, so a caller's edits reach this material.
        return image_url;
    }

    public void setImage_url(JSONArray image_url) {
        this.image_url = image_url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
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

    public String getIs_cut() {
        return is_cut;
    }

    public void setIs_cut(String is_cut) {
        this.is_cut = is_cut;
    }

    public String getIs_activity() {
        return is_activity;
    }

    public void setIs_activity(String is_activity) {
        this.is_activity = is_activity;
    }

    public JSONObject getMaterial_activity_content() {
        // Returns the held JSONObject; callers must handle null when no activity content was set.
        return material_activity_content;
    }

    public void setMaterial_activity_content(JSONObject material_activity_content) {
        this.material_activity_content = material_activity_content;
    }

    public String getArticle_image_url() {
        return article_image_url;
    }

    public void setArticle_image_url(String article_image_url) {
        this.article_image_url = article_image_url;
    }

    public String getArticle_url() {
        return article_url;
    }

    public void setArticle_url(String article_url) {
        this.article_url = article_url;
    }

    public String getIs_show_qrcode() {
        return is_show_qrcode;
    }

    public void setIs_show_qrcode(String is_show_qrcode) {
        this.is_show_qrcode = is_show_qrcode;
    }

    public JSONArray getArticles() {
        // Returns the held array, or null when none was set; there is no empty default as in
        // Product's spec_list.
        return articles;
    }

    public void setArticles(JSONArray articles) {
        this.articles = articles;
    }

    public JSONArray getMedia() {
        // Returns the held array, or null when none was set.
        return media;
    }

    public void setMedia(JSONArray media) {
        this.media = media;
    }

    public String getCan_app_show() {
        return can_app_show;
    }

    public void setCan_app_show(String can_app_show) {
        this.can_app_show = can_app_show;
    }

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getIs_force_sub() {
        return is_force_sub;
    }

    public void setIs_force_sub(String is_force_sub) {
        this.is_force_sub = is_force_sub;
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
        // Returned as stored text; callers parse it themselves.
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
}
