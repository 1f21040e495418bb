import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts the MIDlet in MicroEmulator's headless phone (240x320) and drives it by keys. */
final class Phone {
    static MIDlet midlet;

    static GameCanvas start(String jad) throws Exception {
        System.setProperty("microedition.locale", "en-US"); // MicroEmulator hands it only to the MIDlets of its own class loader
        Headless.main(new String[] { "--appclassloader", "system", "--device", "org/microemu/device/resizable/device.xml",
                "--resizableDevice", "240", "320", "--impl", "org.microemu.cldc.sms.SmsNetwork", "AppMain", "--propertiesjad", jad });
        for (int i = 0; i < 100 && current() == null; i++) {
            Thread.sleep(50);
        }
        return (GameCanvas) current();
    }

    static Displayable current() {
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    static void key(int code) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }
}
