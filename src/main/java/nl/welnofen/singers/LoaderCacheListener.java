/*
 * Adds nothing of its own to CacheListenerAdapter beyond taking the service from the receiver's
 * service field.
 */
package nl.welnofen.singers;

/**
 * The listener of a map that AudioCacheLoader read: it reports state changes through the service
 * of the receiver that took the map in, as CacheListenerAdapter does for the first map.
 */
final class LoaderCacheListener extends CacheListenerAdapter {
	LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
