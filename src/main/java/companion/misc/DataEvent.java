package companion.misc;

/** A change of one data item. */
public interface DataEvent {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    DataItem getDataItem();

    /** 1 changed, 2 deleted. */
    int getType();
}
