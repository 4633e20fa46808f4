package com.torsazo.companion.feedback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BigPictureActivityTest {

    @Test
    public void deletingTheShownImageReturnsTheOthers() {
        ArrayList<Uri> images = new ArrayList<>(Arrays.asList(
                Uri.parse("file:///sdcard/a.jpg"), Uri.parse("file:///sdcard/b.jpg"), Uri.parse("file:///sdcard/c.jpg")));
        // As the feedback form opens it on its second image.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BigPictureActivity.class)
                .putExtra("num_id", 1).putParcelableArrayListExtra("big_image_list", images);
        BigPictureActivity viewer = Robolectric.buildActivity(BigPictureActivity.class, intent).setup().get();

        viewer.findViewById(R.id.big_picture_delete).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals(Arrays.asList(images.get(0), images.get(2)),
                shadowOf(viewer).getResultIntent().getParcelableArrayListExtra("result_image_list"));
    }
}
