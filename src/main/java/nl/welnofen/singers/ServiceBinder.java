/*
 * Holds the service for clients in the same process, who cast the result of getService to the
 * concrete type, as PlaylistServiceConnection does.
 */
package nl.welnofen.singers;

import android.app.Service;
import android.os.Binder;

/**
 * The local binder of AudioService and AudioCacheService: hands the bound service to its
 * clients in the same process.
 */
public final class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
