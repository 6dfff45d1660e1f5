/*
 * A MongoDB document in def_payment_account that holds only its _id, a corp id and the creator id,
 * with plain getters and setters.
 */
package kr.soltadex.business.entity.weixinpay;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 收款帐户
 */
@Document(collection = "def_payment_account")
public class PaymentAccount {
    @Id
    private ObjectId _id;
    /**
     * corp_id is a free string; nothing here ties it to another collection or keeps it unique.
     */
    private String corp_id;
    private String creator_id;

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getCorp_id() {
        return corp_id;
    }

    public void setCorp_id(String corp_id) {
        this.corp_id = corp_id;
    }

    public String getCreator_id() {
        return creator_id;
    }

    public void setCreator_id(String creator_id) {
        this.creator_id = creator_id;
    }
}
