/*
 * Stand-ins, not part of the service: starts what the data service needs around it on this machine.
 * - MongoDB: mongo-java-server with its in-memory backend;
 * - Redis: Debian's redis-server, when nothing listens on its port yet;
 * - the other kr.soltadex services and outside APIs: StubServer on one HTTP port.
 * Run: mvn -q test-compile exec:java   (ports: 27017, 6379, 18081)
 */
package kr.soltadex.stubs;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubsMain {

    public static void main(String[] args) throws Exception {
        start(27017, 6379, 18081);
        System.out.println("stand-ins up: mongodb 27017, redis 6379, services http://127.0.0.1:18081");
        Thread.currentThread().join();
    }

    /** Starts every stand-in on the given ports (0 for a free one); answers the HTTP port. */
    public static int start(int mongoPort, int redisPort, int httpPort) throws IOException, InterruptedException {
        MongoServer mongoServer = new MongoServer(new WhereBackend());
        mongoServer.bind("127.0.0.1", mongoPort);
        startRedis(redisPort);
        MongoDatabase db = new MongoClient("127.0.0.1", mongoPort).getDatabase("data");
        StubServer server = new StubServer(httpPort);
        TeamUserStub.register(server, db);
        ActivityStub.register(server, db);
        UiStub.register(server, db);
        WechatStub.register(server);
        MessageStub.register(server, db);
        ExpressStub.register(server);
        server.start();
        return server.getPort();
    }

    /**
     * mongo-java-server runs no JavaScript: a top-level "$where" of the form "this.<field>.length>0" (the one the
     * service uses) in a find or count becomes {"<field>.0": {$exists: true}}.
     */
    static class WhereBackend extends MemoryBackend {
        @Override
        public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
            for (String key : new String[]{"filter", "query"}) {
                Object filter = query.get(key);
                if (filter instanceof Document && ((Document) filter).get("$where") instanceof String) {
                    String where = ((String) ((Document) filter).remove("$where")).replace(" ", "");
                    Matcher m = Pattern.compile("this\\.([\\w.]+)\\.length>0").matcher(where);
                    if (!m.matches()) {
                        throw new IllegalArgumentException("$where not supported by the stand-in: " + where);
                    }
                    ((Document) filter).put(m.group(1) + ".0", new Document("$exists", true));
                }
            }
            return super.handleCommand(channel, databaseName, command, query);
        }
    }

    private static void startRedis(int port) throws IOException, InterruptedException {
        if (listening(port)) {
            return;
        }
        Process redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectErrorStream(true)
                .redirectOutput(new File("/dev/null")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(redis::destroy));
        for (int i = 0; i < 50 && !listening(port); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
