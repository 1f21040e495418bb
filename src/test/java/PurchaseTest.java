/*
 * Walks the purchase client's screens as a user would: two failed activations, an SMS purchase
 * whose encrypted request is captured, a delivered reply that activates, a restart into the full
 * version, More Games, and deactivation back to the trial. restart replaces the shared canvas c,
 * press and pas reach non-public methods by reflection, and bestScore shows whether a 500-point
 * win is kept.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.cldc.sms.SmsNetwork;

import com.norbelio.pas.client.PASClient;

/** Buy and More Games through PASClient and the SMS network stand-in; only a delivered valid reply activates. */
public class PurchaseTest {
    static GameCanvas c;

    @Test
    public void purchase() throws Exception {
        c = Phone.start("target/game.jad");
        final StringBuffer requests = new StringBuffer();
        // Every message the emulator shows is appended here, so the More Games request can later
        // be checked by how the text ends.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> requests.append(text));
        toMenu();
        // trial: Buy row, no score kept or saved
        assertTrue(Config.soundEnabled);
        assertEquals(0, bestScore());
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("config"));
        // wrong activation code
        buy(1);
        ((TextField) form().get(3)).setString("AAAAAAAAAAA*");
        press("OK");
        assertEquals("Activation failed", form().getTitle());
        press("Close");
        // point card number not 15 characters
        buy(2);
        ((TextField) form().get(1)).setString("12345678901234");
        press("OK");
        assertEquals("Invalid number", form().getTitle());
        press("OK");
        // status: not activated
        assertEquals("%s:Not activated", status());
        // Buy by SMS: terms, Accept, OK, "do not close" OK: one encrypted request is sent and held
        buy(0);
        press("Accept");
        assertEquals("Terms", form().getTitle());
        press("OK");
        assertTrue(text().startsWith("Do not close Game"));
        press("OK");
        // Polls up to 50 times 100 ms, about 5 s, for the first sent message.
        for (int i = 0; i < 50 && SmsNetwork.sent.isEmpty(); i++) Thread.sleep(100);
        assertEquals(1, SmsNetwork.sent.size());
        String[] sms = (String[]) SmsNetwork.sent.elementAt(0);
        assertEquals("sms://5550100", sms[0]);
        // The body must carry the request prefix, and the 17-digit number that the reply later
        // carries must not appear in it in clear.
        assertTrue(sms[1], sms[1].startsWith("BPIPA2 ") && sms[1].indexOf("98765432109876543") < 0);
        // Characters 39 to 82 of the body, run through the client's own decryption, must give the
        // reply address and the product name's hashCode followed by two underscores.
        assertEquals("R2FtZQ**;sms://:16555;" + "Game".hashCode() + "__", pas("convertResponseStringToDecryptedString", sms[1].substring(39, 83)));
        buy(0);
        assertEquals("Activation in progress", form().getTicker().getString());
        press("Back");
        // Sending alone does not activate: sound stays on and the client reports not activated.
        assertTrue(Config.soundEnabled && !DisplayHelper.pas.productIsActivated());
        // the server's reply, encrypted with the device key, activates; restart gives the full version
        SmsNetwork.deliver("sms://:16555", pas("convertToEncryptedRequestString", "98765432109876543;;1234567890;0020"));
        for (int i = 0; i < 50 && !(Phone.current() instanceof Form); i++) Thread.sleep(100);
        assertEquals("Activated", form().getTitle());
        assertTrue(DisplayHelper.pas.productIsActivated());
        press("Restart");
        restart();
        // After the restart the full version starts with sound off, keeps the 500-point score and
        // has a config store.
        assertFalse(Config.soundEnabled);
        assertEquals(500, bestScore());
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("config"));
        assertEquals("%s:Activated", status());
        // More Games is row 6 without the Buy row; its request carries /config's URL
        for (int i = 0; i < 6; i++) Phone.key(-2);
        Phone.key(-5);
        Thread.sleep(500);
        assertTrue(requests.toString(), requests.toString().endsWith("http://www.example.com/games"));
        // deactivation returns to the trial
        DisplayHelper.pas.productDeactivate();
        restart();
        assertTrue(Config.soundEnabled);
    }

    static void toMenu() throws Exception {
        // Fire up to 20 times until flag 0x1000 marks the menu, then one second for it to settle.
        for (int i = 0; i < 20 && (c.flags & 0x1000) == 0; i++) Phone.key(-5);
        Thread.sleep(1000);
    }

    static void restart() throws Exception {
        GameCanvas old = c;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits up to 100 times 50 ms for a GameCanvas other than the old one.
        for (int i = 0; i < 100 && (Phone.current() == old || !(Phone.current() instanceof GameCanvas)); i++) Thread.sleep(50);
        c = (GameCanvas) Phone.current();
        toMenu();
    }

    /** The score kept for level 0 after a level won with 500 points. */
    static int bestScore() throws Exception {
        // A won result (achievements bit 0) for level 0 with 500 points, then the private
        // updateBestScore runs on it by reflection.
        c.resultLevel = 0;
        c.achievements = 1;
        c.levelScore = 500;
        Method m = GameCanvas.class.getDeclaredMethod("updateBestScore");
        m.setAccessible(true);
        m.invoke(c);
        return c.bestScores[0];
    }

    /** Buy row, then the activation menu's item. */
    static void buy(int item) throws Exception {
        Phone.key(-1);
        Phone.key(-2);
        Phone.key(-5);
        ((List) Phone.current()).setSelectedIndex(item, true);
        press("OK");
    }

    static String status() throws Exception {
        DisplayHelper.pas.showProductStatus();
        Thread.sleep(200);
        String s = text().replace("Game", "%s");
        press("Back");
        return s;
    }

    static Form form() {
        return (Form) Phone.current();
    }

    static String text() {
        return ((StringItem) form().get(0)).getText();
    }

    static String pas(String name, String arg) throws Exception {
        Method m = PASClient.class.getDeclaredMethod(name, String.class);
        m.setAccessible(true);
        return (String) m.invoke(DisplayHelper.pas, arg);
    }

    static void press(String label) throws Exception {
        Displayable d = Phone.current();
        // Displayable's getCommands is not public, so it is reached by reflection; its Vector
        // holds the screen's commands.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object o : (Vector) m.invoke(d)) {
            if (((Command) o).getLabel().equals(label)) {
                // Runs the command as if the user chose it, then gives the screen 200 ms to
                // change.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) o, d);
                Thread.sleep(200);
                return;
            }
        }
        fail("no " + label + " on " + d.getTitle());
    }
}
