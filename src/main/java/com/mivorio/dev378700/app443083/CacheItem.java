package com.mivorio.dev378700.app443083;

/**
 * One entry of the cache index: where the track of a source URI is stored, what is happening to
 * it, whether its download completed and the playback position (ms) kept for it.
 */
public class CacheItem {

	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private String path = "";
	private Status status = Status.NONE;
	private boolean complete;
	private int progress;

	/** A fresh item for a URI the cache does not know: no path, status NONE. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public Status getStatus() {
		return status;
	}

	void setStatus(Status status) {
		this.status = status;
	}

	public boolean isComplete() {
		return complete;
	}

	void setComplete(boolean complete) {
		this.complete = complete;
	}

	public String getPath() {
		return path;
	}

	void setPath(String path) {
		this.path = path != null ? path : "";
	}

	public int getProgress() {
		return progress;
	}

	void setProgress(int progress) {
		this.progress = progress;
	}
}
