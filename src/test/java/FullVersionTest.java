import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** After activation: settings and progress in RMS "config", read back at the next start; high scores,
 *  level map, reset progress, destroyApp; the splash cheat (MIDlet-Cheats: ON) leaves the menu working. */
public class FullVersionTest {
    static GameCanvas c;

    /**
     * Record 1 holds 23 big-endian ints, 92 bytes.
     */
    static int[] config() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("config", false);
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        int[] v = new int[23];
        for (int i = 0; i < 23; i++) v[i] = in.readInt();
        return v;
    }

    /** The ids of the sounds loaded in the game's sound slots. */
    static java.util.List<Integer> sounds() {
        java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
        try {
            // The field is not reachable from here, hence reflection; empty slots are skipped.
            java.lang.reflect.Field slots = GameCanvas.class.getDeclaredField("soundSlots");
            slots.setAccessible(true);
            for (CacheEntry e : (CacheEntry[]) slots.get(c)) if (e != null) ids.add((int) e.id);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    @Test
    public void fullVersionFromStartToLevelIntro() throws Exception {
        c = Phone.start(Phone.cheatsJad());
        TrialMenuTest.c = c;
        TrialMenuTest.toMenu();
        TrialMenuTest.until("menu", () -> c.flags == 4097);
        c.setRunning(false);                              // what the activation does
        TrialMenuTest.keys("85");                         // Options: HINTS ON -> off, SOUND OFF -> on
        TrialMenuTest.keys("585");
        int[] saved = config();
        assertEquals(43, saved[0]);
        assertEquals(1, saved[20]);
        assertEquals(0, saved[22]);
        AppMain midlet = (AppMain) Phone.midlet;
        midlet.destroyApp(true);
        assertNull("destroyApp releases the resources", c.resourceTable);
        saved[1] = 0x1234;                                // progress as a longer game leaves it
        saved[17] = 3;
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        // Writes the ints in the order config() reads them.
        for (int v : saved) new DataOutputStream(b).writeInt(v);
        RecordStore rs = RecordStore.openRecordStore("config", false);
        // 23 ints of 4 bytes each are 92 bytes.
        rs.setRecord(1, b.toByteArray(), 0, 92);
        rs.closeRecordStore();
        java.lang.reflect.Field canvas = AppMain.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        // Cleared so that startApp finds no canvas and the wait below can see a different one.
        canvas.set(midlet, null);
        midlet.startApp();                                // the next start: a new canvas reads it back
        GameCanvas old = c;
        TrialMenuTest.until("new canvas", () -> Phone.current() != old);
        c = TrialMenuTest.c = (GameCanvas) Phone.current();
        c.setRunning(false);                              // still activated
        assertTrue(c.soundEnabled);
        assertFalse(c.hintsEnabled);
        assertEquals(3, c.unlockedLevel);
        // The sounds must be loaded first, or their release after the cheat proves nothing.
        TrialMenuTest.until("splash sounds loaded", () -> sounds().contains(861) && sounds().contains(864));
        TrialMenuTest.keys("#963#");                      // splash cheat: all levels open, menu at once
        TrialMenuTest.until("menu after cheat", () -> c.flags == 4097 && c.capReached);
        assertFalse("splash sounds released", sounds().contains(861) || sounds().contains(864));
        TrialMenuTest.keys("885");                        // High scores
        assertEquals(3, c.menuId);
        // The score 0x1234 is packed decimal and prints digit for digit.
        assertEquals("LEVEL 01: 1234", c.labels[c.menuItems[3][0]]);
        // Entry (4 << 2) + 2 = 18 of the high-score menu.
        assertEquals(0, c.menuItems[3][(4 << 2) + 2]);
        Phone.key(-7);
        TrialMenuTest.keys("225");                        // Play: level map at the last open level
        assertEquals(2, c.menuId);
        assertEquals(3, c.entryFlags[2]);
        Phone.key('5');                                   // level 4 needs the three before it: OK dialog
        assertTrue(c.dialogOpen);
        assertEquals(22, c.dialogMessage);
        assertEquals(2, c.buttonMode);
        Phone.key('5');
        assertFalse(c.dialogOpen);
        // Fifteen steps from entry 3 stop at 15; the cursor does not pass the last entry.
        TrialMenuTest.keys("888888888888888");
        assertEquals(15, c.entryFlags[2]);
        Phone.key(-7);
        TrialMenuTest.keys("8");                          // Options, RESET PROGRESS
        Phone.key('5');
        TrialMenuTest.keys("8885");
        assertEquals(21, c.dialogMessage);
        Phone.key('5');                                   // No
        assertEquals(3, config()[17]);
        TrialMenuTest.keys("525");                        // Yes
        // Reset zeroes both the unlocked level and level 1's best score.
        assertEquals(0, config()[17]);
        assertEquals(0, config()[1]);
        Phone.key(-7);
        TrialMenuTest.keys("252");
        assertEquals(14, c.entryFlags[2]);
        Phone.key('5');                                   // an open level goes to its intro
        TrialMenuTest.until("level intro", () -> (c.flags & 0x10000) != 0);
    }
}
