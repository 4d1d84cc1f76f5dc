/*
 * Holds one deletion's uri and path until FileExistsTask, from onPostExecute, calls fileDeleted,
 * so the service is updated on the main thread.
 */
package nl.welnofen.singers;

/**
 * Ends AudioCacheService.deleteFromCache once FileExistsTask has deleted the file: the entry stays,
 * marked unplayable and READY as when the file was already gone, and DELETED is broadcast. A file
 * that could not be deleted is reported as a file error.
 */
final class FileExistsCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String path;

	FileExistsCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	void fileDeleted(boolean deleted) {
		if (deleted) {
			// The entry is updated before DELETED goes out, so anyone reacting to the broadcast
			// reads the new state.
			service.setPlayable(uri, false);
			service.setStatus(uri, CacheState.READY);
			service.broadcastDeleted(uri, path);
		} else
			service.broadcastFileError(path);
	}
}
