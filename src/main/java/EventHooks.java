final class EventHooks {
    static void onKeyPressed(int keyCode) {
    }

    static void onShutdown() {
    }

    static void onReturnToMenu() {
    }
}
