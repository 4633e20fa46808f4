/*
 * Shows a full-screen, swipeable gallery of images whose URLs and starting index come from the
 * launching intent. readIntent rewrites each URL through AppUtil.getSizedImageUrl for the product
 * image dimensions. setupGallery then builds the pager with a BigPictureAdapter and sets the page
 * indicator. onStop drops the adapter and the pager's views, and onStart rebuilds them when the
 * adapter is null, so a return to the screen gets a fresh gallery. Tapping any image closes the
 * screen.
 */
package com.torsazo.companion.appstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torsazo.companion.appstore.ui.view.touchgallery.GalleryItemClickListener;
import com.torsazo.companion.appstore.ui.view.touchgallery.GalleryViewPager;
import com.torsazo.companion.appstore.util.AppUtil;
import com.torsazo.companion.appstore.util.SystemBarHelper;

import java.util.ArrayList;

/**
 * 图片的全屏模式
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class BigPictureActivity extends Activity implements GalleryItemClickListener {

    private GalleryViewPager galleryPager;
    private BigPictureAdapter galleryAdapter;
    private TextView pageIndicator;
    // Zero-based index of the page shown. The indicator displays it plus one.
    int currentIndex;
    ArrayList<String> imageUrls;
    NetworkImageView placeholderImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bigpicturelayout);
        // 4.4 及以上版本，通知栏透明
        if (Build.VERSION.SDK_INT >= 19) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            SystemBarHelper tintHelper = new SystemBarHelper(this);
            tintHelper.setStatusBarEnabled(true);
            tintHelper.setNavigationBarEnabled(true);
            // Tint color 0 is fully transparent in ARGB, so the translucent bars show the content
            // beneath.
            tintHelper.setTintColor(0);
        }

        pageIndicator = (TextView) findViewById(R.id.hot_circle_text);
        readIntent();

        setupGallery();
    }

    @Override
    protected void onStart() {
        // Skipped on the first start, since onCreate has just built the gallery. It runs after
        // onStop has cleared the adapter.
        if (galleryAdapter == null) {
            setupGallery();
        }
        super.onStart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private void readIntent() {
        Intent intent = getIntent();
        // num_id defaults to 0 when absent. The pager then opens on the first image and the
        // indicator reads "1/n".
        currentIndex = intent.getIntExtra("num_id", 0);
        imageUrls = intent.getStringArrayListExtra("bigPicURLList");
        // Pixel sizes from dimension resources, already scaled for the screen density.
        int requestWidth = getResources().getDimensionPixelSize(R.dimen.product_image_width);
        int requestHeight = getResources().getDimensionPixelSize(R.dimen.product_image_height);
        // A null or empty list is left as it is. Otherwise it is replaced by a new list of sized
        // URLs in the same order.
        if (imageUrls != null && imageUrls.size() > 0) {
            ArrayList<String> imageUrls2 = new ArrayList<>(imageUrls.size());
            for (String url : imageUrls) {
                String newURL = AppUtil.getSizedImageUrl(url, requestWidth, requestHeight);
                imageUrls2.add(newURL);
            }
            imageUrls = imageUrls2;
        }
    }

    private void setupGallery() {
        galleryPager = (GalleryViewPager) findViewById(R.id.bigview);
        galleryPager.setOnItemClickListener(this);
        galleryAdapter = new BigPictureAdapter(this, this);
        galleryPager.setAdapter(galleryAdapter);
        galleryPager.setOnPageChangeListener(new PageChangeListener(this));
        galleryPager.setPageTransformer(true, new GalleryPageTransformer(this));
        // Opens on the page from num_id, then updates the indicator to match.
        galleryPager.setCurrentItem(currentIndex);
        updatePageIndicator();
    }


    // Writes currentIndex plus one over the URL count: index 2 with 5 URLs reads "3/5". It does
    // nothing before the pager exists or when there are no URLs.
    public void updatePageIndicator() {
        if (galleryPager != null && imageUrls != null) {
            String pageNumber = (currentIndex + 1) + "/" + imageUrls.size();
            pageIndicator.setText(pageNumber);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the field is what makes onStart rebuild the gallery. Detaching the adapter and
        // removing the pager's child views releases the loaded pages.
        galleryAdapter = null;
        galleryPager.setAdapter(null);
        galleryPager.removeAllViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public void onItemClick(View view, int position) {
        finish();
    }
}
