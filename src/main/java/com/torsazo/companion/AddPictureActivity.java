/*
 * Lists the device's images, newest first, in a three-column grid and sends the tapped one to the
 * watch as a data item. LoadImagesFromSDCard queries the media store off the UI thread and
 * publishes one LoadedImage per row. onProgressUpdate passes each one to addImage on the UI
 * thread, which grows ImageAdapter's list. Bitmaps are decoded only when getView binds a cell. A
 * tap maps the content URI back to a file path with getRealPathFromURI, and pushPicture wraps that
 * file as an asset under the "/picture" path.
 */
package com.torsazo.companion;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.wear.util.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import companion.misc.BaseTabActivity;
import companion.misc.SettingsStore;

/**
 * Activity that displays the imges.
 */
public class AddPictureActivity extends BaseTabActivity implements OnItemClickListener {

    private GridView sdcardImages;

    private ImageAdapter imageAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes before
        // setContentView. It enables the title-bar spinner that the loader task turns on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_picture);
        setupViews();
        loadImages();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches drawable callbacks from the grid cells currently attached, then finishes.
        // Leaving the screen therefore ends the activity, and the next visit reloads the list from
        // scratch.
        GridView gridView = sdcardImages;
        int count = gridView.getChildCount();
        for (int i = 0; i < count; i++) {
            ((ImageView)gridView.getChildAt(i)).getDrawable()
                    .setCallback(null);
        }
        finish();
    }

    private void setupViews() {
        sdcardImages = (GridView)findViewById(R.id.sdcard);
        sdcardImages.setNumColumns(3);
        sdcardImages.setClipToPadding(false);
        sdcardImages.setOnItemClickListener(this);

        // The adapter builds its ImageViews with the application context, while each LoadedImage
        // holds this activity for resolver and display-metric lookups.
        imageAdapter = new ImageAdapter(getApplicationContext());
        sdcardImages.setAdapter(imageAdapter);
    }

    private void loadImages() {
        new LoadImagesFromSDCard().execute();
    }

    private void addImage(LoadedImage... value) {
        // notifyDataSetChanged runs once per appended image, so the grid refreshes after every
        // single addition.
        for (LoadedImage image : value) {
            imageAdapter.addPhoto(image);
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The query runs in doInBackground. Progress values arrive in onProgressUpdate on the UI
     * thread, which is the only place the adapter list is modified.
     */
    class LoadImagesFromSDCard extends AsyncTask<Object, LoadedImage, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            Cursor cursor = null;

            try {
                // Sorted by DATE_MODIFIED descending, so the most recently changed images come
                // first; only the _ID column is read from each row.
                cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null,
                        null,
                        null,
                        MediaStore.Images.Media.DATE_MODIFIED + " desc");
                int indexID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

                int count = cursor.getCount();
                if (count == 0) {
                } else {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(indexID);

                        // Builds each item URI by appending the numeric id as a path segment, e.g.
                        // id 42 gives the external images URI followed by "/42".
                        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "" + id);
                        if (uri != null) {
                            publishProgress(new LoadedImage(AddPictureActivity.this, uri));
                        }
                    }
                }
            } finally {
                // The cursor is closed in finally, so it is released even if the column lookup
                // throws.
                if (cursor != null) {
                    cursor.close();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        public void onProgressUpdate(LoadedImage... value) {
            addImage(value);
        }

        @Override
        protected void onPostExecute(Object result) {
            setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Holds only the image URI and a context. No bitmap is kept, so each getBitmap call resolves
     * the file path and decodes from disk again.
     */
    static class LoadedImage {
        Uri mUri;
        Context mContext;

        LoadedImage(Context context, Uri uri) {
            mUri = uri;
            mContext = context;
        }

        public Bitmap getBitmap() {
            return loadBitmap(getRealPathFromURI(mContext, mUri));
        }

        public Uri getUri() {
            return mUri;
        }

        private Bitmap loadBitmap(String fileName) {
            // The tile edge is a third of the screen width after subtracting 24 px. For example, a
            // 1080 px wide screen gives (1080 - 24) / 3 = 352 px.
            int tsize = (mContext.getResources().getDisplayMetrics().widthPixels - 24) / 3;
            Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile(fileName, tsize, tsize);
            if (bitmap != null) {
                // Decodes a subsampled bitmap near the target size, then scales it to an exact
                // tsize-by-tsize square.
                Bitmap b = Bitmap.createScaledBitmap(bitmap, tsize, tsize, true);
                // createScaledBitmap can return the source itself, so the source is recycled only
                // when a new bitmap came back; otherwise the returned bitmap would be unusable.
                if (b != bitmap) {
                    bitmap.recycle();
                }
                bitmap = b;
            }
            return bitmap;
        }

    }

    class ImageAdapter extends BaseAdapter {
        private ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public void addPhoto(LoadedImage photo) {
            photos.add(photo);
        }

        public int getCount() {
            return photos.size();
        }

        public Object getItem(int position) {
            return photos.get(position);
        }

        /**
         * Ids are just positions, which matches the append-only order of the list.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Reuses convertView when the grid offers one. Scale type and 8 px padding are set
            // again on every call, so reused views match new ones.
            if (convertView == null) {
                imageView = new ImageView(mContext);
            } else {
                imageView = (ImageView)convertView;
            }

            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(8, 8, 8, 8);
            // The decode happens here, on the UI thread, on every bind, including rebinds of
            // positions already shown.
            imageView.setImageBitmap(photos.get(position).getBitmap());
            return imageView;
        }

        private Context mContext;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        LoadedImage imageTemp = (LoadedImage)imageAdapter.getItem(position);
        // Turns the content URI back into a filesystem path through the media store DATA column.
        String fileName = getRealPathFromURI(this, imageTemp.getUri());
        File file = new File(fileName);
        pushPicture(file);
    }

    public void pushPicture(File file) {
        // Builds an urgent data request at path "/picture" and attaches the file as the "picture"
        // asset through a read-only descriptor.
        PutDataRequest request = PutDataRequest.create("/picture");
        request.setUrgent();
        try {
            request.putAsset("picture", Asset.createFromFd(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)));
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, the method returns quietly: nothing is sent and no
            // toast is shown.
            return;
        }
        SettingsStore.dataApi.putDataItem(TorsazoClient.getInstance(), request);
        // The toast reports only that sending started; the outcome of putDataItem is not checked
        // here.
        Toast.makeText(this, R.string.picture_sending, Toast.LENGTH_LONG).show();
    }

    /**
     * Queries only the DATA column for the given URI and returns the first row's value, or null
     * when the cursor has no row.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {
                MediaStore.Images.Media.DATA
            };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

}
