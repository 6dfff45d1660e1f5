/*
 * Stand-in, not part of the service: the kr.soltadex team and user services, answered from the same
 * MongoDB as the data service.
 * - def_team: {_id, name, leader, admins[], material_admins[], members[]} (user ids as strings);
 * - def_team_child: {from_team_id (the child), to_team_id (the parent)} (team ids as hex strings);
 * - def_team_member: {team_id, user_id, grade_id, is_active "Y"/"N"};
 * - def_user: {_id, ...}; /user/info answers an unknown user FAILED, with no user.
 * Pushes (/push/message) are recorded in stub_push_message, batch publishes of team products
 * (/teamProduct/batchPublishTeamProduct, the Feign client) in stub_batch_publish.
 */
package kr.soltadex.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import org.bson.Document;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TeamUserStub {

    public static void register(StubServer server, MongoDatabase db) {
        MongoCollection<Document> teams = db.getCollection("def_team");
        MongoCollection<Document> members = db.getCollection("def_team_member");

        server.service("/team/queryTeamByIdWithNothing", data -> {
            Document team = teams.find(StubServer.byId(data.getString("team_id"))).first();
            JSONObject answer = new JSONObject();
            if (team != null) {
                answer.put("message", StubServer.json(team));
            }
            return answer;
        });

        server.service("/team/getChildTeams", data -> {
            String teamId = data.getString("team_id");
            List<String> list = new ArrayList<>();
            if ("Y".equals(data.getString("is_contains_self"))) {
                list.add(teamId);
            }
            list.addAll(walk(db, teamId, "to_team_id", "from_team_id", "Y".equals(data.getString("is_all_child"))));
            return answer("list", list);
        });

        server.service("/team/getTeamParentIdArray",
                data -> answer("list", walk(db, data.getString("team_id"), "from_team_id", "to_team_id", true)));

        server.service("/team/queryAllTeamWithNothing", data -> {
            String userId = data.getString("user_id");
            Set<String> ids = new LinkedHashSet<>();
            for (Document team : teams.find(Filters.or(Filters.eq("leader", userId), Filters.eq("admins", userId),
                    Filters.eq("material_admins", userId), Filters.eq("members", userId)))) {
                ids.add(team.getObjectId("_id").toHexString());
            }
            for (Document member : members.find(Filters.and(Filters.eq("user_id", userId), Filters.eq("is_active", "Y")))) {
                ids.add(String.valueOf(member.get("team_id")));
            }
            return answer("list", ids);
        });

        server.service("/team/queryTeamMembersWithNothing", data -> {
            JSONArray message = new JSONArray();
            for (Document member : members.find(Filters.and(Filters.in("team_id", data.getJSONArray("team_ids")),
                    Filters.eq("is_active", "Y")))) {
                message.add(StubServer.json(member));
            }
            return answer("message", message);
        });

        server.service("/team/getTeamMemberGrade", data -> {
            Document member = members.find(Filters.and(Filters.eq("user_id", data.getString("user_id")),
                    Filters.eq("team_id", data.getString("team_id")), Filters.eq("is_active", "Y"))).first();
            return member == null ? new JSONObject() : answer("grade_id", member.get("grade_id"));
        });

        server.service("/user/info", data -> {
            Document user = db.getCollection("def_user").find(StubServer.byId(data.getString("user_id"))).first();
            return user == null ? null : answer("user", StubServer.json(user));
        });

        server.service("/push/message", data -> StubServer.record(db, "stub_push_message", data));

        server.service("/teamProduct/batchPublishTeamProduct", data -> StubServer.record(db, "stub_batch_publish", data));
    }

    /** Follows def_team_child from a team (breadth first, nearest first): all levels, or only the first. */
    private static List<String> walk(MongoDatabase db, String teamId, String fromField, String toField, boolean all) {
        Set<String> found = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(teamId);
        while (!queue.isEmpty()) {
            String current = queue.poll();
            for (Document link : db.getCollection("def_team_child").find(Filters.eq(fromField, current))) {
                String next = String.valueOf(link.get(toField));
                if (!next.equals(teamId) && found.add(next) && all) {
                    queue.add(next);
                }
            }
        }
        return new ArrayList<>(found);
    }

    private static JSONObject answer(String key, Object value) {
        JSONObject answer = new JSONObject();
        answer.put(key, value);
        return answer;
    }
}
