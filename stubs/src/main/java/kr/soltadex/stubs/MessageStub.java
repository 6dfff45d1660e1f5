/*
 * Stand-in, not part of the service: the kr.soltadex message service. /sysMessage/sendMessage records
 * each system message in stub_sys_message.
 */
package kr.soltadex.stubs;

import com.mongodb.client.MongoDatabase;

public class MessageStub {

    public static void register(StubServer server, MongoDatabase db) {
        server.service("/sysMessage/sendMessage", data -> StubServer.record(db, "stub_sys_message", data));
    }
}
