/*
 * Wraps TeamAgent calls for team details, child teams, members and parent ids, turning each reply
 * into a JSON object, a JSON array or a list of ids.
 */
package kr.soltadex.data.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kr.soltadex.business.common.agent.TeamAgent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public final class TeamUtils {
    private static final Logger log = LogManager.getLogger(TeamUtils.class);
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    TeamAgent teamAgent;

    /**
     * 根据团队id获取团队信息
     *
     * @param team_id
     * @return
     */
    public JSONObject getTeam(String team_id) {
        JSONObject team_info = null;
        JSONObject param = new JSONObject();
        // Sends team_id with an empty user_id. The team data is read from the reply's message key.
        param.put("team_id", team_id);
        param.put("user_id", "");
        // Any failure, including a null reply, is logged and yields null.
        try {
            final JSONObject message = teamAgent.getData(param, "/team/queryTeamByIdWithNothing");
            team_info = message.getJSONObject("message");
        } catch (Exception e) {
            log.error("get team error:" + e.getLocalizedMessage(), e);
        }
        return team_info;
    }

    /**
     * 获取团队的下级团队
     */
    public List<String> getChildTeams(final String team_id, final String is_contains_self, final String is_all_child) {
        final JSONObject team = new JSONObject();
        team.put("team_id", team_id);
        team.put("is_contains_self", is_contains_self);
        team.put("is_all_child", is_all_child);
        // There is no try here, so agent errors reach the caller. The list value is cast unchecked
        // to List<String>.
        final JSONObject team_info = teamAgent.getData(team, "/team/getChildTeams");
        return (List<String>) team_info.get("list");
    }

    /**
     * 获取多团队的成员列表
     */
    public JSONArray getTeamMembers(final JSONArray team_ids) {
        JSONArray members = null;
        try {
            final JSONObject team = new JSONObject();
            // team_ids is passed on as one array. On any exception the method returns null without
            // logging.
            team.put("team_ids", team_ids);
            final JSONObject team_info = teamAgent.getData(team, "/team/queryTeamMembersWithNothing");
            members = team_info.getJSONArray("message");
        } catch (Exception e) {
            return null;
        }
        return members;
    }

    /**
     * 根据团队id查询父级团队的list
     *
     * @param team_id
     * @return
     */
    public List<String> getTeamParentIdArray(String team_id) {
        List<String> strings = null;
        try {
            final JSONObject team = new JSONObject();
            team.put("team_id", team_id);
            final JSONObject team_info = teamAgent.getData(team, "/team/getTeamParentIdArray");
            // Same request shape as getChildTeams, but exceptions give null instead of reaching
            // the caller.
            strings = (List<String>) team_info.get("list");
        } catch (Exception e) {
            return null;
        }
        return strings;
    }
}
