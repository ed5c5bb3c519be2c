package com.mivorio.dev378700.app443083;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a section screen: one per track of the playlist, in list order. A row shows the
 * track's title and description; the playlist's current track is shown in bold with its playback
 * state (playing or paused).
 */
public class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	/**
	 * @param playlist may be null (no rows)
	 * @param rowLayout the row layout, with the views title, description and state
	 */
	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Shows another playlist (or none, when null).
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (playlist == null) ? 0 : playlist.size();
	}

	/**
	 * @return the AudioItem at that playlist index, or null when there is none
	 */
	@Override
	public Object getItem(int position) {
		return ((playlist == null) || !playlist.isValidIndex(position)) ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = (AudioItem) getItem(position);
		boolean current = (item != null) && playlist.isCurrentIndex(position);

		TextView title = (TextView) row.findViewById(R.id.title);
		title.setText((item == null) ? "" : item.getTitle());
		title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

		TextView description = (TextView) row.findViewById(R.id.description);
		String text = (item == null) ? null : item.getDescription();
		description.setText(text);
		description.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);

		ImageView state = (ImageView) row.findViewById(R.id.state);
		AudioService.PlaybackState playbackState = current ? playlist.getState() : null;
		if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
			state.setImageResource(android.R.drawable.ic_media_play);
			state.setVisibility(View.VISIBLE);
		} else if (playbackState == AudioService.PlaybackState.Paused) {
			state.setImageResource(android.R.drawable.ic_media_pause);
			state.setVisibility(View.VISIBLE);
		} else {
			state.setVisibility(View.GONE);
		}
		return row;
	}
}
