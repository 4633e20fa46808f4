/*
 * Picks a color for a value from parallel arrays of colors and ascending knots, blending linearly
 * between the two colors whose knots surround the value.
 */
package companion.misc;

import android.graphics.Color;

public class ColorGradient {

    /**
     * Values at or beyond either end clamp to that end's color. Example: knots {0,10,20} and value
     * 15 stop the loop at index 2 and blend colors[1] and colors[2] at ratio (15-10)/(20-10) =
     * 0.5.
     */
    public static int colorAtValue(int[] colors, float[] knots, float value) {
        int size = knots.length;
        if (value <= knots[0])
            return colors[0];
        if (value >= knots[size - 1])
            return colors[size - 1];

        // caution: knots should in ascending order
        int index = 1;
        while (index < size && value > knots[index]) {
            if (knots[index] == value) {
                return colors[index];
            }
            ++index;
        }
        return blendColors(colors[index - 1], colors[index],
                (value - knots[index - 1]) / (knots[index] - knots[index - 1]));
    }

    public static int blendColors(int color1, int color2, float ratio) {
        final int r = blendChannel(Color.red(color1), Color.red(color2), ratio);
        final int g = blendChannel(Color.green(color1), Color.green(color2), ratio);
        final int b = blendChannel(Color.blue(color1), Color.blue(color2), ratio);
        return Color.rgb(r, g, b);
    }

    private static int blendChannel(int channel1, int channel2, float ratio) {
        int delta = channel2 - channel1;
        // Each channel is rounded on its own, e.g. 100 to 200 at ratio 0.25 gives 125; Color.rgb
        // then makes the blended color fully opaque.
        int scale = Math.round(delta * ratio);
        return channel1 + scale;
    }
}
