/**
 * Keeps the owning game canvas; initMimeTypes here always returns false.
 */
class SoundBase {
    final GameCanvas owner;

    SoundBase(GameCanvas owner) {
        this.owner = owner;
    }

    boolean initMimeTypes() {
        return false;
    }
}
