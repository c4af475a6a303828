package nl.brabetor.app.utils;

import android.content.Context;

public final class ViewUtil {
    private ViewUtil() {}

    /** Phones (smallest width under 600dp) are held in portrait; tablets may rotate. */
    public static boolean isPortraitOnly(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }
}
