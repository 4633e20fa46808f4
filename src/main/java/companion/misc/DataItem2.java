package companion.misc;

import java.util.Comparator;

/** A data item record of the store: its app, source node, sequence id, tombstone flag and content. */
public class DataItem2 {
    public final AppKey appKey;
    /** The node the item comes from; with appKey and the path it names the item. */
    public String nodeId;
    public long seqId;
    public boolean deleted;
    public DataItemContent content;

    public DataItem2(AppKey appKey) {
        this.appKey = appKey;
    }

    /** Names the item: app, signature, node and path, the columns of its row. */
    public String getKey() {
        return appKey.packageName + "|" + appKey.signature + "|" + nodeId + "|"
                + (content == null ? null : content.getPath());
    }

    @Override
    public String toString() {
        return "DataItem2[" + getKey() + ", seqId=" + seqId + ", deleted=" + deleted + "]";
    }

    /** Orders items by ascending sequence id. */
    public static class SeqIdComparator implements Comparator<DataItem2> {
        @Override
        public int compare(DataItem2 a, DataItem2 b) {
            return Long.compare(a.seqId, b.seqId);
        }
    }
}
