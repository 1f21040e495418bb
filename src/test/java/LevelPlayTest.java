import static org.junit.Assert.*;

import org.junit.Test;

/** Plays level 1 from the main menu: objects met, keys, scrolling, message bar; pause menu; losing. */
public class LevelPlayTest {
    static GameCanvas g;

    /** Waits up to ms for the condition named by what; 0 flags/menu/game/results. */
    static boolean until(String what, int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 50) {
            if (is(what)) return true;
            Thread.sleep(50);
        }
        return is(what);
    }

    static boolean is(String what) {
        // Only 0x1000 of the three mask bits may be set, and the menu must be built and not busy.
        if (what.equals("menu")) return (g.flags & 0x9008) == 0x1000 && g.menuItems != null && !g.busy;
        if (what.equals("game")) return g.flags == 0x2000 && g.menuStage == 2 && !g.busy;
        if (what.equals("results")) return (g.flags & 0x18000) == 0x10000 && (g.levelPhase == 1 || g.levelPhase == 4);
        return false;
    }

    /** Main menu → PLAY → the level under the cursor → its intro → the game. */
    static void startLevel() throws InterruptedException {
        assertTrue("menu " + Integer.toHexString(g.flags) + " " + g.busy, until("menu", 12000));
        for (int i = 0; i < 10 && g.menuId != 2; i++) Phone.key(-5);   // the menu takes keys once its reveal ends
        assertEquals(2, g.menuId);
        Phone.key(-5);
        assertEquals("level intro", 0x10000, g.flags & 0x10001);
        // Each press gets 400 ms to reach the game before the next.
        for (int i = 0; i < 20 && !is("game"); i++) {
            Phone.key(-5);
            until("game", 400);
        }
        assertTrue("game " + Integer.toHexString(g.flags) + " " + g.menuStage + " " + g.busy + " " + g.menuId, until("game", 3000));
    }

    /** The first live object of kind k, or null. */
    static Sprite find(int k) throws InterruptedException {
        // Waits up to 4 s over slots 1..25, leaving out the player in slot 0; timer > 0 excludes
        // objects already met.
        for (int t = 0; t < 4000; t += 50) {
            for (int i = 1; i < 26; i++) {
                Sprite s = GameCanvas.actors[i];
                if (s != null && s.active && s.kind == k && s.timer > 0) return s;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Puts the player onto the object of kind k and lets a frame pass. */
    static void meet(int k) throws InterruptedException {
        Sprite s = find(k), p = GameCanvas.actors[0];
        assertNotNull("object " + k + " placed", s);
        // Zeroed so gravity carries no speed into the frame that should touch the object.
        p.velocityY = 0;
        p.posY = s.posY;
        p.posX = s.posX;
        Thread.sleep(200);
        // A met object's timer drops to 0.
        assertEquals(0, s.timer);
    }

    @Test
    public void playPauseLose() throws Exception {
        g = Phone.start("target/game.jad");
        startLevel();
        assertEquals(0, g.currentLevel);
        Sprite p = GameCanvas.actors[0];

        // flying under the keys: up lifts the player against gravity
        Thread.sleep(800);
        int y = p.posY;
        for (int i = 0; i < 6; i++) Phone.hold(-1, 120);
        assertTrue("up lifts", p.posY < y);
        // 12800 is 50 px in 8.8 fixed point.
        assertTrue("camera follows", g.cameraX2 > 0 && p.posX > 12800);
        assertTrue("layers scroll", g.farLayerScroll + g.nearLayerScroll + g.midLayerScroll > 0);

        // objects met: points (BCD), target item, health, hazard; the goal message in the bar
        meet(31);
        // Points are packed decimal: 0x6 is 6, 0x12 is 12.
        assertEquals(0x6, g.levelScore);
        // A known health value makes the +55000 and -55000 checks exact.
        p.health = 100000;
        meet(30);
        assertEquals(155000, p.health);
        meet(33);
        assertEquals(1, g.targetItemCount);
        assertEquals(0x12, g.levelScore);
        assertTrue(g.messageTimer > 0);
        assertSame(GameCanvas.messages[48], g.message);
        meet(37);
        assertEquals(100000, p.health);
        assertEquals(0x6, g.levelScore);

        // pause: the menu, its hints and sound rows, resume
        Phone.key(-7);
        assertTrue(waitFlags(4104));
        assertEquals(4, g.menuId);
        boolean hints = g.hintsEnabled, sound = g.soundEnabled;
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(!hints, g.hintsEnabled);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(!sound, g.soundEnabled);
        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-5);
        assertTrue("resumed", until("game", 2000));
        Thread.sleep(800);
        assertEquals(-1, g.playState);

        // quit after Yes: back to the menu, best scores untouched
        g.bestScores[3] = 0x4321;
        // Cloned so the check compares against values taken before the quit.
        int[] best = (int[]) g.bestScores.clone();
        Phone.key(-7);
        assertTrue(waitFlags(4104));
        for (int i = 0; i < 6; i++) Phone.key(-2);
        Phone.key(-5);
        assertTrue(g.dialogOpen);
        Phone.key(-1);
        Phone.key(-5);
        assertTrue(until("menu", 5000));
        assertArrayEquals(best, g.bestScores);

        // lose after a pause and resume: health out, the player falls below the ground line → failed results
        startLevel();
        Phone.key(-7);
        assertTrue(waitFlags(4104));
        Phone.key(-5);
        assertTrue("resumed", until("game", 2000));
        p = GameCanvas.actors[0];
        p.health = 30000;
        meet(37);
        // 30000 less the hazard's 55000 stops at 0.
        assertEquals(0, p.health);
        // the fall to the ground line and the 3 s death delay take about 9 s on a loaded machine
        assertTrue(until("results", 15000));
        assertEquals(0, g.achievements & 1);

        // the results are drawn over sprite 138, which must clear the screen: 240x320 or more, of opaque art
        assertTrue((g.resourceTable[139] >> 16) >= 240 && (short) g.resourceTable[139] >= 320);
        java.lang.reflect.Field images = GameCanvas.class.getDeclaredField("images");
        images.setAccessible(true);
        javax.microedition.lcdui.Image art = ((javax.microedition.lcdui.Image[]) images.get(g))[g.resourceTable[g.resourceTable[140] >> 16] >> 16];
        int[] corner = new int[1];
        // The pixel at (239, 319), the screen's bottom-right corner; alpha 0xFF is opaque.
        art.getRGB(corner, 0, 1, 239, 319, 1, 1);
        assertEquals(0xFF, corner[0] >>> 24);

        // the results still run after the resume: they count up, and OK opens the retry intro, which starts the level
        for (int t = 0; t < 6000 && g.phaseTimer == 0; t += 50) Thread.sleep(50); // after the reveal
        assertTrue("results count up", g.phaseTimer > 0);
        // At most three presses, each of which may open the retry intro.
        for (int i = 0; i < 3 && g.levelPhase != 2; i++) Phone.key(-6);
        assertEquals("retry intro", 2, g.levelPhase);
        LevelWinTest.next();
    }

    /**
     * Waits up to 3 s for these flags and the pause menu, then 200 ms more; only the flags decide
     * the result.
     */
    static boolean waitFlags(int f) throws InterruptedException {
        for (int t = 0; t < 3000 && (g.flags != f || g.menuId != 4); t += 50) Thread.sleep(50);
        Thread.sleep(200);
        return g.flags == f;
    }
}
