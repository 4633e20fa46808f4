/*
 * Produces a share image. addImageBackground pastes a watch screenshot onto a device template
 * chosen by size and model, or keeps the screenshot as it is when no template fits, then writes a
 * JPEG to the given file. Templates exist for 400 by 400 screens, chosen among three by model, and
 * for 320 by 320 screens, each drawn at a fixed offset.
 */
package companion.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.torsazo.wear.common.base.TicwatchModels;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareImageUtil {

    public static File getShareImageFile(Context context) {
        return new File(context.getExternalCacheDir(), "share.jpg");
    }

    public static boolean addImageBackground(@NonNull Context ctx,
                                             @NonNull String watchModel,
                                             @NonNull Bitmap source,
                                             File imageFile) {
        int width = source.getWidth();
        int height = source.getHeight();

        // draw the source over a watch template, if one fits its size
        Bitmap result = source;
        // Null for every size except the 400 and 320 squares, which leaves result as the untouched
        // source.
        Bitmap template = loadBackgroundTemplate(ctx, watchModel, width, height);
        if (template != null) {
            result = Bitmap.createBitmap(template.getWidth(), template.getHeight(), template.getConfig());
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(template, 0, 0, null);

            // The 400 offset places the screenshot at x 160 to 560 and y 300 to 700 of the
            // template; any other size reaching here is the 320 square, drawn at x 90 to 410 and y
            // 140 to 460.
            if (isSquare400(width, height)) {
                canvas.drawBitmap(source, 160, 300, null);
            } else {
                canvas.drawBitmap(source, 90, 140, null);
            }
            // Only the template is recycled; the caller keeps ownership of source.
            template.recycle();
        }

        // save to the given file
        boolean success = true;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imageFile);
            // compress returns false when encoding fails, and that becomes the return value.
            success = result.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            success = false;
            Logger.error("ShareUtil", "addImageBackground:", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A failure while closing the stream also reports false, even if encoding
                    // succeeded.
                    success = false;
                    Logger.error("ShareUtil", "addImageBackground:", e);
                }
            }
        }
        return success;
    }

    private static Bitmap loadBackgroundTemplate(@NonNull Context ctx,
                                                 @NonNull String watchModel,
                                                 int width, int height) {
        Bitmap result = null;
        // watchModel only matters for 400 squares, where any model that is neither lily nor lotus
        // gets the ticwatch2 template.
        if (isSquare400(width, height)) {
            if (TicwatchModels.isLily(watchModel)) {
                result = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.template_lily);
            } else if (TicwatchModels.isLotus(watchModel)) {
                result = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.template_lotus);
            } else {
                result = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.template_ticwatch2);
            }
        } else if (isSquare320(width, height)) {
            result = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.template_ticwatch);
        }
        return result;
    }

    private static boolean isSquare400(int width, int height) {
        return width == 400 && height == 400;
    }

    private static boolean isSquare320(int width, int height) {
        return width == 320 && height == 320;
    }
}
