package companion.misc;

import android.content.Intent;

/** A change of a stored item, with the intent that delivers it to an app (null for in-process listeners). */
public class DataEvent2 {
    public final DataItem2 item;
    public final Intent intent;

    public DataEvent2(DataItem2 item, Intent intent) {
        this.item = item;
        this.intent = intent;
    }

    /** The event as listeners see it: the item as a DataItem and its type, 2 for a tombstone. */
    public DataEvent toDataEvent() {
        final DataItem dataItem = DataItemCodec.toParcelable(item);
        final int type = item.deleted ? DataEvent.TYPE_DELETED : DataEvent.TYPE_CHANGED;
        return new DataEvent() {
            @Override
            public DataItem getDataItem() {
                return dataItem;
            }

            @Override
            public int getType() {
                return type;
            }

            @Override
            public String toString() {
                return "DataEvent[type=" + type + ", item=" + dataItem + "]";
            }
        };
    }
}
