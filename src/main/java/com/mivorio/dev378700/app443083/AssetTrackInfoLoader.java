package com.mivorio.dev378700.app443083;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled as an asset. It is executed with the AssetFileDescriptor the
 * screen opened, and closes it once the tags are read.
 */
public class AssetTrackInfoLoader extends LocalTrackInfoLoader {

	public AssetTrackInfoLoader(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo load(Object source) {
		try {
			return super.load(source);
		} finally {
			if (source instanceof AssetFileDescriptor) {
				try {
					((AssetFileDescriptor) source).close();
				} catch (IOException e) {
					// already closed
				}
			}
		}
	}

	@Override
	protected void setDataSource(MediaMetadataRetriever retriever, Object source) {
		AssetFileDescriptor afd = (AssetFileDescriptor) source;
		retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}
}
