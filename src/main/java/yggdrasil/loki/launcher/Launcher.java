/*
 * Reads two optional flags, has RuneLiteBootstrap download the client artifacts while printing
 * status lines and "current/total" progress to standard output, then starts the client in a child
 * JVM and returns its exit code, which main hands to System.exit. The download must finish first,
 * because buildClasspath throws IllegalStateException before one has run.
 */
package yggdrasil.loki.launcher;

import java.io.IOException;
import java.nio.file.Paths;

import okhttp3.OkHttpClient;

/**
 * Downloads the game client's artifacts and starts the game client with them.
 *
 * <p>Usage:
 * <pre>
 * Launcher [--bootstrap-url URL] [--bootstrap-commit HASH]
 * </pre>
 */
public final class Launcher {

    private Launcher() {}

    public static void main(String[] args) throws IOException, InterruptedException {
        System.exit(run(args));
    }

    /** Returns the game client's exit code, or 1 when the download fails. */
    static int run(String[] args) throws IOException, InterruptedException {
        String bootstrapUrl = null;
        String bootstrapCommit = null;

        // A flag given as the last argument has no value and is ignored, as are unknown arguments;
        // a repeated flag keeps its last value.
        for (int i = 0; i < args.length; i++) {
            if ("--bootstrap-url".equals(args[i]) && i + 1 < args.length) {
                bootstrapUrl = args[++i];
            } else if ("--bootstrap-commit".equals(args[i]) && i + 1 < args.length) {
                bootstrapCommit = args[++i];
            }
        }

        RuneLiteBootstrap bootstrap = new RuneLiteBootstrap(new OkHttpClient(), bootstrapUrl);
        try {
            bootstrap.download(bootstrapCommit, new RuneLiteBootstrap.ProgressCallback() {
                @Override
                public void onStatus(String message) {
                    System.out.println(message);
                }

                @Override
                public void onProgress(int current, int total) {
                    System.out.println(current + "/" + total);
                }
            });
        } catch (IOException e) {
            // Only download failures map to 1; an IOException from starting the child process
            // still propagates out of run.
            System.err.println("Download failed: " + e.getMessage());
            return 1;
        }

        // The child runs on the same Java installation as the launcher, and inheritIO lets it
        // share this console.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process client = new ProcessBuilder(java, "-cp", bootstrap.buildClasspath(), bootstrap.getMainClass())
                .inheritIO()
                .start();
        return client.waitFor();
    }
}
