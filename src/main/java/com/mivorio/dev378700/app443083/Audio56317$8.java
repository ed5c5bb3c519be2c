package com.mivorio.dev378700.app443083;

/*
 * Show file info (metadata) in a dialog box
 */
final class Audio56317$8 implements Runnable {
    final Audio56317 activity;
    final AudioItem item;

    Audio56317$8(Audio56317 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetDialogState();
        // prepareInfoDialog runs before the fields are set here. updateInfoViews pushes the values
        // afterwards, and only title and path come from the item.
        activity.prepareInfoDialog();
        activity.infoTitle = item.getTitle();
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoStreamStatus = "";
        activity.infoPath = item.getUrl();
        activity.updateInfoViews();
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }
}
