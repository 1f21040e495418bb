import com.norbelio.pas.client.PASClient;

final class DisplayHelper {
    /** The MIDlet's one purchase client; its screens return to the game canvas. */
    static PASClient pas;

    static void show(AppMain midlet, GameCanvas canvas, GameCanvas screen) {
        pas = new PASClient();
        pas.initPASClient(midlet, screen, null);
        canvas.setRunning(!pas.productIsActivated());
        canvas.showAndStart();
    }

    static void show() {
        pas.showActivationMainMenu();
    }
}
