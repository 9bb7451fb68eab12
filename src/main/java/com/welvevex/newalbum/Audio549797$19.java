package com.welvevex.newalbum;

import android.widget.Toast;

final class Audio549797$19 implements Runnable {
    final Audio549797 this$0;

    Audio549797$19(Audio549797 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and tells the user the track info could not be fetched.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
