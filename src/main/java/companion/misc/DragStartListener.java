package companion.misc;

import android.support.v7.widget.RecyclerView;

/** Told when a row's drag handle is touched, so the host starts dragging that row. */
public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
