package companion.misc;

/** An ItemMoveAdapter whose rows are BaseViewHolders (the quick-cards screen's list). */
public abstract class ItemTouchAdapter extends ItemMoveAdapter<BaseViewHolder> {
}
