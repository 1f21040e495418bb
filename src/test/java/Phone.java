import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts the MIDlet in MicroEmulator's headless phone (240x320) and drives it by keys. */
final class Phone {
    static MIDlet midlet;

    static GameCanvas start(String jad) throws Exception {
        return start(jad, 320);
    }

    /** Starts it on a phone whose screen is 240 wide and height tall. */
    static GameCanvas start(String jad, int height) throws Exception {
        System.setProperty("microedition.locale", "en-US"); // MicroEmulator hands it only to the MIDlets of its own class loader
        Headless.main(new String[] { "--appclassloader", "system", "--device", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "240", "" + height, "--impl", "org.microemu.cldc.sms.SmsNetwork", "AppMain", "--propertiesjad", jad });
        // Waits up to 5 s for a screen; if none appears the cast below gets null.
        for (int i = 0; i < 100 && current() == null; i++) {
            Thread.sleep(50);
        }
        return (GameCanvas) current();
    }

    static Displayable current() {
        // Also refreshes midlet, which other tests compare against after a restart.
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Holds a key down for ms before releasing it. */
    static void hold(int code, int ms) throws InterruptedException {
        // Unlike key(), the key stays down so that held-key handling runs.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** A copy of the game's JAD with MIDlet-Cheats: ON; returns its path. */
    static String cheatsJad() throws java.io.IOException {
        java.nio.file.Path jad = java.nio.file.Paths.get("target/cheats.jad");
        // ISO-8859-1 maps every byte to one char and back, leaving the rest of the file byte for
        // byte; without the OFF line the copy is unchanged.
        java.nio.file.Files.write(jad, new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/game.jad")), "ISO-8859-1")
                .replace("MIDlet-Cheats: OFF", "MIDlet-Cheats: ON").getBytes("ISO-8859-1"));
        return jad.toString();
    }

    static void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // Gives the game time to act on the key before the next one.
        Thread.sleep(150);
    }
}
