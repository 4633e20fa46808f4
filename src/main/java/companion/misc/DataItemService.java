/*
 * Keeps the local store of data items. It creates items from local put requests, numbers them with
 * a sequence id, saves them, notifies listening apps and hands them to DataTransport for the peer.
 * Items received from the peer are held in dataItemsByPath while any of their assets is missing,
 * with pendingAssets tracking the missing asset ids per item key. onAssetReceived, called by
 * AssetTransport, commits an item once its last asset arrives. Deletes rewrite matching items as
 * tombstones that go through the same commit-and-send path. init must run after AssetStorage is
 * ready, because it reuses that helper's database.
 */
package companion.misc;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.DataItemAssetParcelable;
import com.torsazo.wear.util.WearPathUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataItemService {

    private static DataItemService instance;
    private static DataItemStorage storage;
    private static WearableService service;
    /**
     * Hands out sequence ids for local puts and deletes; its range is raised through updateSeqId
     * when items arrive from the peer.
     */
    private BlockIdAllocator seqIdGenerator;
    /**
     * Maps a data item key to its missing asset ids, each with the time its fetch was requested;
     * the item is committed once its inner map is empty.
     */
    private Map<String, Map<String, Long>>  pendingAssets = new ConcurrentHashMap<>();
    /**
     * Received items waiting for assets, keyed like pendingAssets; a newer item with the same key
     * replaces the one that is waiting.
     */
    private Map<String, DataItem2> dataItemsByPath = new ConcurrentHashMap<>();
    /**
     * Puts made before the local node is known; the next putDataItem call that finds the node
     * replays them in order.
     */
    private List<Pair<AppKey,PutDataRequest>> bufferedRecords = new LinkedList<>();

    public static void init(WearableService service) {
        // The helper AssetStorage holds: a second one on node_v1.db would create its tables again.
        storage = new DataItemStorage(AssetStorage.getInstance().mNodeDatabase);
        instance = new DataItemService();
        DataItemService.service = service;
        instance.seqIdGenerator = new BlockIdAllocator(service);
    }

    public static void release() {
        storage = null;
        instance = null;
        service = null;
    }

    public static DataItemService getInstance() {
        return instance;
    }

    // called by DataTransport
    public void onRecordCreated(DataItem2 dataItem) {
        // Only assets for which AssetService has no file are fetched; an item with assets a and b,
        // where a is already present, waits on b alone.
        for (Asset2 asset : dataItem.content.getAssets().values()) {
            AssetKey key = new AssetKey(dataItem.appKey, asset);
            if (AssetService.getInstance().getFile(key) == null) {
                if (!pendingAssets.containsKey(dataItem.getKey())) {
                    pendingAssets.put(dataItem.getKey(), new ConcurrentHashMap<String, Long>());
                }
                pendingAssets.get(dataItem.getKey()).put(asset.getId(), System.currentTimeMillis());
                AssetTransport.getInstance().fetchAsset(key);
            }
        }

        // Items with nothing missing are committed at once; the rest wait for onAssetReceived.
        if (pendingAssets.containsKey(dataItem.getKey())) {
            dataItemsByPath.put(dataItem.getKey(), dataItem);
        } else {
            commitRecord(dataItem);
        }

        // Also retries any earlier fetches and sets that are due.
        AssetTransport.getInstance().resendPending();
    }

    // called by AssetTransport when an asset is received
    protected void onAssetReceived(AssetKey key) {
        Set<String> finishedItems = new HashSet<>();
        for (String itemKey : pendingAssets.keySet()) {
            if (pendingAssets.get(itemKey).containsKey(key.asset.getId())) {
                Logger2.info("DataItemService","Receive the asset in " + pendingAssets.get(itemKey) + " of the dataItem " + dataItemsByPath.get(itemKey));
                pendingAssets.get(itemKey).remove(key.asset.getId());
            }

            // This check sits outside the contains test, so an entry that was already empty is
            // also committed and cleared here. For an item waiting on {a, b}, receiving a leaves
            // {b}; receiving b empties the map, and the item is saved and its listeners notified.
            if (pendingAssets.get(itemKey).isEmpty()) {
                if (dataItemsByPath.containsKey(itemKey)) {
                    commitRecord(dataItemsByPath.get(itemKey));
                    dataItemsByPath.remove(itemKey);
                }
                finishedItems.add(itemKey);
            }
        }

        // Removal is done after the scan has finished walking the key set.
        for (String finishedItem : finishedItems) {
            pendingAssets.remove(finishedItem);
        }
    }

    private void commitRecord(DataItem2 dataItem) {
        // An expiry of zero is kept; any other value is replaced by the current elapsed-realtime
        // clock plus DEFAULT_SYNC_DEADLINE.
        if (dataItem.content.getExpiry() != 0) {
            dataItem.content.setExpiry(SystemClock.elapsedRealtime() + PutDataRequest.DEFAULT_SYNC_DEADLINE);
        }
        storage.save(dataItem);
        notifyListeners(dataItem);
    }

    public List<DataItem2> listDataItems() {
        return storage.getAll();
    }

    public List<AssetKey> getPendingAssets() {
        return AssetStorage.getInstance().getAssetRecords();
    }

    /**
     * Builds, saves and sends one local item. Each call takes a fresh seqId, so replayed buffered
     * puts get ids in replay order.
     */
    private DataItem2 storeDataItem(AppKey packageKey, PutDataRequest request) {
        DataItem2 dataItem = new DataItem2(packageKey);
        dataItem.seqId = seqIdGenerator.nextId();
        if (DebugConfig.enabled) {
            Logger.info("DataItemService","DataItemService.setDataItem: " + request + ", seqId:" + dataItem.seqId);
        }
        dataItem.deleted = false;

        Uri uri = request.getUri();
        String sourceId = NodeService.getLocalNodeId();
        // An authority on the uri names the source node: it becomes nodeId and is stripped from
        // the stored uri. A uri without an authority is stored under the local node id.
        if (!TextUtils.isEmpty(uri.getAuthority())) {
            sourceId = uri.getAuthority();
            Uri.Builder b = uri.buildUpon();
            b.authority(null);
            uri = b.build();
            if (DebugConfig.enabled) {
                Logger.info("DataItemService","nodeId: " + sourceId + ", newUri: " + uri);
            }
        }
        dataItem.nodeId = sourceId;

        DataItemContent content = new DataItemContent(uri.toString(), request.getDeadline());
        content.setData(request.getData());

        for (String assetKey : request.getAssets().keySet()) {
            Asset asset = request.getAsset(assetKey);
            String assetId = AssetService.getInstance().importAsset(packageKey, asset);
            // Assets whose import returns no id are left out of the stored item.
            if (assetId != null) {
                content.putAsset(assetKey, new DataItemAssetParcelable(1, assetId, assetKey));
            }
        }
        dataItem.content = content;
        // The item is saved and announced locally before it is queued for the peer, and due asset
        // transfers are retried in between.
        commitRecord(dataItem);

        AssetTransport.getInstance().resendPending();
        DataTransport.getInstance().sendRecord(dataItem);
        return dataItem;
    }

    /**
     * If NodeService has not started, the request is dropped and an unsaved empty item is
     * returned. While the local node is unknown, the request is buffered and the same kind of
     * placeholder is returned.
     */
    public final DataItem2 putDataItem(AppKey packageKey, PutDataRequest request) {
        if (NodeService.getInstance() == null) {
            return new DataItem2(packageKey);
        }

        if (NodeService.getLocalNode() == null) {
            bufferedRecords.add(new Pair<>(packageKey,request));
            return new DataItem2(packageKey);
        } else {
            if (!bufferedRecords.isEmpty()) {
                Logger2.info("DataItemService","Save buffered dataItem " + bufferedRecords.size());
                for (Pair<AppKey, PutDataRequest> pair : bufferedRecords) {
                    storeDataItem(pair.first,pair.second);
                }
                bufferedRecords.clear();
            }
        }

        return storeDataItem(packageKey, request);
    }

    /**
     * Only a uri with an authority can name a single item; the authority is the source node id,
     * and the rest is the stored uri.
     */
    public final DataItem2 getDataItem(AppKey packageKey, Uri uri) {
        if (uri == null) {
            return null;
        }
        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return null;
        }
        Uri.Builder b = uri.buildUpon();
        b.authority(null);
        Uri localUri = b.build();
        return storage.get(packageKey, localUri.toString(), authority);
    }

    /**
     * A null uri lists all of the package's items. A uri without an authority is matched by its
     * full string, and one with an authority gives a list of zero or one item.
     */
    public final List<DataItem2> getDataItems(AppKey packageKey, Uri uri) {
        if (uri == null) {
            return storage.getForPackage(packageKey);
        }
        String authority = uri.getAuthority();
        if (TextUtils.isEmpty(authority)) {
            return storage.getByName(packageKey, uri.toString());
        } else {
            Uri.Builder b = uri.buildUpon();
            b.authority(null);
            Uri localUri = b.build();
            List<DataItem2> list = new ArrayList<>();
            DataItem2 item = storage.get(packageKey, localUri.toString(), authority);
            if (item != null) {
                list.add(item);
            }
            return list;
        }
    }

    /**
     * All matched items share one new seqId and become tombstones: data and assets are cleared and
     * deleted is set, then each is saved, announced and sent. Calls on this instance run one at a
     * time. Returns the count, which is 0 with no seqId used when nothing matches.
     */
    public final int deleteDataItem(AppKey packageKey, Uri uri) {
        synchronized (this) {
            List<DataItem2> records = getDataItems(packageKey, uri);
            if (records == null || records.size() == 0) {
                return 0;
            }
            long seqId = seqIdGenerator.nextId();
            Logger2.info("DataItemService","DataItemService.deleteDataItem: " + String.valueOf(uri) + ", seqId:" + seqId);
            for (DataItem2 dataItem : records) {
                dataItem.deleted = true;
                dataItem.seqId = seqId;
                dataItem.content.setData((byte[]) null);
                dataItem.content.clearAssets();
                commitRecord(dataItem);
                DataTransport.getInstance().sendRecord(dataItem);
            }
            return records.size();
        }
    }

    private void notifyListeners(DataItem2 record) {
        Uri u = Uri.parse(record.content.getUri());
        String path = u.getPath();
        final DataEvent2 event = new DataEvent2(record, null);

        // System packages with an in-process listener on this exact path are called directly.
        // Every other case, including system packages without such a listener, goes out as a
        // DATA_CHANGED intent to each receiver that WearableService finds for the path.
        if (AppWhitelist.isSystemPackage(record.appKey.packageName) && MmsHost.dataListeners.containsKey(path)) {
            MmsHost.dataListeners.get(path).onDataChanged(new DataChangedEvent(event.toDataEvent()));
        } else {
            AppKey packageKey = record.appKey;
            for (final AppKey key: WearableService.findReceivers(service, path, packageKey, "com.torsazo.android.wearable.DATA_CHANGED")) {
                Intent intent = new Intent("com.torsazo.android.wearable.DATA_CHANGED", WearPathUtils.wearUri("", path));
                intent.setPackage(key.packageName);
                DataEvent2 appEvent = new DataEvent2(record, intent);
                service.deliverDataEvent(service, key, appEvent);
            }
        }
    }

    /**
     * DataTransport calls this with the highest seqId seen from the peer, before the received item
     * is processed.
     */
    public void updateSeqId(long seqId){
        seqIdGenerator.reserveUpTo(seqId);
    }
}
