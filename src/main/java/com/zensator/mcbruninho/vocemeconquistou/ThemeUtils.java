package com.zensator.mcbruninho.vocemeconquistou;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads resource ids and colours from a context's theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, such as R.attr.toolbar_theme's style; 0 if none. */
    public static int getAttrResourceId(Context context, int attr) {
        // The array holds one attribute, so index 0 below is that attribute.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int id = values.getResourceId(0, 0);
        // TypedArrays are pooled and must be recycled once read.
        values.recycle();
        return id;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // The wrapper layers themeRes over the context's own theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's android:textColorPrimary. */
    public static int getPrimaryTextColor(Context context) {
        return color(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's android:textColorSecondary, or the fallback. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour the theme attribute gives, such as R.attr.colorPrimary. */
    public static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // The fallback is returned when the theme leaves the attribute unset.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
