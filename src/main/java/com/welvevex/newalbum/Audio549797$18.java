/*
 * Fallback that shows the track-info dialog for one AudioItem with no playlist data. Only the
 * title and description come from the item, and every other field is set to empty.
 */
package com.welvevex.newalbum;

final class Audio549797$18 implements Runnable {
    final Audio549797 activity;
    final AudioItem item;

    Audio549797$18(Audio549797 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio549797.DIALOG_GET_TRACK_INFO);
        activity.resetTrackInfoState();
        // Here display starts before the fields are filled. The playlist callback fills them
        // first.
        activity.startTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Must run after the fields are set and before the info dialog is shown.
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio549797.DIALOG_TRACK_INFO);
    }
}
