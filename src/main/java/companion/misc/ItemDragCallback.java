package companion.misc;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Vertical drag of an ItemMoveAdapter's rows, inside the adapter's drag range only. A drag starts
 * from a row's handle (ItemTouchHelper.startDrag), so long-press drag is off; rows do not swipe.
 */
public class ItemDragCallback extends ItemTouchHelper.Callback {
    private final ItemMoveAdapter<?> adapter;

    public ItemDragCallback(ItemMoveAdapter<?> adapter) {
        this.adapter = adapter;
    }

    private boolean inRange(int position) {
        return position != RecyclerView.NO_POSITION
                && position >= adapter.getStart() && position <= adapter.getEnd();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = inRange(viewHolder.getAdapterPosition())
                ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current,
            RecyclerView.ViewHolder target) {
        return inRange(target.getAdapterPosition());
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
            RecyclerView.ViewHolder target) {
        if (!inRange(viewHolder.getAdapterPosition()) || !inRange(target.getAdapterPosition())) {
            return false;
        }
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
