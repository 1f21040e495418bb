import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** With MIDlet-Cheats: ON, #963# in the menu unlocks every level (and arms key 9). */
public class CheatTest {
    @Test
    public void cheats() throws Exception {
        File jad = new File("target/cheats.jad");
        Files.write(jad.toPath(), new String(Files.readAllBytes(new File("target/game.jad").toPath()), "ISO-8859-1")
                .replace("MIDlet-Cheats: OFF", "MIDlet-Cheats: ON").getBytes("ISO-8859-1"));
        GameCanvas g = LevelPlayTest.g = Phone.start(jad.getPath());
        assertTrue(LevelPlayTest.until("menu", 12000));
        Thread.sleep(1000);
        for (int k : new int[] {35, 57, 54, 51, 35}) Phone.key(k);
        assertTrue(g.capReached && g.secretActivated);

    }
}
