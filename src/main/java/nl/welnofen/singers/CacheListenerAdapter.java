/*
 * Bridges the map's listener callback to the service, forwarding each uri and state unchanged.
 */
package nl.welnofen.singers;

/**
 * Passes each cache state change of the service's map on as AudioCacheService's STATUS_CHANGE
 * broadcast.
 */
class CacheListenerAdapter implements CacheListener {
	private final AudioCacheService service;

	CacheListenerAdapter(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void statusChanged(String uri, CacheState status) {
		// Every call broadcasts, and repeated states are not filtered here.
		service.broadcastStatusChange(uri, status);
	}
}
