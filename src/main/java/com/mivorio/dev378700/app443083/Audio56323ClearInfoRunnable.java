package com.mivorio.dev378700.app443083;

/**
 * Runnable that dismisses the fetching meta-data dialog box and shows the live meta-data dialog box with the basic
 * information of the item being played.
 */
final class Audio56323ClearInfoRunnable implements Runnable {

	private final Audio56316 activity;
	private final AudioItem item;

	/**
	 * Default constructor.
	 * @param activity the activity showing the meta-data.
	 * @param item the AudioItem being played.
	 */
	Audio56323ClearInfoRunnable(Audio56316 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void run() {
        activity.removeDialog(3);
		activity.gettingTrackInfo = null;
		activity.trackInfoTask = null;
		// Sets the same fallback fields as the listeners' no-data path, so the dialog shows only
		// title and description.
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoYear = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
    }
 }
