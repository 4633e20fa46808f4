package companion.misc;

import android.support.v7.widget.RecyclerView;

/**
 * A list adapter whose rows can be dragged (ItemDragCallback): rows move only inside
 * [getStart(), getEnd()], which setDragRange works out from the rows.
 */
public abstract class ItemMoveAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract void setDragRange();

    public abstract int getStart();

    public abstract int getEnd();

    /** Moves the row at from to to; false when the move is refused. */
    public abstract boolean onItemMove(int from, int to);

    public abstract void onItemDismiss(int position);
}
