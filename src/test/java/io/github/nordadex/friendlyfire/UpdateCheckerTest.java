/*
 * Checks the update notice by serving a versions list from a local HTTP server, whose address
 * reaches the plug-in through the friendlyfire.update-url system property. The handler answers
 * with a JSON array whose first entry is the latest field and whose second is an older 0.1, then
 * counts down a latch. check() ticks past the first check, waits for the answer, then ticks once
 * more so the result is acted on. Ops and holders of friendlyfire.update.notify see the notice,
 * including players who join later. The last two tests call VersionComparator and
 * UpdateChecker.parseLatestVersion directly.
 */
package io.github.nordadex.friendlyfire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckerTest {
    private static final String URL_PROPERTY = "friendlyfire.update-url";

    @TempDir File folder;
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * Read when the test instance is created, before serveVersions overwrites the property, so
     * stop can restore it.
     */
    private final String previousUrl = System.getProperty(URL_PROPERTY);
    private HttpServer modrinth;
    /**
     * volatile because the HTTP handler reads it on the server's dispatcher thread after the test
     * thread sets it.
     */
    private volatile String latest;

    @BeforeEach
    void serveVersions() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        modrinth.createContext("/", exchange -> {
            // latest is read on each request, so a test may set it after setup. The second entry,
            // 0.1, shows that only the first entry counts.
            byte[] body = ("[{\"version_number\":\"" + latest + "\"},{\"version_number\":\"0.1\"}]")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted down only after the response is written and closed, so the await in check
            // waits for a complete answer.
            asked.countDown();
        });
        modrinth.start();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/version");
    }

    @AfterEach
    void stop() {
        modrinth.stop(0);
        System.setProperty(URL_PROPERTY, previousUrl);
    }

    /** Ticks the server past the first check, until the check has been answered and acted on. */
    private void check(TestServer test) throws InterruptedException {
        // Twenty ticks bring the scheduler past the first check.
        test.ticks(20);
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // The latch shows only that the answer was sent; the sleep gives the checker time to read
        // it before the last tick.
        Thread.sleep(300);
        test.ticks(1);
    }

    @Test
    void opsAndNotifyHoldersHearOfANewerVersion() throws Exception {
        latest = "9.0.0";
        TestServer test = new TestServer(folder);
        Player op = test.server.join("olivia", true);
        Player plain = test.server.join("paul", false);
        check(test);
        String installed = test.plugin.getDescription().getVersion();
        assertEquals(List.of("FriendlyFire » A new version is available: 9.0.0",
                "FriendlyFire » Installed version: " + installed, "[Modrinth] [GitHub]"), op.getReceived());
        // paul is neither op nor granted the notify permission, so he hears nothing.
        assertEquals(List.of(), plain.getReceived());
        test.server.grant("nina", "friendlyfire.update.notify");
        Player nina = test.server.join("nina", false);
        // One tick after joining, nina, who was granted the permission by name, has the same three
        // lines as the op.
        test.ticks(1);
        assertEquals(op.getReceived(), nina.getReceived());
    }

    @Test
    void nobodyHearsOfAVersionThatIsNotNewer() throws Exception {
        TestServer test = new TestServer(folder);
        // Serves the installed version itself; an equal version is not newer, so no notice goes
        // out.
        latest = test.plugin.getDescription().getVersion();
        Player op = test.server.join("olivia", true);
        check(test);
        assertEquals(List.of(), op.getReceived());
    }

    @Test
    void versionsCompareByNumbers() {
        // Parts compare as numbers, so 10 is greater than 9. A leading v is ignored and a missing
        // part counts as zero, so v1.2 equals 1.2.0 and 1.2.1 is greater than 1.2.
        assertTrue(VersionComparator.compare("1.10", "1.9") > 0);
        assertTrue(VersionComparator.compare("1.9", "1.10") < 0);
        assertEquals(0, VersionComparator.compare("v1.2", "1.2.0"));
        assertTrue(VersionComparator.compare("1.2.1", "1.2") > 0);
    }

    @Test
    void latestVersionIsTheFirstUnescaped() {
        // The JSON escapes for quote, slash and backslash are decoded, and only the first
        // version_number is returned, not 3; an empty array gives null.
        assertEquals("2.0 \"beta\" a/b\\c",
                UpdateChecker.parseLatestVersion("[{\"version_number\":\"2.0 \\\"beta\\\" a\\/b\\\\c\"},{\"version_number\":\"3\"}]"));
        assertNull(UpdateChecker.parseLatestVersion("[]"));
    }
}
