import static org.junit.Assert.*;

import org.junit.Test;

/** With MIDlet-Cheats: ON, #963# in the menu unlocks every level and arms key 9, which completes a level. */
public class CheatTest {
    @Test
    public void cheats() throws Exception {
        GameCanvas g = LevelPlayTest.g = Phone.start(Phone.cheatsJad());
        assertTrue(LevelPlayTest.until("menu", 12000));
        Thread.sleep(1000);
        // Key codes for #963#: 35 '#', 57 '9', 54 '6', 51 '3'.
        for (int k : new int[] {35, 57, 54, 51, 35}) Phone.key(k);
        assertTrue(g.capReached && g.secretActivated);

        // the last level, locked without the cheat, is played; key 9 wins it, then its bonus level
        while (g.menuSelection > 0) Phone.key(-1);
        Phone.key(-5);
        // Fourteen steps bring the cursor to the last level, entry 14.
        for (int i = 0; i < 14; i++) Phone.key(-4);
        assertEquals(14, g.entryFlags[2]);
        for (int won = 0; won < 2; won++) {
            LevelWinTest.next();
            Phone.key('9');
            // Set after key 9; 0x28 reads as 28 in packed decimal.
            if (won == 1) g.levelScore = 0x28;            // the bonus level: 28 collected, over its goal of 24
            assertTrue(LevelPlayTest.until("results", 6000));
            assertEquals(1, g.achievements & 1);
        }
        assertEquals(16, g.playedLevel);
        // 0x56 reads as 56, twice 28.
        assertEquals("won: the bonus doubles in packed decimal", 0x56, g.levelScore);

        // after the last level: the end, then the credits
        for (int i = 0; i < 40 && (g.flags & 0x1402) != 5122; i++) Phone.key(-5);
        assertEquals(5122, g.flags & 0x1402);
    }
}
