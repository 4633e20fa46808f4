/*
 * Adds a view-type count to the RecyclerView adapter contract for subclasses.
 */
package companion.misc;

import android.support.v7.widget.RecyclerView;

public abstract class MusicBaseAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    public abstract int getViewTypeCount();
}
