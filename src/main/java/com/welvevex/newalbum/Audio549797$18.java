package com.welvevex.newalbum;

final class Audio549797$18 implements Runnable {
    final Audio549797 this$0;
    final AudioItem val$a;

    Audio549797$18(Audio549797 this$0, AudioItem a) {
        this.this$0 = this$0;
        this.val$a = a;
    }

    @Override
    public final void run() {
        // Fallback display: only title and description come from the item, and the other fields
        // are cleared to empty strings.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.startTrackInfoDisplay();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        // Must run after the fields are set and before showDialog(2).
        this$0.prepareTrackInfoDialog();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
