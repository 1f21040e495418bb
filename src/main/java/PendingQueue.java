final class PendingQueue {
    static void flushPending() {
        DisplayHelper.pas.showPlatformRequest();
    }
}
