package companion.misc;

/** DragStartListener under the name the quick-cards screen implements. */
public interface OnStartDragListener extends DragStartListener {
}
