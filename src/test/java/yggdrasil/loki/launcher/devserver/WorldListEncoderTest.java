/*
 * Pins the byte layout and property bits of WorldListEncoder.encode: a big-endian int length, a
 * short world count, then for each world a short id, int properties, zero-terminated address and
 * activity, a location byte and a short holding encode's second argument.
 */
package yggdrasil.loki.launcher.devserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.List;

import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import yggdrasil.loki.launcher.LauncherConfig;

class WorldListEncoderTest {

    private static List<LauncherConfig.WorldConfig> worlds(String json) {
        return new Gson().fromJson("{\"worlds\": [" + json + "]}", LauncherConfig.class).getWorlds();
    }

    /** Properties of the first world: after the prefix, count and id. */
    private static int props(String json) throws Exception {
        return ByteBuffer.wrap(WorldListEncoder.encode(worlds(json), 0)).getInt(8);
    }

    @Test
    void propertiesComeFromTypesRawValueAndDeveloperFlag() throws Exception {
        // Type names match in any case and unknown ones are ignored; a nonzero raw properties
        // value replaces the type bits, and developerWorld adds 0x28C0000 on top of either.
        assertEquals(0x0001 | 0x0004, props("{\"types\": [\"Members\", \"pvp\", \"NO_SUCH_TYPE\"]}"));
        assertEquals(0x40, props("{\"properties\": 64, \"types\": [\"MEMBERS\"]}"));
        assertEquals(0x28C0000 | 0x0001, props("{\"types\": [\"MEMBERS\"], \"developerWorld\": true}"));
        assertEquals(0x28C0000 | 0x20000, props("{\"properties\": 131072, \"developerWorld\": true}"));
    }

    @Test
    void layoutMatchesFormat() throws Exception {
        // Null address and activity are lone terminators; the prefix excludes itself.
        byte[] empty = WorldListEncoder.encode(worlds("{\"id\": 1}"), 0);
        // Trace: 0,0,0,13 is the length, 17 minus 4; 0,1 the count; 0,1 the id; four zero bytes of
        // properties; two terminators; location 0; and 0,0 from the second argument.
        assertArrayEquals(new byte[] {0, 0, 0, 13, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, empty);

        byte[] one = WorldListEncoder.encode(worlds("{\"id\": 1, \"address\": \"a\", \"activity\": \"\"}"), 0);
        assertEquals(18, one.length);
        assertEquals(14, ByteBuffer.wrap(one).getInt(0));

        ByteBuffer two = ByteBuffer.wrap(WorldListEncoder.encode(worlds("{\"id\": 1}, {\"id\": 2}"), 500));
        assertEquals(2, two.getShort(4));
        // Each world here takes 11 bytes and the short sits 9 bytes in, so offsets 6 + 9 = 15 and
        // 6 + 11 + 9 = 26.
        assertEquals(500, two.getShort(6 + 9));
        assertEquals(500, two.getShort(6 + 11 + 9));
    }
}
