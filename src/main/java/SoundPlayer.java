/*
 * Plays cached sounds once each through MMAPI players kept in eight reusable slots, each slot
 * binding one entry to its player. A request is dropped while any player is still mid-sound;
 * otherwise the entry's existing player is restarted, or a new one is built in the first empty
 * slot. stopSound frees an entry's slot, while stopAll only stops players and keeps them.
 * playSound catches its media, I/O and other exceptions without rethrowing.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayer extends SoundBase implements PlayerListener {
    /**
     * A null slot is free; with all eight bound to other entries, playSound plays nothing.
     */
    MediaPlayerHolder[] players = new MediaPlayerHolder[8];
    String[] mimeTypes;

    SoundPlayer(GameCanvas owner) {
        super(owner);
        mimeTypes = new String[6];
    }

    /**
     * Indices 1 and 4 stay null and index 0 is not set here; the result is always false.
     */
    final boolean initMimeTypes() {
        super.initMimeTypes();
        this.mimeTypes[1] = null;
        this.mimeTypes[2] = "audio/x-wav";
        this.mimeTypes[3] = "audio/midi";
        this.mimeTypes[4] = null;
        this.mimeTypes[5] = "audio/amr";
        return false;
    }

    final void stopAll() {
        for (int i = 0; i < this.players.length; ++i) {
            try {
                if (this.players[i] != null && this.players[i].player != null && this.players[i].player.getState() == Player.STARTED) {
                    this.players[i].player.stop();
                }
            } catch (MediaException e) {
                (new StringBuffer()).append("ME:").append(e.getMessage()).toString();
            }
        }
    }

    final void playSound(CacheEntry entry) {
    	int i = 0;

        try {
        	// A started player whose media time is below its duration is mid-sound, so the new
        	// request is dropped rather than overlapping it.
        	for (i = 0; i < this.players.length; i++) {
				if (this.players[i] != null && players[i].player != null
						&& players[i].player.getState() == Player.STARTED) {
	                if (players[i].player.getMediaTime() < players[i].player.getDuration()) {
	                    return;
	                }
                }
            }
        	
        	// At most one slot is bound per entry: an idle player is restarted for one pass, and a
        	// playing one is left alone.
        	for (i = 0; i < this.players.length; i++) {
        		if ((this.players[i] != null) && (this.players[i].entry == entry) && (this.players[i].player != null)) {
        			if (this.players[i].player.getState() != Player.STARTED) {
	                    this.players[i].player.setLoopCount(1);
	                    this.players[i].player.start();
	                }
        			
        			return;
        		}
        	}
        	
            for(i = 0; i < this.players.length; ++i) {
				if (this.players[i] == null) {
					// Rewinds the entry's shared stream to its mark before a new player reads it.
					entry.stream.reset();
					this.players[i] = new MediaPlayerHolder(this);
                    this.players[i].entry = entry;
					this.players[i].player = Manager.createPlayer(entry.stream,
							this.mimeTypes[entry.mimeTypeIndex]);
                    this.players[i].player.realize();
					this.players[i].player.prefetch();
					this.players[i].player.addPlayerListener(this);
					this.players[i].player.setLoopCount(1);
					this.players[i].player.start();
                    return;
                }
            }
        } catch (MediaException e) {
            (new StringBuffer()).append("ME:").append(e.getMessage()).toString();
            this.stopSound(entry);
        } catch (IOException e) {
            (new StringBuffer()).append("IOE:").append(e.getMessage()).toString();
            // i still indexes the slot being filled, so a failed player creation leaves that slot
            // free again.
            this.players[i] = null;
        } catch (IllegalStateException e) {
            (new StringBuffer()).append("ISE:").append(e.getMessage()).toString();
        } catch (Exception e) {
            (new StringBuffer()).append("GE:").append(e.getMessage()).toString();
        }
    }

    /**
     * Releases the first slot bound to the entry; a failing stop is swallowed so deallocate, close
     * and freeing the slot still run.
     */
    final void stopSound(CacheEntry entry) {
        for(int i = 0; i < this.players.length; ++i) {
			if ((this.players[i] != null)
					&& (this.players[i].entry == entry)
					&& (this.players[i].player != null)) {
                try {
		             this.players[i].player.stop();
                } catch (Exception e) {
                }

                this.players[i].player.removePlayerListener(this);
                this.players[i].player.deallocate();
                this.players[i].player.close();
		          this.players[i] = null;
                    return;
            }
        }
    }

    /**
     * Empty, so end-of-media and other events change no slot.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
    }
}
