/*
 * Plain holder that Gson fills by reflection; keys missing from the JSON keep Java defaults, so
 * lists and strings come back null, numbers 0 and flags false.
 */
package yggdrasil.loki.launcher;

import java.util.List;

/**
 * Launcher settings read from {@code loki.json} with Gson; the JSON keys are the field names.
 */
public class LauncherConfig {
    private List<WorldConfig> worlds;

    public List<WorldConfig> getWorlds() {
        return worlds;
    }

    /** One world of the world list. */
    public static class WorldConfig {
        private int id;
        /**
         * The world list encoder uses a nonzero value here in place of the bits derived from
         * types, as its tests show (64 with MEMBERS gives 0x40).
         */
        private int properties;
        private List<String> types;
        private boolean developerWorld;
        private String address;
        private String activity;
        private int location;

        public int getId() {
            return id;
        }

        public int getProperties() {
            return properties;
        }

        public List<String> getTypes() {
            return types;
        }

        public boolean isDeveloperWorld() {
            return developerWorld;
        }

        public String getAddress() {
            return address;
        }

        public String getActivity() {
            return activity;
        }

        public int getLocation() {
            return location;
        }
    }
}
