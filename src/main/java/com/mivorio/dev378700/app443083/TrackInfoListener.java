package com.mivorio.dev378700.app443083;

/**
 * Receives the result of a TrackInfoLoader on the UI thread.
 */
public interface TrackInfoListener {
	/**
	 * @param info what was found, or null when the source could not be read or carried no
	 *             information at all
	 */
	void onTrackInfo(TrackInfo info);
}
