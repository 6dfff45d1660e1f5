/*
 * Maps one product recommendation record to the def_product_message collection, linking a product
 * id to a user id and a vip id, along with when it was recommended and who created or last changed
 * it. The class is a plain bean: each field is read and written only through its getter and
 * setter, none has a default and nothing is checked, so every field stays null until code sets it
 * or a stored document fills it.
 */
package kr.soltadex.business.entity.data;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 商品推荐记录
 */
@Document(collection = "def_product_message")
public class ProductMessage {
    /**
     * Annotated as the document key; when it is left null on a new record, the MongoDB driver
     * assigns an ObjectId on insert.
     */
    @Id
    private ObjectId _id;
    private String product_id;
    private String user_id;
    private String vip_id;
    /**
     * Held as a String like the other dates, so sorting or range queries on it compare text rather
     * than instants.
     */
    private String recommend_time;
    private String is_active;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getVip_id() {
        return vip_id;
    }

    public void setVip_id(String vip_id) {
        this.vip_id = vip_id;
    }

    public String getRecommend_time() {
        return recommend_time;
    }

    public void setRecommend_time(String recommend_time) {
        this.recommend_time = recommend_time;
    }

    public String getIs_active() {
        return is_active;
    }

    public void setIs_active(String is_active) {
        this.is_active = is_active;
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
