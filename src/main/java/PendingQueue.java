final class PendingQueue {
    static void flushPending() {
    }
}
