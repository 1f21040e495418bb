import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class GameCanvas extends Canvas implements Runnable {
    private byte[][] chunks = new byte[8][];
    private int[] keyStates = new int[16];
    private int hurtTimer;
    private AppMain midlet;

    public final void setRunning(boolean v) { Config.soundEnabled = v; }

    public final void showAndStart() {
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }
}
