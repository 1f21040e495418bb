import javax.microedition.media.Player;

final class MediaPlayerHolder {
    Player player;
    CacheEntry entry;

    private MediaPlayerHolder(final SoundPlayer soundPlayer) {
        this.player = null;
        this.entry = null;
    }

    MediaPlayerHolder(final SoundPlayer soundPlayer, final Marker marker) {
        this(soundPlayer);
    }


}
