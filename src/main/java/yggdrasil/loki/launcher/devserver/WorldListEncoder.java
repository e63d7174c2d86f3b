package yggdrasil.loki.launcher.devserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yggdrasil.loki.launcher.LauncherConfig;

/**
 * Encodes a list of world configs into the binary .ws format.
 *
 * Binary format:
 *   [0-3]  payloadLength: int — byte length of everything after this prefix
 *   [4-5]  count: unsigned short — number of worlds
 *   Per world:
 *     [2]      id: unsigned short
 *     [4]      properties: int (world type flags)
 *     [N]      address: null-terminated string
 *     [M]      activity: null-terminated string
 *     [1]      location: unsigned byte
 *     [2]      playerCount: unsigned short
 */
public final class WorldListEncoder {

    /** Developer world property flags. */
    private static final int DEVELOPER_WORLD_FLAGS = 0x28C0000;

    /** World type flag constants. */
    private static final Map<String, Integer> WORLD_TYPE_FLAGS = new HashMap<>();

    static {
        WORLD_TYPE_FLAGS.put("MEMBERS", 0x0001);
        WORLD_TYPE_FLAGS.put("QUICKCHAT", 0x0002);
        WORLD_TYPE_FLAGS.put("PVP", 0x0004);
        WORLD_TYPE_FLAGS.put("LOOTSHARE", 0x0008);
        WORLD_TYPE_FLAGS.put("DEDICATEDACTIVITY", 0x0010);
        WORLD_TYPE_FLAGS.put("BOUNTY", 0x0020);
        WORLD_TYPE_FLAGS.put("PVPARENA", 0x0040);
        WORLD_TYPE_FLAGS.put("SKILL_TOTAL", 0x0080);
        WORLD_TYPE_FLAGS.put("SPEEDRUN", 0x0100);
        WORLD_TYPE_FLAGS.put("EXISTINGPLAYERSONLY", 0x0200);
        WORLD_TYPE_FLAGS.put("HIGH_RISK", 0x0400);
        WORLD_TYPE_FLAGS.put("DUNGEONEERING", 0x0800);
        WORLD_TYPE_FLAGS.put("INSTANCE_SHARD", 0x1000);
        WORLD_TYPE_FLAGS.put("RENTABLE", 0x2000);
        WORLD_TYPE_FLAGS.put("LASTMANSTANDING", 0x4000);
        WORLD_TYPE_FLAGS.put("NEW_PLAYERS", 0x8000);
        WORLD_TYPE_FLAGS.put("BETA_WORLD", 0x10000);
        WORLD_TYPE_FLAGS.put("STAFF_IP_ONLY", 0x20000);
        WORLD_TYPE_FLAGS.put("FRESH_START_WORLD", 0x8000000);
        WORLD_TYPE_FLAGS.put("DEADMAN", 0x20000000);
        WORLD_TYPE_FLAGS.put("SEASONAL", 0x40000000);
    }

    private WorldListEncoder() {}

    /**
     * Encode a list of worlds into the complete binary .ws format,
     * including the 4-byte length prefix.
     */
    public static byte[] encode(List<LauncherConfig.WorldConfig> worlds, int playerCount) throws IOException {
        // Build the payload (everything after the 4-byte length prefix)
        ByteArrayOutputStream payloadBuf = new ByteArrayOutputStream();
        DataOutputStream payload = new DataOutputStream(payloadBuf);

        // Count (unsigned short, big-endian)
        payload.writeShort(worlds.size());

        for (LauncherConfig.WorldConfig world : worlds) {
            // World ID (unsigned short)
            payload.writeShort(world.getId());

            // Properties — use explicit properties if set, otherwise encode from types
            int props = world.getProperties() != 0
                    ? world.getProperties()
                    : encodeProperties(world.getTypes());

            // OR in developer world flags if marked
            if (world.isDeveloperWorld()) {
                // The developer flags are ORed on top of either source and never clear existing
                // bits.
                props |= DEVELOPER_WORLD_FLAGS;
            }
            payload.writeInt(props);

            // Address (null-terminated UTF-8)
            writeJagString(payload, world.getAddress());

            // Activity (null-terminated UTF-8)
            writeJagString(payload, world.getActivity());

            // Location (unsigned byte)
            payload.writeByte(world.getLocation());

            // Player count (unsigned short)
            payload.writeShort(playerCount);
        }

        payload.flush();
        byte[] payloadBytes = payloadBuf.toByteArray();

        // Prefix with payload length
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(out);
        // The length excludes the prefix itself. For example, one world with address "a" and empty
        // activity has a 14-byte payload (2 + 2 + 4 + 2 + 1 + 1 + 2), so the result is 18 bytes.
        dos.writeInt(payloadBytes.length);      // payload length
        dos.write(payloadBytes);
        dos.flush();

        return out.toByteArray();
    }

    /** Encode a list of type name strings into the raw properties bitmask. */
    private static int encodeProperties(List<String> types) {
        if (types == null) return 0;
        int flags = 0;
        for (String type : types) {
            // Lookup is case-insensitive; unknown type names add no bits and raise no error.
            Integer flag = WORLD_TYPE_FLAGS.get(type.toUpperCase());
            if (flag != null) {
                flags |= flag;
            }
        }
        return flags;
    }

    /** Write a null-terminated UTF-8 string. */
    private static void writeJagString(DataOutputStream dos, String value) throws IOException {
        // Null is written as just the terminator byte, the same as an empty string.
        if (value == null) value = "";
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        dos.write(bytes);
        dos.writeByte(0); // null terminator
    }
}
