package com.mivorio.dev378700.app443083;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and tells the listener, on the UI thread, whether the file is
 * gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface Listener {
		void onFinished(boolean deleted);
	}

	private final Listener listener;

	public DeleteFileTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (listener != null)
			listener.onFinished(deleted);
	}
}
