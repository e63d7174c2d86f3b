/*
 * Drives Launcher.run end to end against a MockWebServer: one test builds a real jar whose main
 * class exits with 7 and checks that this exit code comes back, the other checks that a failed
 * bootstrap fetch returns 1. Downloads land in the real LauncherPaths folder.
 */
package yggdrasil.loki.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    @Test
    void downloadsAndStartsGameClientWithItsExitCode(@TempDir Path dir) throws Exception {
        // The class name must match the main class the launcher starts, and 7 differs from both 0
        // and the download-failure code.
        Path source = Files.writeString(dir.resolve("RuneLite.java"),
                "package net.runelite.client; public class RuneLite {"
                        + " public static void main(String[] a) { System.exit(7); } }");
        // getSystemJavaCompiler is null on a runtime without a compiler, so this test needs a JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", dir.toString(), source.toString()));
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar)) {
            out.putNextEntry(new JarEntry("net/runelite/client/RuneLite.class"));
            out.write(Files.readAllBytes(dir.resolve("net/runelite/client/RuneLite.class")));
        }
        byte[] bytes = jar.toByteArray();
        // Lowercase hex SHA-256 of the exact jar bytes, the form the download compares against.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));

        try (MockWebServer server = new MockWebServer()) {
            // Responses go out in enqueue order: the bootstrap JSON first, then the jar.
            server.enqueue(new MockResponse().setBody("{\"artifacts\": [{\"name\": \"client.jar\", \"path\": \""
                    + server.url("/client.jar") + "\", \"hash\": \"" + hash + "\"}]}"));
            server.enqueue(new MockResponse().setBody(new Buffer().write(bytes)));

            assertEquals(7, Launcher.run(new String[] {"--bootstrap-url", server.url("/bootstrap.json").toString()}));
        }
    }

    @Test
    void failedDownloadExitsNonZero() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(404));

            assertEquals(1, Launcher.run(new String[] {"--bootstrap-url", server.url("/bootstrap.json").toString()}));
        }
    }
}
