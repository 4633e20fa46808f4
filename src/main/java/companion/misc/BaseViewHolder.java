package companion.misc;

import android.view.View;

/** The row holder of an ItemTouchAdapter: a DragViewHolder under the name the quick-cards screen uses. */
public class BaseViewHolder extends DragViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
