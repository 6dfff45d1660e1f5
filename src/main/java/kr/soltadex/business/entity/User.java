/*
 * Maps a user in the MongoDB collection def_user, linking a user_id string to a corp_code and a
 * role_type string; the ObjectId _id is separate from user_id, and plain getters and setters move
 * every field.
 */
package kr.soltadex.business.entity;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 用户
 */
@Document(collection = "def_user")
public class User {
    @Id
    private ObjectId _id;
    private String user_id;
    private String corp_code;
    /**
     * Role kept as a string code, compared as text.
     */
    private String role_type;

    public ObjectId get_id() {
        return _id;
    }

    public void set_id(ObjectId _id) {
        this._id = _id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getCorp_code() {
        return corp_code;
    }

    public void setCorp_code(String corp_code) {
        this.corp_code = corp_code;
    }

    public String getRole_type() {
        return role_type;
    }

    public void setRole_type(String role_type) {
        this.role_type = role_type;
    }
}
