final class DisplayHelper {
    static void show(AppMain midlet, GameCanvas canvas, GameCanvas screen) {
        canvas.showAndStart();
    }

    static void show() {
    }
}
