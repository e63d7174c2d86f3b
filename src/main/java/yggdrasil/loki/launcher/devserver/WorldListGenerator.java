/*
 * A command-line tool that reads a JSON config with Gson, takes its world list and writes the
 * bytes from WorldListEncoder.encode to an output file. It then prints a summary of each world.
 * Both paths default to names in the working directory, and the tool exits with status 1 when the
 * config file is missing or defines no worlds.
 */
package yggdrasil.loki.launcher.devserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import yggdrasil.loki.launcher.LauncherConfig;

/**
 * CLI utility that reads world definitions from {@code loki.json}
 * and writes a binary {@code world_list.ws} file.
 *
 * <p>Usage:
 * <pre>
 * WorldListGenerator [--config loki.json] [--output world_list.ws]
 * </pre>
 */
public final class WorldListGenerator {

    private WorldListGenerator() {}

    public static void main(String[] args) throws IOException {
        Path configPath = Paths.get("loki.json");
        Path outputPath = Paths.get("world_list.ws");

        // Unknown arguments are skipped, a flag given last with no value is ignored, and a
        // repeated flag keeps its last value.
        for (int i = 0; i < args.length; i++) {
            if ("--config".equals(args[i]) && i + 1 < args.length) {
                configPath = Paths.get(args[++i]);
            } else if ("--output".equals(args[i]) && i + 1 < args.length) {
                outputPath = Paths.get(args[++i]);
            }
        }

        if (!Files.exists(configPath)) {
            System.err.println("Config not found: " + configPath.toAbsolutePath());
            System.exit(1);
        }

        LauncherConfig config;
        try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, LauncherConfig.class);
        }

        List<LauncherConfig.WorldConfig> worlds = config.getWorlds();
        if (worlds == null || worlds.isEmpty()) {
            System.err.println("No worlds defined in " + configPath);
            System.exit(1);
            return;
        }

        // Player count 0 is written for every world.
        byte[] encoded = WorldListEncoder.encode(worlds, 0);
        Files.write(outputPath, encoded);

        System.out.println("world_list.ws generated: " + outputPath.toAbsolutePath());
        System.out.println("  Worlds: " + worlds.size());
        for (LauncherConfig.WorldConfig w : worlds) {
            String typesStr = w.getTypes() != null ? String.join(", ", w.getTypes()) : "";
            int props = w.getProperties();
            // Mirrors the encoder's choice: a nonzero raw properties value is shown in hex in
            // place of the type names. Developer flags are not added to that hex; they appear only
            // as the [DEV] tag.
            String propsStr = props != 0
                    ? String.format("0x%08X (raw)", props)
                    : "[" + typesStr + "]";
            String devStr = w.isDeveloperWorld() ? " [DEV]" : "";
            System.out.println("    World " + w.getId() + " — " + w.getAddress()
                    + " " + propsStr + devStr + " " + w.getActivity());
        }
        // The total includes the 4-byte length prefix.
        System.out.println("  Size: " + encoded.length + " bytes");
    }
}
