package com.welvevex.newalbum;

final class Audio549797$17 implements PlaylistResultListener {
    final Audio549797 this$0;
    final AudioItem val$a;

    Audio549797$17(Audio549797 this$0, AudioItem a) {
        this.this$0 = this$0;
        this.val$a = a;
    }

    /**
     * Dismisses dialog 3, then fills every track-info field before dialog 2 is shown.
     */
    @Override
    public final void onPlaylistResult(PlaylistInfo pls) {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$a.title;
        if (pls != null)
        {
            this$0.trackInfoArtist = pls.artist;
            this$0.trackInfoAlbum = pls.album;
            this$0.trackInfoYear = pls.year;
        }
        else
        {
            // With no playlist info, the fields become empty strings rather than null.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        // Called only after all fields are assigned, so the dialog is prepared from the new
        // values.
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.startTrackInfoDisplay();
        this$0.showDialog(2);
    }
}
