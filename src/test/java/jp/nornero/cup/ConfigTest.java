/*
 * Checks that Config, read from a UTF-8 stream, trims keys and values, skips blank and colon-less
 * lines, and keeps the last value of a repeated key.
 */
package jp.nornero.cup;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ConfigTest {

    @Test
    public void readsKeyValueLines() throws Exception {
        // The value 10:30 survives because each line is split at its first colon only.
        String text = "Aos-DisplayTime: 10:30\n  Alice-Gif-Type :  first.gif  \nno separator\n\nAlice-Gif-Type: last.gif\n";
        Map<String, String> expected = new HashMap<String, String>();
        expected.put(Config.KEY_DORMOUSE_DISPLAY_TIME, "10:30");
        expected.put(Config.KEY_ALICE_GIF_TYPE, "last.gif");
        // HashMap.equals passes only if Config is a Map holding exactly these two entries.
        assertEquals(expected, new Config(new ByteArrayInputStream(text.getBytes("UTF-8"))));
    }
}
