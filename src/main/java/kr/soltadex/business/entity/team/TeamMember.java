/*
 * A MongoDB document in def_team_member that links one user to one team and carries an active
 * flag. Each accessor reads or writes a single field without checks.
 */
package kr.soltadex.business.entity.team;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 团队成员
 */
@Document(collection = "def_team_member")
public class TeamMember {
    @Id
    private ObjectId _id;
    /**
     * Nothing here stops two documents from having the same team_id and user_id pair.
     */
    private String team_id;
    private String user_id;
    /**
     * A string flag, so membership checks must match the stored text exactly; a null never equals
     * a literal.
     */
    private String is_active;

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

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getIs_active() {
        return is_active;
    }

    public void setIs_active(String is_active) {
        this.is_active = is_active;
    }
}
