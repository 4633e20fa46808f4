package com.torsazo.companion.watchface.timezone;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneFace2Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The angles the face turns its layers by, in drawing order: minute, hour, second hand. */
    private static class RotationCanvas extends Canvas {
        final List<Float> angles = new ArrayList<>();

        RotationCanvas() {
            super(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void rotate(float degrees) {
            angles.add(degrees);
            super.rotate(degrees);
        }
    }

    @Test
    public void theMinuteHandFollowsTheMinutes() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5 * 3600 + 23 * 60 + 17));
        TimeZoneFace2 face = new TimeZoneFace2(app);
        TimeZoneData home = new TimeZoneData();
        home.id = "Europe/Paris";
        home.displayName = "Paris";
        home.isCurrent = true;
        TimeZoneData away = new TimeZoneData();
        away.id = "Asia/Tokyo";
        away.displayName = "Tokyo";
        face.setTimeZones(Arrays.asList(home, away));
        face.layout(0, 0, 320, 320);
        RotationCanvas canvas = new RotationCanvas();

        face.draw(canvas);

        Time now = new Time();
        now.setToNow();
        assertEquals((now.minute + now.second / 60f) * 6f, canvas.angles.get(0), 0.01f);
        assertEquals(((now.hour % 12) + now.minute / 60f) * 30f, canvas.angles.get(1), 0.01f);
    }
}
