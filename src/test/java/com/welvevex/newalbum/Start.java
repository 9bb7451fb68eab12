/*
 * Launches the app's launcher activity under Robolectric and prints the screen's title, track
 * rows, current track, time and visible buttons to standard output. It finds the launcher through
 * the package manager's launch intent, then has a Host bind the audio services and launch it. The
 * track list is then laid out at a fixed size so that its rows exist to be read. A StreamServer on
 * port 8000 runs for the whole method and is stopped at its end.
 */
package com.welvevex.newalbum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part of launching the app (Robolectric stands in for Android) and
 * prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The album's live stream track points at this machine's stand-in stream server.
        StreamServer stream = new StreamServer(8000, "Album Radio", 128);
        Context context = RuntimeEnvironment.getApplication();
        // Uses the launch intent the package manager resolves, so the activity printed is
        // whichever one the manifest marks as the launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Binding before launch connects the screen's binds, and launch also drains the services
        // that the screen starts.
        Activity activity = new Host().binding(AudioService.class, AudioCacheService.class).launch(launcher, launch);

        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measured and laid out at 1080×1920 because a RecyclerView creates its child rows only
        // during layout. Only the rows that fit in that height are printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + rowText(list.getChildAt(i)));
        }
        System.out.println("Now playing: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        // Buttons that are absent from the layout or not VISIBLE are left out. Each shown one is
        // printed by its resource entry name, such as "play".
        int[] buttons = {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat};
        StringBuilder visible = new StringBuilder("Buttons shown:");
        for (int id : buttons) {
            View button = activity.findViewById(id);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                visible.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        System.out.println(visible);
        stream.stop();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Walks a row depth-first and joins the non-empty texts of its TextViews with single spaces. A
     * row with a title view and a description view gives "title description"; a view that is
     * neither a TextView nor a group gives an empty string.
     */
    private static String rowText(View row) {
        if (row instanceof TextView) return ((TextView) row).getText().toString();
        StringBuilder text = new StringBuilder();
        if (row instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) row;
            for (int i = 0; i < group.getChildCount(); i++) {
                String part = rowText(group.getChildAt(i));
                if (part.length() > 0) text.append(text.length() > 0 ? " " : "").append(part);
            }
        }
        return text.toString();
    }
}
