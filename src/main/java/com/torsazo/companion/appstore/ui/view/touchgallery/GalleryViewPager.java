/*
 * Extends ViewPager so that a short tap fires GalleryItemClickListener with galleryState and the
 * current page, while swipes reach the ViewPager only when galleryState allows them. Both touch
 * methods record the press point on ACTION_DOWN and treat an ACTION_UP within 5 pixels of it on
 * both axes as a tap. They then use the delta from getTouchDelta to decide whether to pass the
 * event on. galleryState must be set before the first touch, since every event reads it.
 */
package com.torsazo.companion.appstore.ui.view.touchgallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {
    public GalleryState galleryState;
    /**
     * First-pointer position at the last ACTION_DOWN; the deltas for later MOVE and UP events are
     * measured from it.
     */
    PointF startPoint;
    protected GalleryItemClickListener itemClickListener;
    private float downX;
    private float downY;

    public GalleryViewPager(final Context context) {
        super(context);
    }

    public GalleryViewPager(final Context context, final AttributeSet set) {
        super(context, set);
    }

    /**
     * Returns {dx, dy} from startPoint for ACTION_MOVE and ACTION_UP, and null for any other
     * action. For example, a down at (100, 50) followed by a move to (80, 55) gives {-20, 5}.
     */
    @TargetApi(5)
    private float[] getTouchDelta(final MotionEvent motionEvent) {
        float[] delta = null;

        switch (motionEvent.getAction() & 0x000000ff) {
            case MotionEvent.ACTION_DOWN:
                startPoint = new PointF(motionEvent.getX(0), motionEvent.getY(0));
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                final PointF curPoint = new PointF(motionEvent.getX(0), motionEvent.getY(0));
                delta = new float[] { curPoint.x
                        - startPoint.x, curPoint.y
                        - startPoint.y,
                };
                break;
            default:
                break;
        }

        return delta;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        boolean result = false;

        // A tap calls the listener and still falls through to the paging checks below; any other
        // release goes straight to the ViewPager and its result is returned.
        if ((motionEvent.getAction() & 0x000000ff) == MotionEvent.ACTION_UP) {
            // These hold the absolute release coordinates, despite their names.
            final float deltaX = motionEvent.getX();
            final float deltaY = motionEvent.getY();

            if (isTapWithinSlop(downX,
                    deltaX,
                    downY,
                    deltaY)) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(galleryState, getCurrentItem());
                }
            } else {
                return super.onTouchEvent(motionEvent);
            }
        }
        if ((motionEvent.getAction() & 0x000000ff) == MotionEvent.ACTION_DOWN) {
            downX = motionEvent.getX();
            downY = motionEvent.getY();
        }

        final float[] delta = getTouchDelta(motionEvent);
        // When paging is allowed, the pager gets every event. Otherwise only leftward drags (dx <
        // 0) pass at the right edge and only rightward ones (dx > 0) at the left edge. Events with
        // no delta, such as ACTION_DOWN, pass if either edge flag is set, and anything else
        // returns false.
        if (galleryState.allowsPaging()) {
            result = super.onTouchEvent(motionEvent);
        } else if (delta != null && galleryState.atRightEdge && delta[0] < 0) {
            result = super.onTouchEvent(motionEvent);
        } else if (delta != null && galleryState.atLeftEdge && delta[0] > 0) {
            result = super.onTouchEvent(motionEvent);
        } else if (delta == null && (galleryState.atLeftEdge || galleryState.atRightEdge)) {
            result = super.onTouchEvent(motionEvent);
        }

        return result;
    }

    /**
     * Follows the same steps as onTouchEvent, except that a non-tap ACTION_UP is shown to the
     * ViewPager without returning, so the paging checks below still decide the result.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent motionEvent) {
        boolean result = false;

        if ((motionEvent.getAction() & 0x000000ff) == MotionEvent.ACTION_UP) {
            final float deltaX = motionEvent.getX();
            final float deltaY = motionEvent.getY();

            if (isTapWithinSlop(downX,
                    deltaX,
                    downY,
                    deltaY)) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(galleryState, getCurrentItem());
                }
            } else {
                super.onInterceptTouchEvent(motionEvent);
            }
        }

        if ((motionEvent.getAction() & 0x000000ff) == MotionEvent.ACTION_DOWN) {
            downX = motionEvent.getX();
            downY = motionEvent.getY();
        }

        final float[] delta = getTouchDelta(motionEvent);

        if (galleryState.allowsPaging()) {
            result = super.onInterceptTouchEvent(motionEvent);
        } else if (delta != null && galleryState.atRightEdge && delta[0] < 0) {
            result = super.onInterceptTouchEvent(motionEvent);
        } else if (delta != null && galleryState.atLeftEdge && delta[0] > 0) {
            result = super.onInterceptTouchEvent(motionEvent);
        } else if (delta == null && (galleryState.atLeftEdge || galleryState.atRightEdge)) {
            result = super.onInterceptTouchEvent(motionEvent);
        }

        return result;
    }

    /**
     * For example, a press at (10, 10) and a release at (14, 16) differ by 4 and 6; 6 exceeds 5,
     * so this counts as a drag, not a tap.
     */
    private boolean isTapWithinSlop(final float downX, final float deltaX, final float downY, final float deltaY) {
        final float absX = Math.abs(downX - deltaX);
        final float absY = Math.abs(downY - deltaY);

        final int slopX = 5;
        final int slopY = 5;

        return !(absX > slopX || absY > slopY);
    }

    /**
     * Set a {@link GalleryItemClickListener} callback object.
     */
    public void setOnItemClickListener(final GalleryItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
