import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlaybackListener
implements PlayerListener {

	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			// Only end-of-media advances the queue, and only when something is queued.
			if (event.equals(PlayerListener.END_OF_MEDIA) && ResourceStore.getPendingCount() > 0) {
				ResourceStore.startWithLevel(ResourceStore.getScoreTable()[0]);
				// shift the remaining queued entries down by one
				if (ResourceStore.getPendingCount() > 1) {
					for (int u = 1; u < ResourceStore.getPendingCount(); u++) {
						ResourceStore.getScoreTable()[u - 1] = ResourceStore.getScoreTable()[u];
					}
				}
				// The last slot is left as is after shifting; takePending drops the count by one.
				ResourceStore.takePending();
			}
	    } catch (Exception E) { }
	}

}
