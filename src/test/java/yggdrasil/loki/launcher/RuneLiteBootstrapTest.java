/*
 * Tests RuneLiteBootstrap against a MockWebServer that answers in the order responses were
 * enqueued, so each test enqueues the bootstrap JSON and then artifact bodies in artifact order.
 * setUp wipes LauncherPaths.RUNELITE_DIR, the real folder under the user's home, so every test
 * starts with no downloads. Cases cover classpath order and progress, skipping files whose hash
 * already matches, removing stale files, hash mismatch, rejecting a bad bootstrap before touching
 * the folder, and URL resolution.
 */
package yggdrasil.loki.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RuneLiteBootstrapTest {

    /**
     * JUnit creates a new instance per test by default, so the server and progress list are fresh
     * each time.
     */
    private final MockWebServer server = new MockWebServer();
    private final List<String> progress = new ArrayList<>();
    /**
     * Status messages are dropped; only progress is kept, as "current/total" strings.
     */
    private final RuneLiteBootstrap.ProgressCallback callback = new RuneLiteBootstrap.ProgressCallback() {
        @Override
        public void onStatus(String message) {}

        @Override
        public void onProgress(int current, int total) {
            progress.add(current + "/" + total);
        }
    };
    private RuneLiteBootstrap bootstrap;

    @BeforeEach
    void setUp() throws IOException {
        Path dir = LauncherPaths.RUNELITE_DIR;
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                // Reverse path order deletes children before their folder, so each folder is empty
                // when its turn comes; File.delete reports failure by returning false rather than
                // throwing.
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        server.start();
        bootstrap = new RuneLiteBootstrap(new OkHttpClient(), server.url("/bootstrap.json").toString());
    }

    @AfterEach
    void tearDown() throws IOException {
        server.shutdown();
    }

    static String sha256(String content) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }

    /** Serves a bootstrap whose artifact {@code name} has {@code hash}; contents are enqueued separately. */
    private void serveBootstrap(String... nameAndHash) {
        StringBuilder json = new StringBuilder("{\"version\": \"1\", \"artifacts\": [");
        // Arguments come in name, hash pairs; serveBootstrap() gives an empty artifact list, and
        // an odd count runs past the array end.
        for (int i = 0; i < nameAndHash.length; i += 2) {
            if (i > 0) json.append(',');
            json.append("{\"name\": \"").append(nameAndHash[i])
                    .append("\", \"path\": \"").append(server.url("/" + nameAndHash[i]))
                    .append("\", \"hash\": \"").append(nameAndHash[i + 1]).append("\", \"size\": 1}");
        }
        server.enqueue(new MockResponse().setBody(json.append("]}").toString()));
    }

    @Test
    void downloadsArtifactsAndBuildsClasspath() throws Exception {
        // b.jar is listed before a.jar so the classpath check shows bootstrap order is kept rather
        // than sorted.
        serveBootstrap("b.jar", sha256("bee"), "a.jar", sha256("ay"));
        server.enqueue(new MockResponse().setBody("bee"));
        server.enqueue(new MockResponse().setBody("ay"));

        bootstrap.download(null, callback);

        Path dir = LauncherPaths.RUNELITE_DIR.toAbsolutePath();
        assertArrayEquals("bee".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(dir.resolve("b.jar")));
        assertArrayEquals("ay".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(dir.resolve("a.jar")));
        // One progress call per artifact, counted from 1.
        assertEquals(List.of("1/2", "2/2"), progress);
        assertEquals(dir.resolve("b.jar") + File.pathSeparator + dir.resolve("a.jar"), bootstrap.buildClasspath());
    }

    @Test
    void skipsUpToDateArtifactAndCleansStaleFiles() throws Exception {
        // createDirectories also recreates RUNELITE_DIR, which setUp removed.
        Files.createDirectories(LauncherPaths.RUNELITE_DIR.resolve("sub"));
        Files.writeString(LauncherPaths.RUNELITE_DIR.resolve("a.jar"), "ay");
        Files.writeString(LauncherPaths.RUNELITE_DIR.resolve("old.jar"), "old");
        serveBootstrap("a.jar", sha256("ay"));

        bootstrap.download(null, callback);

        // Only the bootstrap was requested: a.jar already matched its hash, yet it still counts in
        // progress.
        assertEquals(1, server.getRequestCount());
        assertEquals(List.of("1/1"), progress);
        assertFalse(Files.exists(LauncherPaths.RUNELITE_DIR.resolve("old.jar")));
        // Stale regular files are removed while subfolders stay.
        assertTrue(Files.isDirectory(LauncherPaths.RUNELITE_DIR.resolve("sub")));
    }

    @Test
    void hashMismatchDeletesFileAndThrows() throws Exception {
        serveBootstrap("a.jar", sha256("ay"));
        // This body hashes differently from "ay", so the check fails and the written file must be
        // gone.
        server.enqueue(new MockResponse().setBody("tampered"));

        IOException e = assertThrows(IOException.class, () -> bootstrap.download(null, callback));

        assertTrue(e.getMessage().startsWith("Hash mismatch for a.jar"));
        assertFalse(Files.exists(LauncherPaths.RUNELITE_DIR.resolve("a.jar")));
    }

    @Test
    void rejectsBadBootstrapBeforeDeletingAnything() throws Exception {
        Files.createDirectories(LauncherPaths.RUNELITE_DIR);
        Path kept = Files.writeString(LauncherPaths.RUNELITE_DIR.resolve("old.jar"), "old");

        // ok.jar comes before the escaping ../x.jar, yet it is never fetched, so every entry is
        // checked before any download.
        serveBootstrap("ok.jar", sha256("ok"), "../x.jar", sha256("x"));
        assertThrows(IOException.class, () -> bootstrap.download(null, callback));
        // A name of "." and an empty artifact list are rejected as well.
        serveBootstrap(".", sha256("x"));
        assertThrows(IOException.class, () -> bootstrap.download(null, callback));
        serveBootstrap();
        assertThrows(IOException.class, () -> bootstrap.download(null, callback));
        server.enqueue(new MockResponse().setResponseCode(500));
        IOException e = assertThrows(IOException.class, () -> bootstrap.download(null, callback));

        assertEquals("Failed to fetch bootstrap: HTTP 500", e.getMessage());
        assertTrue(Files.exists(kept));
        // Each failure cost exactly one bootstrap request and old.jar survived all four, so
        // validation comes before cleanup.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    void buildClasspathBeforeDownloadThrows() {
        assertThrows(IllegalStateException.class, () -> bootstrap.buildClasspath());
    }

    @Test
    void resolvesUrlsByPrecedence() {
        // An empty URL falls back to the public bootstrap; a commit hash pins the URL to that
        // commit, and the signature URL appends .sha256.
        RuneLiteBootstrap plain = new RuneLiteBootstrap(new OkHttpClient(), "");
        String latest = "https://static.runelite.net/bootstrap.json";
        String pinned = "https://raw.githubusercontent.com/runelite/static.runelite.net/abc/bootstrap.json";

        assertEquals(latest, plain.getBootstrapUrl(null));
        assertEquals(latest, plain.getBootstrapUrl(""));
        assertEquals(pinned, plain.getBootstrapUrl("abc"));
        assertEquals(pinned + ".sha256", plain.getBootstrapSigUrl("abc"));
        // With a URL given, the signature URL follows it even when a commit is passed.
        assertEquals(server.url("/bootstrap.json") + ".sha256", bootstrap.getBootstrapSigUrl("abc"));
    }
}
