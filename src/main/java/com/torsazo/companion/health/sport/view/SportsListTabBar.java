/*
 * Builds a horizontal bar with one clickable icon per SportType in enum order, fixed-width spacers
 * between icons and a rounded colored background, and keeps at most one icon selected. Each icon
 * is tagged with its SportType, so selectTab finds it by tag, while a tap goes through
 * TabClickListener and the static selectTabFor into the same selection routine. The listener is
 * told only when a different icon becomes selected.
 */
package com.torsazo.companion.health.sport.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsazo.companion.health.sport.data.pojo.SportType;

import java.util.Map;

import mms.OnTabSelectedListener;
import mms.RoundedBackgroundBuilder;
import mms.SportResources;
import mms.TabClickListener;

public class SportsListTabBar extends LinearLayout {

    /**
     * Filled once in buildTabs; a sport type missing from this map gets an icon view with no
     * image.
     */
    Map<SportType, Drawable> iconDrawables;
    OnTabSelectedListener tabSelectedListener;

    public static void selectTabFor(SportsListTabBar v, View clickedTab, SportType sportType) {
        v.setTabSelected(clickedTab, sportType);
    }

    public SportsListTabBar(Context context) {
        this(context, null);
    }

    public SportsListTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Tabs are built in the constructor, so selectTab works as soon as the bar exists.
     */
    public SportsListTabBar(Context context,
                            AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);

        buildTabs();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener li) {
        tabSelectedListener = li;
    }

    public void selectTab(SportType sportType) {
        View target = findViewWithTag(sportType);
        if (target != null) {
            setTabSelected(target, sportType);
        }
    }

    private void buildTabs() {
        iconDrawables = SportResources.from(getResources())
                .getIconDrawables();

        final SportType[] sportTypes = SportType.values();
        // An empty enum leaves the bar with no children and skips the background setup.
        if (sportTypes.length == 0) {
            return;
        }

        // The first icon is added alone, then separator and icon pairs, so n sport types give 2n -
        // 1 children, e.g. 4 types give 7.
        addView(createTabIcon(sportTypes[0]));
        for (int i = 1, max = sportTypes.length; i < max; i ++) {
            final SportType sportType = sportTypes[i];
            addView(createSeparator());
            addView(createTabIcon(sportType));
        }

        // Skipped in the layout editor preview, where the rounded background and color lookup are
        // not applied.
        if (!isInEditMode()) {
            float corner = getResources().getDimension(R.dimen.share_tabbar_round_radius);
            new RoundedBackgroundBuilder()
                    .setColor(getResources().getColor(R.color.bg_share_tabbar_color))
                    .setRadii(new float[]{corner, corner, corner, corner})
                    .applyTo(this);
            // Clickable on tab view only
            setClickable(false);
        }
    }

    private View createTabIcon(final SportType sportType) {
        Drawable iconDrawable = iconDrawables.get(sportType);
        // Weight 1 makes the icons share the width left after the separators, whose weight 0 keeps
        // them at their fixed pixel width.
        LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1);

        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(iconDrawable);
        imageView.setLayoutParams(lp);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setClickable(true);
        imageView.setOnClickListener(new TabClickListener(this));
        imageView.setTag(sportType);

        return imageView;
    }

    private View createSeparator() {
        int width = getResources()
                .getDimensionPixelSize(R.dimen.share_tabbar_separator_width);
        LayoutParams lp = new LayoutParams(
                width,
                ViewGroup.LayoutParams.MATCH_PARENT,
                0);
        View view = new View(getContext());
        view.setLayoutParams(lp);

        return view;
    }

    /**
     * Separators are skipped because they are plain Views; only the clicked icon ends up selected,
     * and selectionChanged is true only if that icon was not already selected, so re-tapping the
     * current tab notifies no one.
     */
    private void setTabSelected(View clickedTab, SportType sportType) {
        boolean selectionChanged = false;
        for (int i = 0, max = getChildCount(); i < max; i ++) {
            View child = getChildAt(i);
            if (!(child instanceof ImageView)) {
                continue;
            }
            boolean selected = (child == clickedTab);
            selectionChanged = selectionChanged || (selected && !child.isSelected());
            child.setSelected(selected);
        }

        if (selectionChanged && tabSelectedListener != null) {
            tabSelectedListener.onTabSelected(this, clickedTab, sportType);
        }
    }
}
