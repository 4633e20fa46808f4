/*
 * Image span that makes its line tall enough for the drawable and centers the drawable vertically
 * in that line rather than on the baseline.
 */
package companion.misc;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class VerticalAlignImageSpan extends ImageSpan {
    /**
     * Carried between getSize calls: when a later call sees a drawable shorter than the text,
     * these last saved values are reused.
     */
    private int savedDescent = 0;
    private int extraHeight = 0;

    public VerticalAlignImageSpan(Drawable b, int verticalAlignment) {
        super(b, verticalAlignment);
    }

    private WeakReference<Drawable> drawableRef;

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                Paint.FontMetricsInt fontMetricsInt) {
        Drawable d = cachedDrawable();
        Rect rect = d.getBounds();

        if (fontMetricsInt != null) {
            // Remember how much taller than the text line the drawable is, then spread that
            // extra height evenly above and below the text.
            if (rect.bottom - (fontMetricsInt.descent - fontMetricsInt.ascent) >= 0) {
                savedDescent = fontMetricsInt.descent;
                extraHeight = rect.bottom - (fontMetricsInt.descent - fontMetricsInt.ascent);
            }

            fontMetricsInt.descent = savedDescent + extraHeight / 2;
            fontMetricsInt.bottom = fontMetricsInt.descent;
            fontMetricsInt.ascent = -rect.bottom + fontMetricsInt.descent;
            fontMetricsInt.top = fontMetricsInt.ascent;
        }

        // The drawable's right bound is the span's width in pixels.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                        float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // Shifts to the span's x and centers the drawable vertically within its own line.
        int transY = ((bottom - top) - b.getBounds().bottom) / 2 + top;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    /**
     * Keeps the drawable only weakly and fetches it again from getDrawable once it has been
     * collected.
     */
    private Drawable cachedDrawable() {
        WeakReference<Drawable> wr = drawableRef;
        Drawable d = null;
        if (wr != null) d = wr.get();
        if (d == null) {
            d = getDrawable();
            WeakReference<Drawable> weakReference = new WeakReference<>(d);
            this.drawableRef = weakReference;
        }

        return d;
    }
}
