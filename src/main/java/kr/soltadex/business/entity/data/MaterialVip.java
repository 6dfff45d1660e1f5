/*
 * Maps a member's frequently used material in def_vip_material, pairing a material_id string with
 * a vip_id string plus an active flag, owner and audit strings; getters and setters copy values
 * straight through.
 */
package kr.soltadex.business.entity.data;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 会员常用素材
 */
@Document(collection = "def_vip_material")
public class MaterialVip {
    @Id
    private ObjectId _id;
    /**
     * A string, so lookups against Material must compare with its string material_id, not its
     * ObjectId _id.
     */
    private String material_id;
    private String vip_id;
    /**
     * Active flag held as text and compared as a string.
     */
    private String is_active;
    private String user_id;
    private String creator_id;
    /**
     * created_date and modified_date are strings; time order holds only if every writer uses one
     * fixed-width format.
     */
    private String created_date;
    private String modifier_id;
    private String modified_date;

    public ObjectId get_id() {
        return _id;
    }

    /**
     * Only replaces _id; unlike Material, no string id is derived from it.
     */
    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getMaterial_id() {
        return material_id;
    }

    public void setMaterial_id(String material_id) {
        this.material_id = material_id;
    }

    public String getVip_id() {
        return vip_id;
    }

    public void setVip_id(String vip_id) {
        this.vip_id = vip_id;
    }

    public String getIs_active() {
        return is_active;
    }

    public void setIs_active(String is_active) {
        this.is_active = is_active;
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
}
