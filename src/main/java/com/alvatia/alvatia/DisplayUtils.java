/*
 * Static helpers that read the app's Resources: a dp to pixel conversion, the screen size from the
 * display metrics, and lookups of drawable, string and color ids by name through one private
 * helper.
 */
package com.alvatia.alvatia;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen measures and resources looked up by name; a name with no resource gives 0.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static float dpToPx(float dp, Context context) {
        // For the dip unit the value is multiplied by the display density, so 16dp at density 2.0
        // gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, name, "drawable");
    }

    public static int getLabelResource(Context context, String name) {
        return getResourceId(context, name, "string");
    }

    public static int getColorResource(Context context, String name) {
        return getResourceId(context, name, "color");
    }

    private static int getResourceId(Context context, String name, String type) {
        // Only the app's own package is searched.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
