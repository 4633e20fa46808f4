package companion.misc;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets the DIN typeface (assets fonts/DIN-Regular.otf, loaded once) on texts and paints.
 */
public final class FontHelper {
  private static final String DIN = "fonts/DIN-Regular.otf";
  private static Typeface typeface;

  private FontHelper() {
  }

  private static synchronized Typeface din(Context context) {
    if (typeface == null) {
      typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), DIN);
    }
    return typeface;
  }

  public static void apply(TextView view) {
    view.setTypeface(din(view.getContext()));
  }

  public static void applyFont(TextView view) {
    apply(view);
  }

  public static void applyFont(Context context, Paint paint) {
    applyTypeface(context, paint);
  }

  public static void applyTypeface(Context context, Paint paint) {
    paint.setTypeface(din(context));
  }
}
