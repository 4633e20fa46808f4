/*
 * Converts data items between the in-memory DataItem2, the protobuf bytes kept in the database,
 * and the parcelable handed to clients. toBytes and fromBytes are the storage pair and write and
 * read the same fields: app key, path, version, sequence id, node id, deleted flag, data and asset
 * references. toParcelable builds the client view, which keeps only path, node id, assets and
 * data.
 */
package companion.misc;

import android.net.Uri;
import android.os.Bundle;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.torsazo.android.wearable.internal.DataItemAssetParcelable;
import com.torsazo.android.wearable.internal.DataItemParcelable;

/**
 * The codec from dataItemRecord with proto bytes to dataItem.
 */
public class DataItemCodec {

    /**
     * deserialize from ProtoBufs
     */
    public static DataItem2 fromBytes(byte[] bytes) {
        DataItem2 dataItem = null;
        try {
            dataItem = DataItemCodec.fromProto(MessageProto.DataItemProto.parseFrom(bytes));
        } catch (InvalidProtocolBufferNanoException e) {
            // Invalid bytes yield null.
        }
        return dataItem;
    }

    /**
     * deserialize from ProtoBuf
     */
    public static DataItem2 fromProto(MessageProto.DataItemProto proto) {
        final AppKey nodeInfo = AppKey.of(
                proto.getPackageName(),
                proto.getSignature()
        );
        DataItem2 dataItem = new DataItem2(nodeInfo);
        dataItem.seqId = proto.getSeqId();
        dataItem.deleted = proto.getDeleted();
        dataItem.nodeId = proto.getNodeId();

        DataItemContent content = new DataItemContent(proto.getPath(), proto.getVersion());
        if (proto.getData() != null) {
            content.setData(proto.getData());
        }

        // Assets are rebuilt as DataItemAssetParcelable objects, which toParcelable later depends
        // on when it casts them.
        for (MessageProto.AssetProto assetProto : proto.assets) {
            DataItemAssetParcelable asset = new DataItemAssetParcelable(
                    1,
                    assetProto.getId(),
                    assetProto.getDataItemKey());
            content.putAsset(assetProto.getDataItemKey(), asset);
        }
        dataItem.content = content;
        return dataItem;
    }

    /**
     * serialize to ProtoBufs
     */
    public static byte[] toBytes(DataItem2 dataItem){
        final MessageProto.DataItemProto proto = new MessageProto.DataItemProto();
        // The array is sized to the asset map and filled in the map's iteration order, so the
        // stored order carries no meaning.
        proto.assets = new MessageProto.AssetProto[dataItem.content.getAssets().size()];
        int i = 0;
        for (Asset2 asset2 : dataItem.content.getAssets().values()) {
            MessageProto.AssetProto assetProto = new MessageProto.AssetProto();
            assetProto.setId(asset2.getId());
            assetProto.setDataItemKey(asset2.getDataItemKey());
            proto.assets[i++] = assetProto;
        }
        proto.setDeleted(dataItem.deleted)
                .setPackageName(dataItem.appKey.packageName)
                .setSignature(dataItem.appKey.signature)
                .setPath(dataItem.content.getPath())
                .setSeqId(dataItem.seqId)
                .setNodeId(dataItem.nodeId)
                .setVersion(dataItem.content.getVersion());

        // Null data is not written; fromProto copies data back only when the stored field reads as
        // non-null.
        if (dataItem.content.getData() != null) {
            proto.setData(dataItem.content.getData());
        }

        return ProtoBytes.toByteArray(proto);
    }

    /**
     * Returns null when either the item or its content is null. Every asset must be a
     * DataItemAssetParcelable, since each is cast when put in the bundle; items decoded by
     * fromProto meet this.
     */
    public static DataItemParcelable toParcelable(DataItem2 dataItem) {
        if (dataItem != null && dataItem.content != null) {
            Bundle assetBundle = new Bundle();
            for (String assetKey : dataItem.content.getAssets().keySet()) {
                assetBundle.putParcelable(assetKey,
                        (DataItemAssetParcelable) dataItem.content.getAsset(assetKey));
            }
            // The stored path is reused as is, and when the item has a node id, that id becomes
            // the URI's authority, so the client sees which node owns the item.
            Uri.Builder uriBuilder = Uri.parse(dataItem.content.getPath()).buildUpon();
            if (dataItem.nodeId != null) {
                uriBuilder.authority(dataItem.nodeId);
            }
            return new DataItemParcelable(1,
                    uriBuilder.build(), assetBundle, dataItem.content.getData());
        }
        return null;
    }
}
