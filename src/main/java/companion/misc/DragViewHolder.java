package companion.misc;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** The holder of a row that ItemDragCallback can drag. */
public class DragViewHolder extends RecyclerView.ViewHolder {
    public DragViewHolder(View itemView) {
        super(itemView);
    }
}
