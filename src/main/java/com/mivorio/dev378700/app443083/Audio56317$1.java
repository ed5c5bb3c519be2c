package com.mivorio.dev378700.app443083;

/*
 * Streaminfo listener for internet radio stations: fills and shows
 * the info dialog once the stream metadata has been loaded
 */
final class Audio56317$1 implements StreamInfoLoader.StreamInfoListener {
    final Audio56317 activity;
    final AudioItem item;

    Audio56317$1(Audio56317 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamInfo streamInfo) {
        // Dialog 3 is removed and the state reset before the fields are filled. prepareInfoDialog
        // and showDialog(2) come last so that they see the new values.
        activity.removeDialog(3);
        activity.resetDialogState();
        // Both null and the empty instance fall back to the item title with a blank stream status.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            activity.infoTitle = item.getTitle();
            activity.infoStreamStatus = "";
        }
        else {
            String lineSeparator = System.getProperty("line.separator");
            // The description follows the title after a blank line, and only when it is non-empty.
            if (streamInfo.getDescription().length() > 0) {
                activity.infoTitle = item.getTitle() + lineSeparator + lineSeparator
                        + streamInfo.getDescription();
            }
            else {
                activity.infoTitle = item.getTitle();
            }
            // Any nonzero status counts as online. Each figure is put on its own line.
            activity.infoStreamStatus = (streamInfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline))
                    + lineSeparator
                    + activity.getString(
                            R.string.metadata_current_listeners,
                            streamInfo.getCurrentListeners(),
                            streamInfo.getTotalListeners())
                    + lineSeparator
                    + activity.getString(
                            R.string.metadata_peak_listeners,
                            streamInfo.getPeakListeners())
                    + lineSeparator
                    + activity.getString(
                            R.string.metadata_max_listeners,
                            streamInfo.getMaxListeners())
                    + lineSeparator
                    + activity.getString(R.string.metadata_bitrate,
                            streamInfo.getBitrate());
        }
        // Artist, album and year are cleared so that values from an earlier track are not shown.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoPath = item.getUrl();
        activity.updateInfoViews();
        activity.infoDialogShown = true;
        activity.prepareInfoDialog();
        activity.showDialog(2);
    }
}
