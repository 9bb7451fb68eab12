package com.welvevex.newalbum;

/**
 * Track-info callback bound to one AudioItem, which it passes to showTrackInfo with the loaded
 * result.
 */
final class Audio549797$16 implements TrackLoadListener.TrackLoadCallback {
    final Audio549797 this$0;
    final AudioItem val$a;

    Audio549797$16(Audio549797 this$0, AudioItem a) {
        this.this$0 = this$0;
        this.val$a = a;
    }

    @Override
    public final void onTrackInfoLoaded(ListenerStats result) {
    	this$0.showTrackInfo(val$a, result);
    }

    @Override
    public final void onTrackLoadError(String url, int error) {
    	// Only error codes -3 and -1 record the URL. Any other error is dropped without effect.
    	if (error == -3 || error == -1)
    	{
    		// Remember the URL that failed to load
    		this$0.lastBadHtml = url;
    	}
    }
}
