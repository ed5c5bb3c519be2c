package com.mivorio.dev378700.app443083;

/**
 * How a remote track is played by default (the DEFAULT_PLAY_MODE preference): streamed from its
 * URL, or downloaded to the cache first and played from there. The names are stored.
 */
public enum PlaybackMode {
	STREAM,
	DOWNLOAD
}
