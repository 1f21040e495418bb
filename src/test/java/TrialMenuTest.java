/*
 * Starts the trial and drives it by keys from the logos to exit, asserting on the canvas's fields;
 * a second test only checks that the layout takes a 280-pixel-high screen. until polls a condition
 * under the canvas lock, toMenu presses fire once for each new menu stage until the menu flag is
 * set, and label reads the two soft key captions. The static c is also set and used by
 * FullVersionTest.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The trial as a user starts it: logos, title, main menu with Buy, options, text screens, pause, music, exit. */
public class TrialMenuTest {
    static GameCanvas c;

    static void until(String what, java.util.function.BooleanSupplier ok) throws Exception {
        // 200 checks 25 ms apart, about 5 s; the sleep sits in the update part, so the first check
        // comes at once.
        for (int i = 0; i < 200; i++, Thread.sleep(25)) {
            synchronized (c) {                             // the game changes state under this lock
                if (ok.getAsBoolean()) return;
            }
        }
        fail(what);
    }

    static java.util.Set<Integer> toMenu() throws Exception {   // fire skips each logo and the title
        java.util.Set<Integer> stages = new java.util.HashSet<Integer>();
        // Up to 600 rounds of 20 ms, 12 s, until flag 0x1000 is set.
        for (int i = 0; i < 600 && (c.flags & 0x1000) == 0; i++, Thread.sleep(20)) {
            // add is true only the first time a stage is seen, so each stage of 0 or more gets one
            // '5'; stages 0, 1 and 3 seen in turn give three presses.
            if (stages.add((int) c.menuStage) && c.menuStage >= 0) Phone.key('5');
        }
        return stages;
    }

    static void keys(String s) throws Exception {
        // Each char goes as its key code, so '8' sends 56 and '#' sends 35.
        for (char k : s.toCharArray()) Phone.key(k);
    }

    static String label() {
        // The low 16 bits of each soft key index its caption.
        return c.softKeyLabels[c.leftSoftKey & 0xffff] + "/" + c.softKeyLabels[c.rightSoftKey & 0xffff];
    }

    @Test
    public void trialFromStartToExit() throws Exception {
        c = Phone.start("target/game.jad");
        java.util.Set<Integer> stages = toMenu();
        assertTrue("logos and title " + stages, stages.containsAll(java.util.Arrays.asList(0, 1, 3)));
        assertEquals("PRESS 5", c.messages[47]);
        // 4097 is 0x1001; the buy image must be loaded too.
        until("main menu", () -> c.flags == 4097 && c.buyImage != null);
        assertEquals("SELECT/EXIT", label());
        Phone.key('8');
        assertEquals(1, c.menuSelection);
        // Down, up, down leaves the cursor on row 2, Options.
        keys("828");
        Phone.key(-6);                                    // SELECT: Options
        until("options", () -> c.menuId == 1);
        assertTrue(c.hintsEnabled);
        Phone.key('5');                                   // HINTS ON -> off
        assertFalse(c.hintsEnabled);
        assertEquals(1, c.menuItems[1][6]);
        keys("85");                                       // SOUND OFF -> on: the music starts
        assertTrue(c.soundEnabled);
        until("music", () -> c.musicTime < 37000);
        MediaPlayerHolder music = c.audio.players[0];    // blob 867 in an MMAPI player (started; no audio device here)
        assertEquals(867, music.entry.id);
        assertEquals(javax.microedition.media.Player.STARTED, music.player.getState());
        Phone.key('5');                                   // SOUND ON -> off
        assertFalse(c.soundEnabled);
        // Sound off takes the player out of STARTED.
        assertNotEquals(javax.microedition.media.Player.STARTED, music.player.getState());
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no record stores.
        assertTrue("the trial writes nothing", stores == null || !java.util.Arrays.asList(stores).contains("config"));
        Phone.key(-7);                                    // BACK
        assertEquals(0, c.menuId);
        // pause and resume by the host
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(c.halted);
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(c.halted);
        keys("885");                                      // Credits scroll by themselves
        until("credits", () -> c.textViewShown && c.autoScrolling);
        int first = c.scrollOffset;
        until("credits scroll", () -> c.scrollOffset > first);
        Phone.key(-7);
        until("back from credits", () -> !c.textViewShown && c.menuId == 0);
        keys("85");                                       // Help: down and up scroll
        // Help must have more lines than fit, visibleRows over cellSize, so that it can scroll.
        until("help", () -> c.textViewShown && !c.autoScrolling && c.lineTotal > c.visibleRows / c.cellSize);
        Phone.hold('8', 300);                             // a press long enough for the text to scroll
        until("scrolled down", () -> c.scrollOffset > 0);
        int down = c.scrollOffset;
        Phone.hold('2', 300);
        until("scrolled up", () -> c.scrollOffset < down);
        Phone.key(-7);
        keys("85");                                       // About shows the version
        until("about", () -> c.textViewShown && java.util.Arrays.asList(c.wrappedLines).toString().contains("VER.1.0.0"));
        Phone.key(-7);
        until("back from about", () -> !c.textViewShown && c.menuId == 0);
        Phone.key(-7);                                    // EXIT: quit dialog, No returns
        assertTrue(c.dialogOpen);
        // Dialog 20 is the quit question; the first '5' answers No.
        assertEquals(20, c.dialogMessage);
        Phone.key('5');
        assertFalse(c.dialogOpen);
        Phone.key(-7);
        // '2' moves to Yes and '5' confirms; the wait ends once resources are freed and the
        // emulator no longer runs this MIDlet.
        keys("25");                                       // Yes
        until("destroyed", () -> c.resourceTable == null && !c.initialized && MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }

    @Test
    public void layoutFollowsAShorterScreen() throws Exception {
        c = Phone.start("target/game.jad", 280);
        toMenu();
        until("main menu", () -> c.flags == 4097);
        assertEquals("soft keys and clipping on the phone's own height", 280, c.screenHeight);
        // The MIDlet is destroyed here, since this test leaves through no exit dialog.
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }
}
