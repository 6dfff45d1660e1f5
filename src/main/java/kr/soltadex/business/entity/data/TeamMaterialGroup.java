/*
 * Maps a team's named group of materials to the def_team_material_group collection. It holds the
 * team it belongs to, display fields such as name, image_url, cover_color and level, the materials
 * and their count, an active flag, and creator and modifier stamps. Like the other entities it is
 * a getter/setter bean with no defaults or checks, so any field can be null.
 */
package kr.soltadex.business.entity.data;

import com.alibaba.fastjson.JSONArray;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 团队素材组
 */
@Document(collection = "def_team_material_group")
public class TeamMaterialGroup {
    @Id
    private ObjectId _id;
    private String team_id;
    private String name;
    private String image_url;
    /**
     * An Integer, unlike most fields here, so it is stored as a BSON number and is null when
     * unset.
     */
    private Integer cover_color;
    private String level;
    /**
     * A fastjson JSONArray is a java.util.List, so it is stored as a BSON array; this class does
     * not fix the shape of its elements.
     */
    private JSONArray materials;
    /**
     * Stored apart from materials, and no setter updates one when the other changes. Code that
     * edits materials must set this count too: adding three entries to an empty group means a
     * count of 3.
     */
    private Integer material_count;
    private String is_active;
    private String create_id;
    private String create_time;
    private String modifier_id;
    private String modified_time;

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getTeam_id() {
        return team_id;
    }

    public void setTeam_id(String team_id) {
        this.team_id = team_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public JSONArray getMaterials() {
        return materials;
    }

    public void setMaterials(JSONArray materials) {
        this.materials = materials;
    }

    public Integer getMaterial_count() {
        return material_count;
    }

    public void setMaterial_count(Integer material_count) {
        this.material_count = material_count;
    }

    public String getIs_active() {
        return is_active;
    }

    public void setIs_active(String is_active) {
        this.is_active = is_active;
    }

    public String getCreate_id() {
        return create_id;
    }

    public void setCreate_id(String create_id) {
        this.create_id = create_id;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getModifier_id() {
        return modifier_id;
    }

    public void setModifier_id(String modifier_id) {
        this.modifier_id = modifier_id;
    }

    public String getModified_time() {
        return modified_time;
    }

    public void setModified_time(String modified_time) {
        this.modified_time = modified_time;
    }
}
