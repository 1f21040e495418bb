import javax.microedition.media.Player;

final class MediaPlayerHolder {
    Player player;
    CacheEntry tracker;

    private MediaPlayerHolder(final SoundPlayer soundPlayer) {
        this.player = null;
        this.tracker = null;
    }

    MediaPlayerHolder(final SoundPlayer soundPlayer, final Marker marker) {
        this(soundPlayer);
    }


}
