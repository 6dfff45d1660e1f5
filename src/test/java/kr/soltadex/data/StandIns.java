/*
 * Starts MongoDB, Redis and HTTP stub servers through StubsMain and, as an
 * ApplicationContextInitializer, adds properties that point the Spring context's MongoDB URI,
 * Redis port and services.base-url at them. Each context initialization calls the synchronized
 * start(), which launches the servers the first time and afterwards returns the cached property
 * array.
 */
package kr.soltadex.data;

import java.io.IOException;
import java.net.ServerSocket;

import kr.soltadex.stubs.StubsMain;

import org.springframework.boot.test.util.EnvironmentTestUtils;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.ApplicationContextInitializer;

/**
 * Starts the stand-ins once, on free ports, and points the application context at them.
 */
public class StandIns implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    /**
     * Null until the first successful start(). After that, every context the JVM builds shares it,
     * so all test classes reuse one set of servers.
     */
    private static String[] properties;

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        EnvironmentTestUtils.addEnvironment(context, start());
    }

    private static synchronized String[] start() {
        if (properties == null) {
            try {
                int mongoPort = freePort();
                int redisPort = freePort();
                int httpPort = StubsMain.start(mongoPort, redisPort, 0);
                properties = new String[]{
                        "spring.data.mongodb.uri=mongodb://127.0.0.1:" + mongoPort + "/data",
                        "spring.redis.port=" + redisPort,
                        "services.base-url=http://127.0.0.1:" + httpPort};
            } catch (IOException | InterruptedException e) {
                // Wrapping the error makes context startup fail. properties stays null, so a later
                // initialization tries the start again.
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }

    /**
     * Port 0 lets the operating system pick a free port. The socket is closed on return so that
     * the stub server can bind that port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
