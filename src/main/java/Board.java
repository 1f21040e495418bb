final class Board {
    int phase;
    int counter;
    int selectedRow;
    int selectedColumn;
    int selectedItem;
    int progress;
    int shift;
    int eventTimer;
    int eventY;
    int eventCount;
    int enemyCount;

    private final GameCanvas owner;

    Board(GameCanvas owner) {
        this.owner = owner;
    }

    final void setMode(int mode) {
    }

    final void setPosition(int x, int y, int range) {
    }

    final int findFreeSlot(int kind) {
        for (int i = 1; i < GameCanvas.actors.length; i++) {
            if (GameCanvas.actors[i] == null || !GameCanvas.actors[i].active) {
                return i;
            }
        }
        return -1;
    }

    final void scrollBy(int step) {
    }
}
