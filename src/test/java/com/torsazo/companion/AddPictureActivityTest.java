package com.torsazo.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import com.torsazo.android.wearable.WearableService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import companion.misc.CompanionTracker;
import companion.misc.OldTracker;
import companion.misc.TrackerConfigFactory;
import companion.misc.MessageProto;
import standin.FakeWatch;
import testing.MainLooperWaits;
import testing.WatchLink;

/** The phone's pictures (a MediaStore the test fills) pushed to FakeWatch through the process-wide TorsazoClient. */
@RunWith(RobolectricTestRunner.class)
public class AddPictureActivityTest {
    private static final String WATCH = "00:11:22:33:44:5C";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-picture", "Test Watch");
    private ServiceController<WearableService> wearable;
    private ActivityController<AddPictureActivity> screen;

    /** The media provider's images table: _id and _data (the file's path). */
    public static class FakeMediaProvider extends ContentProvider {
        private final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        || uri.getLastPathSegment().equals(String.valueOf(row[0]))) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = rows.size() + 1;
            rows.add(new Object[] {id, values.getAsString(MediaStore.Images.Media.DATA)});
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        wearable = WatchLink.connect(app, watch, WATCH);
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // As CompanionApplication.onCreate does: every screen reports its page events.
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        TorsazoClient.destroy();
        wearable.destroy();
        watch.close();
    }

    @Test
    public void aTappedPictureGoesToTheWatchAsTheUrgentPictureItem() throws Exception {
        File picture = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, picture.getPath());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // As AdvanceSettingActivity's image_browse opens it.
        screen = Robolectric.buildActivity(AddPictureActivity.class, new Intent(app, AddPictureActivity.class)).setup();
        GridView grid = screen.get().findViewById(R.id.sdcard);
        assertTrue(MainLooperWaits.until(() -> grid.getAdapter().getCount() == 1));
        assertEquals(3, grid.getNumColumns());
        ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
        Bitmap thumbnail = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        assertEquals(thumbnail.getWidth(), thumbnail.getHeight());

        grid.performItemClick(null, 0, 0);

        assertEquals(app.getString(R.string.picture_sending), ShadowToast.getTextOfLatestToast());
        MessageProto.DataItemProto[] sent = new MessageProto.DataItemProto[1];
        assertTrue(MainLooperWaits.until(() -> (sent[0] = watch.awaitDataItem("wear:/picture", 10)) != null));
        assertEquals("picture", sent[0].assets[0].getDataItemKey());
        assertArrayEquals(Files.readAllBytes(picture.toPath()), watch.awaitAsset(sent[0].assets[0].getId(), 5000));

        // Leaving the screen closes it.
        screen.pause().stop();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
        screen = null;
    }
}
