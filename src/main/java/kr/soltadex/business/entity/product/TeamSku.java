/*
 * A MongoDB document in the def_team_sku collection that ties one price to a team, a product and a
 * SKU, along with who created and last changed it and when. It only holds data: each accessor
 * reads or writes one field with no check or conversion.
 */
package kr.soltadex.business.entity.product;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 团队条码价格
 */
@Document(collection = "def_team_sku")
public class TeamSku {
    /**
     * Spring Data maps this field to the document's _id; on a new object it stays null until it is
     * set by hand or filled in on insert.
     */
    @Id
    private ObjectId _id;
    /**
     * team_id, product_id and sku_id are plain strings, so nothing here checks that they point at
     * existing documents.
     */
    private String team_id;
    private String product_id;
    private String sku_id;
    /**
     * The price is text, so callers must parse it before any arithmetic, and any string is
     * accepted.
     */
    private String price;
    private String creator_id;
    /**
     * Dates are strings, so sorting or range queries on them only work if every writer uses one
     * fixed format.
     */
    private String created_date;
    private String modifier_id;
    private String modified_date;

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

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getSku_id() {
        return sku_id;
    }

    public void setSku_id(String sku_id) {
        this.sku_id = sku_id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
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
