package com.torsazo.companion.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.torsazo.companion.R;

import java.util.ArrayList;

/**
 * Shows the feedback form's images one by one (extras big_image_list, starting at num_id); its
 * button deletes the image shown. The images left go back as result_image_list.
 */
public class BigPictureActivity extends Activity {
    private ArrayList<Uri> mImages;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_picture_feedback);
        ArrayList<Uri> images = getIntent().getParcelableArrayListExtra("big_image_list");
        mImages = images == null ? new ArrayList<Uri>() : new ArrayList<>(images);
        mPager = (ViewPager) findViewById(R.id.big_picture_pager);
        mPager.setAdapter(new ImagePagerAdapter());
        mPager.setCurrentItem(getIntent().getIntExtra("num_id", 0));
        findViewById(R.id.big_picture_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCurrent();
            }
        });
        returnImages();
    }

    private void deleteCurrent() {
        if (mImages.isEmpty()) {
            return;
        }
        int current = mPager.getCurrentItem();
        mImages.remove(current);
        mPager.getAdapter().notifyDataSetChanged();
        returnImages();
        if (mImages.isEmpty()) {
            finish();
        }
    }

    private void returnImages() {
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("result_image_list", mImages));
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(BigPictureActivity.this);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Glide.with(BigPictureActivity.this).load(mImages.get(position)).into(image);
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /** Rebuilds every page after a deletion, so each shows the image now at its place. */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
