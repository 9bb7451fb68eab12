package com.welvevex.newalbum;

import android.widget.Toast;

final class Audio549797$19 implements Runnable {
    final Audio549797 activity;

    Audio549797$19(Audio549797 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog and tells the user the track info could not be fetched.
        activity.removeDialog(Audio549797.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
