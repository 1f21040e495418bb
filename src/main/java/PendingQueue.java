/**
 * Asks the purchase client, which DisplayHelper.show must have created, for its platform request.
 */
final class PendingQueue {
    static void openMoreGames() {
        DisplayHelper.pas.showPlatformRequest();
    }
}
