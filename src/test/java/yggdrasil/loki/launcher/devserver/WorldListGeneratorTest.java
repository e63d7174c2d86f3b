/*
 * Runs WorldListGenerator.main on a one-world JSON file and reads the output back with
 * DataInputStream, which is big-endian like the encoder's layout; the lowercase "members" type
 * becomes bit 0x0001 and the trailing short is 0.
 */
package yggdrasil.loki.launcher.devserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldListGeneratorTest {

    @Test
    void writesWorldListFromConfig(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("worlds.json");
        Path output = dir.resolve("out.ws");
        Files.writeString(config, "{\"worlds\": [{\"id\": 301, \"types\": [\"members\"],"
                + " \"address\": \"w1\", \"activity\": \"Trade\", \"location\": 2}]}");

        WorldListGenerator.main(new String[] {"--config", config.toString(), "--output", output.toString()});

        byte[] bytes = Files.readAllBytes(output);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        // The length prefix counts every byte after itself.
        assertEquals(bytes.length - 4, in.readInt());
        assertEquals(1, in.readUnsignedShort());
        assertEquals(301, in.readUnsignedShort());
        assertEquals(0x0001, in.readInt());
        assertEquals("w1", readJagString(in));
        assertEquals("Trade", readJagString(in));
        assertEquals(2, in.readUnsignedByte());
        assertEquals(0, in.readUnsignedShort());
        // Nothing may follow the single world.
        assertEquals(0, in.available());
    }

    static String readJagString(DataInputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Reads one byte per char until a zero byte; a missing terminator ends in EOFException.
        for (int b = in.readUnsignedByte(); b != 0; b = in.readUnsignedByte()) {
            sb.append((char) b);
        }
        return sb.toString();
    }
}
