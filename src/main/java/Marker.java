final class Marker {
    private Marker() {
    }
}
