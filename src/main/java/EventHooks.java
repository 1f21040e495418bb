/**
 * Passes key presses and shutdown to DisplayHelper.pas, which show must set first; menu return
 * does nothing.
 */
final class EventHooks {
    static void onKeyPressed(int keyCode) {
        DisplayHelper.pas.keyPressed(keyCode);
    }

    static void onShutdown() {
        DisplayHelper.pas.PASClose();
    }

    static void onReturnToMenu() {
    }
}
