/*
 * Maps one user-operation log entry in the MongoDB collection log_user_operation, recording
 * function, action and action type, affected ids, a description, the corp code, the creator and
 * the creation time, all as strings beside an ObjectId key; plain getters and setters only.
 */
package kr.soltadex.business.entity;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 用户操作日志
 */
@Document(collection = "log_user_operation")
public class LogOperation {
    /**
     * When left null before insert, the mapping layer fills in a new ObjectId.
     */
    @Id
    private ObjectId _id;
    private String function;
    private String action;
    private String action_type;
    private String ids;
    private String desc;
    private String corp_code;
    private String creator;
    /**
     * Creation time is stored as text, so sorting or range queries on it follow string order and
     * match time order only if every writer uses the same fixed-width format.
     */
    private String created_time;

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction_type() {
        return action_type;
    }

    public void setAction_type(String action_type) {
        this.action_type = action_type;
    }

    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCorp_code() {
        return corp_code;
    }

    public void setCorp_code(String corp_code) {
        this.corp_code = corp_code;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreated_time() {
        return created_time;
    }

    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }
}
