package app.navigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;

/** Helper methods for dealing with {@link Drawable}s */
public final class DrawableUtils {
    private DrawableUtils() {}
    /**
     * Tints a {@link Drawable} to the given {@code tintColor}.
     *
     * You can use theme color attributes:
     *
     * {code
     *   TypedValue typedValue = new TypedValue();
     *   getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
     *   @ColorInt int colorPrimary = typedValue.data;
     *   Drawable myTintedDrawable = DrawableUtils.tintDrawable(this, R.drawable.my_drawable,
     *                                                               colorPrimary);
     * }
     *
     * @param context
     *     The {@code Context} in which to operate.
     * @param drawableResId
     *     A drawable resource.
     * @param tintColor
     *     The tint color used.
     * @return
     *     The drawable after a certain amount of tint has been applied.
     */
    public static Drawable tintDrawable(Context context, int drawableResId,
                                        int tintColor) {
        // mutate() stops the tint from changing other drawables loaded from the same resource.
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, drawableResId).mutate();
        // SRC_IN keeps the drawable's alpha shape and replaces its colours with tintColor.
        drawable.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        return drawable;
    }
    public static void logShadeLevel(int argbColor)
    {
        // Only the alpha channel, 0–255, is logged.
        int alp = Color.alpha(argbColor);
        Log.i("ShadeLevel", String.valueOf(alp));
    }
    /**
     * For example, "10, 20 ,30" gives {10, 20, 30}. Values past the third are ignored. Fewer than
     * three throw ArrayIndexOutOfBoundsException.
     */
    public static int[] parseIntTriple(String src) throws NumberFormatException
    {
        int[] ret = new int[3];
        String[] vals = src.split(",");
        for (int i = 0; i < 3; i += 1)
            ret[i] = Integer.parseInt(vals[i].trim());
        return ret;
    }
}
