/*
 * Maps a screen index to its display title by building a string resource name from the class name
 * listed at that index, and falls back to the app name when no such string exists.
 */
package com.welvevex.newalbum;

import android.content.Context;

/**
 * Display names of the screens listed in activity_000_classes.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * The title of the screen at index (the string named after its class plus
     * "_activity_title"), or the app name when the index or the title is unknown.
     */
    static String getName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // getIdentifier gives 0 when no string of that name exists, which falls through to the
            // app name.
            int titleId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (titleId != 0) return context.getString(titleId);
        }
        return context.getString(R.string.app_name);
    }
}
