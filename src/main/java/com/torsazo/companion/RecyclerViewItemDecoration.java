package com.torsazo.companion;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider lines of a grid: a line below each cell and one on the right of each cell but the last
 * of its row, each line kept gap pixels away from the cell's ends. The row length is the grid
 * layout's span count, spanCount for any other layout.
 */
public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int lineWidth;
    private final int gap;
    private final Paint paint = new Paint();

    public RecyclerViewItemDecoration(int spanCount, int color, int lineWidth, int gap) {
        this.spanCount = spanCount;
        this.lineWidth = lineWidth;
        this.gap = gap;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    private int spans(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        return manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        boolean lastInRow = position >= 0 && position % spans(parent) == spans(parent) - 1;
        outRect.set(0, 0, lastInRow ? 0 : lineWidth, lineWidth);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int span = spans(parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position < 0) {
                continue;
            }
            int left = child.getLeft();
            int right = child.getRight();
            int top = child.getTop();
            int bottom = child.getBottom();
            c.drawRect(left + gap, bottom, right - gap, bottom + lineWidth, paint);
            if (position % span != span - 1) {
                c.drawRect(right, top + gap, right + lineWidth, bottom - gap, paint);
            }
        }
    }
}
