/*
 * Tests the /sfexpress/search parcel lookup together with the log_logistics_tracing collection,
 * which acts as its cache. Each test clears or seeds the stored document for one LogisticCode,
 * posts a search through search, then checks both the JSON answer and what was persisted. A marker
 * field written straight into a stored document shows whether a later answer came from the store.
 * A Modified_date made older with hoursAgo shows when the service fetches the parcel again.
 */
package kr.soltadex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class LogisticsTest extends ServiceTest {

    @Test
    public void theFirstSearchFetchesAndStoresTheTracesAndARepeatAnswersFromTheStore() {
        String number = "73100012345678";
        // Removing any earlier document first means the first search below cannot be answered from
        // the store and has to fetch.
        tracing().remove(new BasicDBObject("LogisticCode", number));

        JSONObject first = search("ZTO", number);
        assertEquals("SUCCESS", first.getString("status"));
        JSONObject data = first.getJSONObject("data");
        assertEquals(number, data.getString("LogisticCode"));
        assertEquals("3", data.getString("State"));
        assertEquals(5, data.getJSONArray("Traces").size());
        // Pins the first trace, so a change in the order in which traces are stored or returned
        // fails here.
        assertEquals("2024-03-06 14:02:11", data.getJSONArray("Traces").getJSONObject(0).getString("AcceptTime"));
        DBObject stored = tracing().findOne(new BasicDBObject("LogisticCode", number));
        assertEquals("ZTO", stored.get("ShipperCode"));
        assertEquals(5, ((BasicDBList) stored.get("Traces")).size());

        // A fetch never writes "channel", so finding it in the repeat answer proves the repeat was
        // read from the stored document.
        tracing().update(new BasicDBObject("LogisticCode", number),
                new BasicDBObject("$set", new BasicDBObject("channel", "stored")));
        JSONObject repeat = search("ZTO", number);
        assertEquals("SUCCESS", repeat.getString("status"));
        assertEquals("stored", repeat.getJSONObject("data").getString("channel"));
        // Still exactly one document: the repeat search neither fetched nor inserted a second
        // copy.
        assertEquals(1, tracing().count(new BasicDBObject("LogisticCode", number)));
    }

    @Test
    public void anUnsignedParcelIsFetchedAgainOnlyWhenStoredMoreThanThreeHoursAgo() {
        String number = "773012345678901";
        tracing().remove(new BasicDBObject("LogisticCode", number));
        // Seeds an unsigned parcel (State "0", no traces) that was stored one hour ago.
        tracing().insert(new BasicDBObject("LogisticCode", number).append("ShipperCode", "STO").append("State", "0")
                .append("Traces", new BasicDBList()).append("Modified_date", hoursAgo(1)));

        // One hour is inside the three-hour window, so the stored empty trace list is returned as
        // it is.
        JSONObject fresh = search("STO", number);
        assertEquals("SUCCESS", fresh.getString("status"));
        assertEquals(0, fresh.getJSONObject("data").getJSONArray("Traces").size());

        // Five hours is past the window, so the next search fetches again and updates the same
        // document in place: two traces, State "2", a new Modified_date and still a single
        // document.
        String stale = hoursAgo(5);
        tracing().update(new BasicDBObject("LogisticCode", number),
                new BasicDBObject("$set", new BasicDBObject("Modified_date", stale)));
        JSONObject refreshed = search("STO", number);
        assertEquals("SUCCESS", refreshed.getString("status"));
        assertEquals("2", refreshed.getJSONObject("data").getString("State"));
        DBObject stored = tracing().findOne(new BasicDBObject("LogisticCode", number));
        assertEquals(2, ((BasicDBList) stored.get("Traces")).size());
        assertEquals("2", stored.get("State"));
        assertNotEquals(stale, stored.get("Modified_date"));
        assertEquals(1, tracing().count(new BasicDBObject("LogisticCode", number)));
    }

    @Test
    public void deliveryStatusesAreStoredAsTheirStates() {
        tracing().remove(new BasicDBObject("LogisticCode", "YT2400012345678"));
        tracing().remove(new BasicDBObject("LogisticCode", "SF1400012345678"));
        // Each carrier's delivery status is stored as its own State value, here "201" for one and
        // "4" for the other.
        assertEquals("201", search("YTO", "YT2400012345678").getJSONObject("data").getString("State"));
        assertEquals("4", search("SFEXPRESS", "SF1400012345678").getJSONObject("data").getString("State"));
    }

    @Test
    public void anUnknownParcelAnswersNothingFoundAndStoresNothing() {
        // The nanoTime suffix makes the number unique for each run, so no leftover document can
        // exist and no removal is needed.
        String number = "UNKNOWN" + System.nanoTime();
        JSONObject answer = search("ZTO", number);
        assertEquals("FAILED", answer.getString("status"));
        assertEquals("未查到信息", answer.getString("msg"));
        assertEquals(0, tracing().count(new BasicDBObject("LogisticCode", number)));
    }

    private JSONObject search(String type, String number) {
        JSONObject data = new JSONObject();
        data.put("type", type);
        data.put("number", number);
        return post("/sfexpress/search", data);
    }

    private DBCollection tracing() {
        return mongoTemplate.getCollection("log_logistics_tracing");
    }

    private static String hoursAgo(int hours) {
        // The long literal keeps the product from overflowing int, e.g. 5 hours gives 18,000,000
        // ms. The pattern is the same text form as the stored timestamps, in the JVM's default
        // time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hours * 3600_000L));
    }
}
