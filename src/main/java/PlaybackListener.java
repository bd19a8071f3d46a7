import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class PlaybackListener
implements PlayerListener {

	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			// Only end-of-media advances the queue, and only when something is queued.
			if (event.equals(PlayerListener.END_OF_MEDIA) && ResourceStore.getPendingCount() > 0) {
				ResourceStore.startSlot(ResourceStore.getPendingQueue()[0]);
				// shift the remaining queued entries down by one
				if (ResourceStore.getPendingCount() > 1) {
					for (int i = 1; i < ResourceStore.getPendingCount(); i++) {
						ResourceStore.getPendingQueue()[i - 1] = ResourceStore.getPendingQueue()[i];
					}
				}
				// The last queue entry is left as is after shifting; decrementPending drops the count by one.
				ResourceStore.decrementPending();
			}
	    } catch (Exception ex) { }
	}

}
