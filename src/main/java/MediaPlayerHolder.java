/*
 * Pairs a media Player with a CacheEntry; both start out null.
 */
import javax.microedition.media.Player;

final class MediaPlayerHolder {
    Player player;
    CacheEntry entry;

    MediaPlayerHolder(final SoundPlayer soundPlayer) {
        this.player = null;
        this.entry = null;
    }
}
