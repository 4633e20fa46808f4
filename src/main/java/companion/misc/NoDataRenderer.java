/*
 * Draws a "no data" message centred on a point of a canvas, using the text, paint and measurements
 * that initResources caches in static fields, so initResources must run before drawNoData.
 */
package companion.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class NoDataRenderer {
    private static String noDataText;
    private static int textWidth;
    private static float baselineOffset;
    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static void initResources(Context context) {
        // Only the first call loads anything; later calls, even with another context, keep the
        // cached values.
        if (noDataText == null) {
            noDataText = context.getString(R.string.health_sport_detail_no_data);
            paint.setColor(context.getResources().getColor(android.R.color.white));
            paint.setAlpha(0x80);
            paint.setTextSize(context.getResources().getDimensionPixelSize(
                    R.dimen.health_sport_detail_text_size_large));

            Rect bounds = new Rect();
            paint.getTextBounds(noDataText, 0, noDataText.length(), bounds);
            textWidth = bounds.width();

            // Ascent is negative and descent positive, so this is minus half the text height;
            // subtracting it in drawNoData moves the baseline down so the text centres on y.
            baselineOffset = (paint.descent() + paint.ascent()) / 2;
        }
    }

    public static void drawNoData(Canvas canvas, boolean hasDraw, float x, float y,
                                  boolean isOffsetNeeded) {
        if (hasDraw) {
            float offsetY = isOffsetNeeded ? baselineOffset : 0f;
            canvas.drawText(noDataText, x - textWidth / 2, y - offsetY, paint);
        }
    }
}
