package companion.misc;

/** An asset reference of a data item: the stored asset's id and its key in the item. */
public interface Asset2 {
    String getId();

    String getDataItemKey();
}
