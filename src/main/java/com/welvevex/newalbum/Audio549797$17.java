/*
 * Playlist-result callback bound to one AudioItem. It takes the title and description from the
 * item, takes artist, album and year from the playlist result, and clears the shoutcast field. It
 * then opens the track-info dialog.
 */
package com.welvevex.newalbum;

final class Audio549797$17 implements PlaylistResultListener {
    final Audio549797 activity;
    final AudioItem item;

    Audio549797$17(Audio549797 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dismisses the progress dialog, then fills every track-info field before the info dialog is
     * shown.
     */
    @Override
    public final void onPlaylistResult(PlaylistInfo pls) {
        activity.removeDialog(Audio549797.DIALOG_GET_TRACK_INFO);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and year become empty strings rather
        // than null.
        if (pls != null)
        {
            activity.trackInfoArtist = pls.artist;
            activity.trackInfoAlbum = pls.album;
            activity.trackInfoYear = pls.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared for both outcomes.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.prepareTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.startTrackInfoDisplay();
        activity.showDialog(Audio549797.DIALOG_TRACK_INFO);
    }
}
