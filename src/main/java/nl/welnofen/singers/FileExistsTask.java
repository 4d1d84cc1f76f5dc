/*
 * Only paths[0] is read, and the task reports to the one callback it was built with.
 */
package nl.welnofen.singers;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread, then tells its FileExistsCallback on the main thread
 * whether the file is gone.
 */
final class FileExistsTask extends AsyncTask<String, Void, Boolean> {
	private final FileExistsCallback callback;

	FileExistsTask(FileExistsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// True as well when delete fails on a file that is already gone.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.fileDeleted(deleted);
	}
}
