package com.zensator.mcbruninho.vocemeconquistou;

import android.content.Context;

/** The app's label, which the screens share when nothing else is playing. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource id of the app's label. */
    public static int getLabelId(Context context) {
        // Zero when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
