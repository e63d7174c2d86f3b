/*
 * Fetches a JSON manifest of client artifacts, parses it with Gson into Bootstrap and Artifact
 * objects, deletes files in the artifact directory that the manifest no longer lists, then
 * downloads every listed artifact whose SHA-256 differs from the manifest hash and checks it again
 * after writing. The manifest URL comes from the override if one is set, otherwise from a
 * commit-pinned raw URL, otherwise from the latest URL. download() stores the parsed manifest in
 * the bootstrap field, and cleaning, downloading and buildClasspath all read it, so download()
 * must succeed before buildClasspath is called.
 */
package yggdrasil.loki.launcher;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads and verifies RuneLite JARs from the RuneLite bootstrap.json.
 * Uses OkHttp for HTTP. Implements artifact integrity verification.
 */
public class RuneLiteBootstrap {
    private static final Logger LOG = Logger.getLogger("Loki");

    private static final String LATEST_BOOTSTRAP_URL =
            "https://static.runelite.net/bootstrap.json";
    private static final String GITHUB_RAW_BASE =
            "https://raw.githubusercontent.com/runelite/static.runelite.net";

    private final OkHttpClient httpClient;
    private final Gson gson = new Gson();
    /**
     * When non-null and non-empty, this wins over any commit argument in every URL method,
     * including the ".sha256" URL.
     */
    private final String bootstrapUrlOverride;

    /**
     * Assigned only when fetchBootstrap returns, so a failed fetch leaves any earlier manifest in
     * place.
     */
    private Bootstrap bootstrap;

    public static class Bootstrap {
        public String version;
        public List<Artifact> artifacts;
    }

    public static class Artifact {
        public String name;
        public String path;
        public String hash;
        public int size;
    }

    public interface ProgressCallback {
        void onStatus(String message);
        /**
         * current is the 1-based position of the artifact just handled; it is reported both for
         * artifacts skipped as up to date and for fresh downloads.
         */
        void onProgress(int current, int total);
    }

    public RuneLiteBootstrap(OkHttpClient httpClient) {
        this(httpClient, null);
    }

    public RuneLiteBootstrap(OkHttpClient httpClient, String bootstrapUrlOverride) {
        this.httpClient = httpClient;
        this.bootstrapUrlOverride = bootstrapUrlOverride;
    }

    /**
     * Fetch bootstrap.json and download all artifacts, verifying integrity.
     * @param bootstrapCommit optional commit hash for version pinning
     */
    public void download(String bootstrapCommit, ProgressCallback progressCallback) throws IOException {
        String bootstrapUrl = resolveBootstrapUrl(bootstrapCommit);

        LOG.info("Fetching RuneLite bootstrap: " + bootstrapUrl);
        progressCallback.onStatus("Fetching RuneLite bootstrap...");

        bootstrap = fetchBootstrap(bootstrapUrl);
        LOG.info("RuneLite version: " + bootstrap.version);
        LOG.info("Artifacts to download: " + bootstrap.artifacts.size());

        // Both steps read the manifest assigned just above. Cleaning runs first, so files left
        // from an earlier manifest are gone before new ones are written.
        cleanOldArtifacts();
        downloadArtifacts(progressCallback);
    }

    /**
     * Build the classpath string from all bootstrap artifacts.
     */
    public String buildClasspath() {
        if (bootstrap == null) {
            throw new IllegalStateException("Bootstrap not loaded. Call download() first.");
        }

        StringBuilder cp = new StringBuilder();
        for (Artifact artifact : bootstrap.artifacts) {
            if (cp.length() > 0) cp.append(File.pathSeparator);
            // Entries follow manifest order; with artifacts a.jar and b.jar on a Unix system the
            // result is "<dir>/a.jar:<dir>/b.jar", using absolute paths. Names were already
            // checked against directory escape when the manifest was fetched.
            cp.append(LauncherPaths.RUNELITE_DIR.resolve(artifact.name).toAbsolutePath());
        }
        return cp.toString();
    }

    /** Get the main class to launch. */
    public String getMainClass() {
        return "net.runelite.client.RuneLite";
    }

    /** Get the bootstrap URL (for verification). */
    public String getBootstrapUrl(String bootstrapCommit) {
        return resolveBootstrapUrl(bootstrapCommit);
    }

    /** Get the bootstrap signature URL (for verification). */
    public String getBootstrapSigUrl(String bootstrapCommit) {
        // The suffix is added to whichever URL resolveBootstrapUrl picks, so with an override set
        // it is the override plus ".sha256".
        return resolveBootstrapUrl(bootstrapCommit) + ".sha256";
    }

    /**
     * For example, with no override and commit "abc123", the result is GITHUB_RAW_BASE +
     * "/abc123/bootstrap.json"; null or empty commit falls back to the latest URL.
     */
    private String resolveBootstrapUrl(String commitHash) {
        if (bootstrapUrlOverride != null && !bootstrapUrlOverride.isEmpty()) {
            return bootstrapUrlOverride;
        }
        if (commitHash != null && !commitHash.isEmpty()) {
            return GITHUB_RAW_BASE + "/" + commitHash + "/bootstrap.json";
        }
        return LATEST_BOOTSTRAP_URL;
    }

    private Bootstrap fetchBootstrap(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Failed to fetch bootstrap: HTTP " + response.code());
            }
            String body = response.body().string();
            Bootstrap bs = gson.fromJson(body, Bootstrap.class);
            // Gson returns null for an empty body, so all three checks are needed before the
            // artifacts are used.
            if (bs == null || bs.artifacts == null || bs.artifacts.isEmpty()) {
                throw new IOException("Invalid bootstrap.json — no artifacts found.");
            }
            // Every name is validated before any file is deleted or written, so one bad entry
            // rejects the whole manifest; the returned paths are discarded here.
            for (Artifact artifact : bs.artifacts) {
                resolveArtifactPath(artifact.name);
            }
            return bs;
        }
    }

    private void downloadArtifacts(ProgressCallback progressCallback) throws IOException {
        int total = bootstrap.artifacts.size();
        int current = 0;
        Files.createDirectories(LauncherPaths.RUNELITE_DIR);

        for (Artifact artifact : bootstrap.artifacts) {
            current++;
            Path dest = resolveArtifactPath(artifact.name);

            // Skip if already downloaded with correct hash
            if (Files.exists(dest)) {
                // The comparison is an exact string match against lowercase hex from bytesToHex,
                // so a manifest hash in uppercase would never match and the file would be
                // downloaded again.
                String existingHash = sha256(dest);
                if (artifact.hash.equals(existingHash)) {
                    LOG.fine("Artifact up to date: " + artifact.name);
                    progressCallback.onProgress(current, total);
                    continue;
                }
            }

            // Download the artifact
            LOG.info("Downloading: " + artifact.name + " (" + artifact.size + " bytes)");
            progressCallback.onStatus("Downloading " + artifact.name + "...");

            Request request = new Request.Builder().url(artifact.path).get().build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("Failed to download " + artifact.name + ": HTTP " + response.code());
                }

                // The whole body is held in memory. newOutputStream truncates an existing file at
                // dest, so a stale copy is overwritten rather than appended to.
                byte[] bytes = response.body().bytes();
                try (OutputStream out = Files.newOutputStream(dest)) {
                    out.write(bytes);
                }
            }

            // Verify hash
            String downloadedHash = sha256(dest);
            if (!artifact.hash.equals(downloadedHash)) {
                // The bad file is removed before throwing, and the exception stops the loop, so
                // later artifacts are not fetched on this run.
                Files.deleteIfExists(dest);
                throw new IOException("Hash mismatch for " + artifact.name
                        + ": expected " + artifact.hash + ", got " + downloadedHash);
            }

            progressCallback.onProgress(current, total);
        }

        LOG.info("All RuneLite artifacts up to date.");
    }

    private void cleanOldArtifacts() {
        Set<String> currentArtifacts = bootstrap.artifacts.stream()
                .map(a -> a.name)
                .collect(Collectors.toSet());

        // listFiles returns null when the directory does not exist yet, as on a first run, and
        // there is then nothing to clean.
        File[] existing = LauncherPaths.RUNELITE_DIR.toFile().listFiles();
        if (existing == null) return;

        for (File file : existing) {
            // Only regular files are considered, so subdirectories stay. Matching uses the bare
            // file name against the raw manifest names.
            if (file.isFile() && !currentArtifacts.contains(file.getName())) {
                LOG.info("Cleaning stale artifact: " + file.getName());
                file.delete();
            }
        }
    }

    private static Path resolveArtifactPath(String name) throws IOException {
        Path base = LauncherPaths.RUNELITE_DIR.toAbsolutePath().normalize();
        Path resolved = base.resolve(name).normalize();
        // Rejects names that normalize outside the directory, such as "../x.jar", and names such
        // as "" or "." that resolve to the directory itself.
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("Invalid artifact name in bootstrap.json: " + name);
        }
        return resolved;
    }

    private static String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The whole file is read into memory for a single digest call.
            byte[] hash = digest.digest(Files.readAllBytes(file));
            return bytesToHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Formatter adds 256 to a negative byte for %x, so -1 becomes "ff". A 32-byte digest
            // therefore gives 64 hex characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
