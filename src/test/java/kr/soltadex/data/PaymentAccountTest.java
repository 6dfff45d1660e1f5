/*
 * Tests the endpoint that picks a payment account for a team, using the team's own account or,
 * failing that, the nearest ancestor's. Each test writes teams to def_team, child-to-parent links
 * to def_team_child and accounts to def_payment_account. It then posts a team_id to
 * /paymentAccount/getHierarchyPaymentAccount and checks the status, data and msg fields of the
 * answer.
 */
package kr.soltadex.data;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import org.bson.types.ObjectId;
import org.junit.Test;

public class PaymentAccountTest extends ServiceTest {

    @Test
    public void aTeamGetsItsOwnDefaultAccountElseTheNearestParentsOne() {
        // The chain is top, then middle, then child. Each link is stored with the child as
        // from_team_id and the parent as to_team_id.
        String top = team(null);
        String middle = team(top);
        String child = team(middle);
        String topAccount = account(top, "Y", "Y");
        String middleAccount = account(middle, "Y", "Y");
        // The child has two accounts, but each lacks one of the two flags, so neither qualifies
        // and the lookup moves on to the parent.
        account(child, "N", "Y");
        account(child, "Y", "N");

        // Top also has a qualifying account, yet the expected answer is middle's, so the search
        // stops at the nearest parent that has one.
        JSONObject answer = hierarchyAccount(child);
        assertEquals("SUCCESS", answer.getString("status"));
        assertEquals(middle, answer.getJSONObject("data").getString("payment_team_id"));
        assertEquals(middleAccount, answer.getJSONObject("data").getString("payment_account_id"));

        JSONObject own = hierarchyAccount(top);
        assertEquals(top, own.getJSONObject("data").getString("payment_team_id"));
        assertEquals(topAccount, own.getJSONObject("data").getString("payment_account_id"));
    }

    @Test
    public void withoutAnyAccountOrTeamTheAnswerFails() {
        String parent = team(null);
        // Neither the child nor its parent has any account, which gives FAILED instead of an empty
        // success.
        JSONObject none = hierarchyAccount(team(parent));
        assertEquals("FAILED", none.getString("status"));
        assertEquals("所有团队未设置收款帐户", none.getString("msg"));

        // An empty team_id and a missing team_id field are refused with different messages.
        assertEquals("团队参数不能为空", post("/paymentAccount/getHierarchyPaymentAccount", json("{team_id:''}")).getString("msg"));
        assertEquals("参数有误", post("/paymentAccount/getHierarchyPaymentAccount", new JSONObject()).getString("msg"));
    }

    private JSONObject hierarchyAccount(String teamId) {
        JSONObject data = new JSONObject();
        data.put("team_id", teamId);
        return post("/paymentAccount/getHierarchyPaymentAccount", data);
    }

    /** A new team, linked under the parent when one is given. */
    private String team(String parentId) {
        // The hex form of the new ObjectId is the team id that the links, the accounts and the
        // request all use.
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_team").insert(new BasicDBObject("_id", id).append("name", "团队" + id));
        if (parentId != null) {
            mongoTemplate.getCollection("def_team_child").insert(new BasicDBObject("from_team_id", id.toHexString())
                    .append("to_team_id", parentId));
        }
        return id.toHexString();
    }

    /**
     * is_default and is_active are stored as "Y"/"N" strings, and type is always "team".
     */
    private String account(String teamId, String isDefault, String isActive) {
        ObjectId id = new ObjectId();
        mongoTemplate.getCollection("def_payment_account").insert(new BasicDBObject("_id", id).append("team_id", teamId)
                .append("type", "team").append("is_default", isDefault).append("is_active", isActive));
        return id.toHexString();
    }
}
