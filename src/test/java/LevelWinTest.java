import static org.junit.Assert.*;

import org.junit.Test;

/** Wins levels by reaching their end: results, best score kept only in the full version, unlock, bonus level. */
public class LevelWinTest {
    static GameCanvas g;

    /** Collects the level's three target items, then flies into the end column. */
    static void win() throws InterruptedException {
        // All three target items are taken, which the bonus level requires.
        for (int n = 0; n < 3; n++) LevelPlayTest.meet(g.targetItemKind);
        Sprite p = GameCanvas.actors[0];
        for (int i = 0; i < 40 && g.board != null && g.board.phase < 4; i++) {
            // 80 px per 100 ms at a fixed height of 200 px, at most 3200 px, until the board
            // reports the end passed.
            p.posX += 80 << 8;
            p.posY = 200 << 8;
            Thread.sleep(100);
        }
        assertTrue(LevelPlayTest.until("results", 6000));
        assertEquals(1, g.achievements & 1);
        // A timer that rises over 300 ms shows the results are counting.
        int t = g.phaseTimer;
        Thread.sleep(300);
        assertTrue("results count up", g.phaseTimer > t);
    }

    static void next() throws InterruptedException {
        for (int i = 0; i < 20 && !LevelPlayTest.is("game"); i++) {
            Phone.key(-5);
            LevelPlayTest.until("game", 400);
        }
        assertTrue(LevelPlayTest.until("game", 3000));
    }

    @Test
    public void winTrialThenFull() throws Exception {
        g = LevelPlayTest.g = Phone.start("target/game.jad");
        assertTrue(Config.soundEnabled);
        LevelPlayTest.startLevel();

        // trial: won, but neither best score nor unlock is kept; all targets → bonus level next
        win();
        assertEquals(0, g.bestScores[0]);
        assertEquals(0, g.unlockedLevel);
        assertEquals(16, g.currentLevel);
        next();

        // bonus level: dropping under its floor marker ends it; the next level follows
        Sprite s = LevelPlayTest.find(50), p = GameCanvas.actors[0];
        p.posX = s.posX;
        // 2560 is 10 px below the marker in 8.8.
        p.posY = s.posY + 2560;
        assertTrue(LevelPlayTest.until("results", 8000));
        assertEquals(16, g.playedLevel);
        assertEquals(1, g.currentLevel);

        // full version: the best score is saved and level 3 unlocked
        Config.soundEnabled = false;
        next();
        win();
        // 0x18 reads as 18 in packed decimal.
        assertEquals(0x18, g.bestScores[1]);
        assertEquals(0x18, FullVersionTest.config()[2]);
        assertEquals(2, g.unlockedLevel);
        assertEquals(2, FullVersionTest.config()[17]);
    }
}
