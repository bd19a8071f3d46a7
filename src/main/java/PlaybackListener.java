import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlaybackListener
implements PlayerListener {

	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			// Only end-of-media advances the queue, and only when something is queued.
			if (event.equals(PlayerListener.END_OF_MEDIA) && c.queueSize() > 0) {
				c.stopTrack(c.queue()[0]);
				// shift the remaining queued entries down by one
				if (c.queueSize() > 1) {
					for (int u = 1; u < c.queueSize(); u++) {
						c.queue()[u - 1] = c.queue()[u];
					}
				}
				// The last slot is left as is after shifting; playNext picks the new head.
				c.playNext();
			}
	    } catch (Exception E) { }
	}

}
