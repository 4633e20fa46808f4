package companion.misc;

import android.support.v7.widget.RecyclerView;

/**
 * ItemDragCallback over an ItemTouchAdapter, whose drag range starts at a row that stays where it
 * is (the section header, or the last card pinned above the range): no row is dragged from or
 * dropped onto getStart() itself.
 */
public class ItemTouchHelperCallback extends ItemDragCallback {
    private final ItemTouchAdapter adapter;

    public ItemTouchHelperCallback(ItemTouchAdapter adapter) {
        super(adapter);
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return viewHolder.getAdapterPosition() > adapter.getStart()
                ? super.getMovementFlags(recyclerView, viewHolder) : makeMovementFlags(0, 0);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current,
            RecyclerView.ViewHolder target) {
        return target.getAdapterPosition() > adapter.getStart()
                && super.canDropOver(recyclerView, current, target);
    }
}
