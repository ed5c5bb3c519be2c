package com.mivorio.dev378700.app443083;

import android.os.AsyncTask;

/**
 * The common base of the track info tasks. A task is executed with one source, a String (URL or
 * path) or an AssetFileDescriptor, reads it in the background and hands the result to its
 * listener in onPostExecute, so on the UI thread. A cancelled task never calls the listener.
 */
public abstract class TrackInfoLoader extends AsyncTask<Object, Void, TrackInfo> {
	private final TrackInfoListener listener;

	protected TrackInfoLoader(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(Object... sources) {
		if (sources == null || sources.length == 0 || sources[0] == null)
			return null;
		return load(sources[0]);
	}

	/** Reads the source in the background; null means nothing was found. */
	protected abstract TrackInfo load(Object source);

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (listener != null)
			listener.onTrackInfo(info);
	}
}
