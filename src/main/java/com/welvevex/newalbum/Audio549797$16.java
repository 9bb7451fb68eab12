/*
 * Callback for loading one AudioItem's track: success passes the result to showTrackInfo, and only
 * error codes -3 and -1 store the URL.
 */
package com.welvevex.newalbum;

final class Audio549797$16 implements TrackLoadListener.TrackLoadCallback {
    final Audio549797 activity;
    final AudioItem item;

    Audio549797$16(Audio549797 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(ListenerStats result) {
    	activity.showTrackInfo(item, result);
    }

    @Override
    public final void onTrackLoadError(String url, int error) {
    	// Other error codes are ignored, so lastBadHtml keeps its earlier value.
    	if (error == -3 || error == -1)
    	{
    		// Remember the URL that failed to load
    		activity.lastBadHtml = url;
    	}
    }
}
