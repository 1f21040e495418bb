/*
 * Runs the game as a MIDlet, building and showing one canvas on first start and passing pause,
 * resume and destroy to it.
 */
import javax.microedition.midlet.MIDlet;

public class AppMain extends MIDlet {
    private GameCanvas canvas;

    protected void destroyApp(boolean unconditional) {
        canvas.releaseResources();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void startApp() {
        try {
        	// Null only on first launch; later calls are resumes, and any Error or Exception ends
        	// the MIDlet.
        	if (this.canvas == null) {
                canvas = new GameCanvas(this);
                canvas.initGame();
                DisplayHelper.show(this, canvas, this.canvas);
            } else {
                canvas.showNotify();
            }
        } catch (Error e) {
            this.notifyDestroyed();
        } catch (Exception e) {
            this.notifyDestroyed();
        }
    }
}
