/*
 * Maps one value of a product spec to the def_spec_item collection and keeps spec_item_id equal to
 * the hex form of _id, the same way ProductCategory keeps category_id. The constructor makes a new
 * ObjectId and copies its hex string, set_id repeats the copy and clears it on null, and
 * setSpec_item_id writes the string alone. spec_id names the spec this value belongs to, and Sku
 * spec_array entries refer back to it by spec_item_id.
 */
package kr.soltadex.business.entity.product;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 商品规格值（spec_item_id 即 _id 的十六进制串）
 */
@Document(collection = "def_spec_item")
public class SpecItem {
    @Id
    private ObjectId _id;
    private String spec_item_id;
    private String spec_id;
    private String name;
    private String code;
    private String description;
    private String corp_code;
    /** 其它平台规格明细ID（同步） */
    private String source_id;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;

    public SpecItem() {
        // The id is created at construction, so it exists before the first save, for example so a
        // Sku's spec_array can reference it.
        _id = new ObjectId();
        spec_item_id = _id.toHexString();
    }

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
        // The same 24-character hex copy as the constructor makes; a null id leaves spec_item_id
        // null too.
        this.spec_item_id = _id == null ? null : _id.toHexString();
    }

    public String getSpec_item_id() {
        return spec_item_id;
    }

    public void setSpec_item_id(String spec_item_id) {
        // Not checked against _id, so a value that differs from get_id().toHexString() breaks the
        // pairing that the other two paths keep.
        this.spec_item_id = spec_item_id;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCorp_code() {
        return corp_code;
    }

    public void setCorp_code(String corp_code) {
        this.corp_code = corp_code;
    }

    public String getSource_id() {
        return source_id;
    }

    public void setSource_id(String source_id) {
        this.source_id = source_id;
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
