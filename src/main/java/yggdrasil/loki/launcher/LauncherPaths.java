/*
 * Fixes the download folder once, when the class loads, from the user.home property; the tests
 * wipe this same folder.
 */
package yggdrasil.loki.launcher;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Folders the launcher keeps under the user's home. */
public final class LauncherPaths {
    /** Where the game client's artifacts are downloaded. */
    public static final Path RUNELITE_DIR = Paths.get(System.getProperty("user.home"), ".loki", "client");

    private LauncherPaths() {}
}
