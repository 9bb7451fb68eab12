/*
 * Static helpers that read attributes from a context's theme. Each resolves through a TypedValue
 * with references followed, and falls back to 0 or a default when the theme lacks the attribute.
 */
package com.welvevex.newalbum;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Looks up colours and styles from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute points to, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute and resource references, so resourceId names the final
        // resource. An inline value leaves it 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of icons and text drawn on a toolbar with this theme: its primary text colour.
     */
    static int getIconColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The icon colour dimmed by the theme's disabled alpha, for indicators that are off.
     */
    static int getTintColor(Context context, int iconColor) {
        TypedValue value = new TypedValue();
        // Falls back to half opacity when the theme defines no disabledAlpha.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // The RGB bits are kept and only the alpha byte is scaled. Opaque white 0xFFFFFFFF with
        // alpha 0.5 gives round(255 * 0.5) = 128, so the result is 0x80FFFFFF.
        return (iconColor & 0x00FFFFFF) | (Math.round(Color.alpha(iconColor) * alpha) << 24);
    }

    /**
     * A colour attribute of the theme (a colour or a colour state list's default), or 0 when the
     * theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // An inline colour carries its ARGB value in data. Otherwise a referenced resource, such
        // as a colour state list, is loaded, and anything else gives 0.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data;
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
