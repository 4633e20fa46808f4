/*
 * Data items go out through a single HandlerThread named DataSend. sendRecord queues one item as
 * message 2, and a peer's sync start queues the matching items as one list under message 1, which
 * is sorted by seqId before sending. Both paths go through sendDataItemRecord to MultiQueueWriter
 * as type 7 commands. The highest seqId received from the peer is cached and stored in shared
 * preferences under the local node id, and sendSyncStart sends it as a type 6 command so the peer
 * only sends newer items. init must run before getInstance, and release stops the thread.
 */
package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.torsazo.android.transport.MultiQueueWriter;
import com.torsazo.android.wearable.WearableService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import companion.misc.MessageProto.AssetProto;
import companion.misc.MessageProto.Command;
import companion.misc.MessageProto.DataItemProto;
import companion.misc.MessageProto.SyncStartRequest;

/**
 * Sends data items to the connected node, answers its sync start requests
 * with newer data items and stores the remote seqId of received data items.
 */
public class DataTransport implements Handler.Callback, PacketListener {
    /**
     * Cached highest peer seqId; a cached value below 1001 is not reused and is read again from
     * prefs.
     */
    private long remoteSeqId;
    private SharedPreferences prefs;
    private String localNodeId;
    private Handler handler;
    private static DataTransport instance = null;
    private static Context appContext;

    public static void init(WearableService service) {
        instance = new DataTransport(service);

        appContext = service.getApplicationContext();
    }

    public static void release() {
        instance.quit2();
        instance = null;
    }

    public static DataTransport getInstance() {
        return instance;
    }

    /**
     * Starts the send thread at construction; every queued message runs on it in order.
     */
    public DataTransport(WearableService service) {
        prefs = service.getSharedPreferences("torsazo_wearable_data", Context.MODE_PRIVATE);
        HandlerThread thread = new HandlerThread("DataSend");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    public void quit2() {
        handler.getLooper().quit();
    }

    /**
     * Caches the first non-empty id from NodeService; the result can be null or empty until the
     * local node is known.
     */
    @Nullable private String getLocalNodeId() {
        if (TextUtils.isEmpty(localNodeId)) {
            localNodeId = NodeService.getLocalNodeId();
        }
        return localNodeId;
    }

    private long getRemoteSeqId() {
        // A cached 500 is reread from prefs on each call, while a cached 1500 is returned as is; a
        // missing pref gives 0.
        if (remoteSeqId < 1001) {
            String nodeId = getLocalNodeId();
            if (DebugConfig.enabled) {
                Logger.info("DataTransport","remoteSeqId: "+nodeId);
            }

            remoteSeqId = prefs.getLong(nodeId, 0);
        }
        return remoteSeqId;
    }

    /** The watch was reset: its items start again from seqId 0, so the stored one is forgotten. */
    public void clearRemoteSeqId() {
        // Also removed from prefs so that getRemoteSeqId does not read the old value back.
        prefs.edit().remove(getLocalNodeId()).apply();
        remoteSeqId = 0;
    }

    /**
     * Locking on this keeps the read and the send ordered with the other blocks locked on this
     * instance.
     */
    public void sendSyncStart() {
        synchronized (this) {
            long seqId = getRemoteSeqId();
            if (DebugConfig.enabled) {
  		        Logger.info("SyncDataTransport","send the sync start request " + seqId +" from "+NodeService.getLocalNodeId());
            }
            SyncStartRequest request = new SyncStartRequest();
            request.setSeqId(seqId);
            Command command = new Command();
            command.syncStart = request;
            // Type 6 marks a sync start; the peer answers with items whose seqId is above this
            // value.
            command.setType(6);

            MultiQueueWriter mwriter = MultiQueueWriter.getInstance(appContext);
            mwriter.sendMessage(command);
        }
    }

    @Override
    public void onPacket(Command command) {
        if (command.syncStart != null) {
            long seqId = command.syncStart.getSeqId();
            if (DebugConfig.enabled) {
		        Logger2.info("SyncDataTransport", "receive the sync start request " + seqId);
            }
            List<DataItem2> list = new ArrayList<>();
            synchronized (this) {
                DataItemService service = DataItemService.getInstance();

                List<DataItem2> records = service.listDataItems();
                if (DebugConfig.enabled) {
                    Logger.info("SyncDataTransport","found " + records.size() + " total dataItems");
                }
                List<Node> nodes = NodeService.getInstance().getNodes();
                // Only the first connected node counts; with no nodes, the empty string matches no
                // item's source.
                String connectedNodeId = nodes.isEmpty() ? "" : nodes.get(0).getId();
                String localNodeId = getLocalNodeId();
                if (DebugConfig.enabled) {
                    Logger.info("SyncDataTransport","connectedNodeId: " + connectedNodeId + ", localNodeId: " + localNodeId);
                }
                for (DataItem2 rec : records) {
                    // Items the peer has already seen are skipped; a request of 1200 skips seqId
                    // 1200 and below.
                    if (rec.seqId <= seqId) {
                        continue;
                    }
                    // A peer starting from 0 has no items, so tombstones would have nothing to
                    // delete there.
                    if (seqId == 0 && rec.deleted) {
                        if (DebugConfig.enabled) {
                            Logger.info("SyncDataTransport","remote no data, ignore deleted date item " + rec.content.getUri());
                        }
                        continue;
                    }
                    // Items whose source is some third node are not relayed.
                    if (!rec.nodeId.equals(localNodeId) && !rec.nodeId.equals(connectedNodeId)) {
                        if (DebugConfig.enabled) {
                            Logger.info("SyncDataTransport", "ignore the data item " + rec.content.getUri() + " with source id " + rec.nodeId);
                        }
                        continue;
                    }

                    list.add(rec);
                }
                // Queued under the lock that sendRecord takes: a record changed after this list
                // was read (a delete's tombstone) goes out after the list, not before it.
                if (list.size() > 0) {
                    handler.obtainMessage(1, list).sendToTarget();
                }
            }
            if (DebugConfig.enabled) {
                Logger.info("SyncDataTransport","found " + list.size()
                        + " dataItems greater than receivedSeqId of " + seqId);
            }
        }

        if (command.dataItem != null) {
            DataItemProto proto = command.dataItem;
            long remoteSeqId = getRemoteSeqId();
            long seqId = proto.getSeqId();

            if (DebugConfig.enabled) {
                String s = String.format(Locale.US,
                        "Receive the set data item request, remoteSeqId=%d, seqId=%d, uri=%s",
                        remoteSeqId, seqId, proto.getPath());

                Logger.info("RecvDataTransport", s);
            }

            // The stored value never moves back: with 1200 stored and 1100 received, it stays at
            // 1200.
            long newseq = Math.max(remoteSeqId, seqId);

            String nodeId = getLocalNodeId();

            if (DebugConfig.enabled) {
                Logger.info("RecvDataTransport","update remoteSeqId="+newseq+", localNodeId="+nodeId);
            }

            // apply writes asynchronously; the field is updated right after, so later reads see
            // the new value at once.
            prefs.edit()
                    .putLong(nodeId, newseq)
                    .apply();
            this.remoteSeqId = newseq;

            DataItemService service = DataItemService.getInstance();
            // The allocator is raised before the item is handled, ahead of any local puts that
            // follow.
            service.updateSeqId(newseq);
            service.onRecordCreated(DataItemCodec.fromProto(proto));
        }
    }

    /**
     * Shares the lock with the sync start block, so its message lands in the same queue order.
     */
    public final synchronized void sendRecord(DataItem2 rec) {
        handler.obtainMessage(2, rec).sendToTarget();
    }
    private final void sendDataItemRecord(DataItem2 rec) {
        if (DebugConfig.enabled) {
            Logger.info("SendDataTransport","sendDataItemRecord, seqId=" +rec.seqId +", uri=" + rec.content.getUri());
        }
        DataItemProto record = new DataItemProto();
        // The array is sized to the asset map and filled in the map's iteration order.
        record.assets = new AssetProto[rec.content.getAssets().size()];
        int i = 0;
        for (Asset2 asset : rec.content.getAssets().values()) {
            AssetProto ass = new AssetProto();
            ass.setId(asset.getId());
            ass.setDataItemKey(asset.getDataItemKey());
            record.assets[i] = ass;
            i++;
        }

        record.setDeleted(rec.deleted)
                .setPackageName(rec.appKey.packageName)
                .setSignature(rec.appKey.signature)
                .setPath(rec.content.getUri())
                .setSeqId(rec.seqId)
                .setNodeId(rec.nodeId)
                .setVersion(rec.content.getExpiry());

        // Data is left unset for tombstones and for items without data.
        if (rec.content.getData() != null) {
            record.setData(rec.content.getData());
        }

        Command command = new Command();
        command.dataItem = record;
        command.setType(7);

        MultiQueueWriter mwriter = MultiQueueWriter.getInstance(appContext);
        mwriter.sendMessage(command);

    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            List<DataItem2> dataItems = (ArrayList<DataItem2>) msg.obj;
            if (DebugConfig.enabled) {
                Logger.info("SyncDataTransport", "sync start: " + dataItems.size());
            }
            // Sorted in place so the peer receives items in seqId order.
            Collections.sort(dataItems, new DataItem2.SeqIdComparator());
            for (DataItem2 item : dataItems) {
                sendDataItemRecord(item);
            }

            if (DebugConfig.enabled) {
                Logger.info("SyncDataTransport","sync done");
            }
            return true;
        } else if (msg.what == 2) {
            DataItem2 rec = (DataItem2) msg.obj;
            sendDataItemRecord(rec);
            return true;
        } else {
            return false;
        }
    }
}
