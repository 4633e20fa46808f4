package companion.misc;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

/**
 * Wire messages of the phone-watch protocol and of the MQTT hub. A Command carries one request kind
 * (type 0 message, 1 node info, 6 sync start, 7 data item; asset requests by their field); its
 * bytes travel in Envelopes (read back as MessagePieces) of at most 16 KiB each.
 * A string or bytes field is written only when it is not empty, a number or flag only when it is
 * not zero or false.
 */
public final class MessageProto {

    private MessageProto() {
    }

    static boolean present(String s) {
        return s != null && !s.isEmpty();
    }

    static boolean present(byte[] b) {
        return b != null && b.length > 0;
    }

    public static final class Command extends MessageNano {
        private int type;
        public MessageData messageData;
        public NodeInfo nodeInfo;
        public SyncStartRequest syncStart;
        public DataItemProto dataItem;
        public SetAssetRequest setAsset;
        public FetchAssetRequest fetchAsset;
        public AckAssetRequest ackAsset;
        /** The answer to a message: the request's id and path with the reply payload. */
        public MessageData response;
        public Ping ping;

        public int getType() {
            return type;
        }

        public Command setType(int type) {
            this.type = type;
            return this;
        }

        public static Command parse(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Command(), data);
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, type);
            if (messageData != null) size += CodedOutputByteBufferNano.computeMessageSize(2, messageData);
            if (nodeInfo != null) size += CodedOutputByteBufferNano.computeMessageSize(3, nodeInfo);
            if (syncStart != null) size += CodedOutputByteBufferNano.computeMessageSize(4, syncStart);
            if (dataItem != null) size += CodedOutputByteBufferNano.computeMessageSize(5, dataItem);
            if (setAsset != null) size += CodedOutputByteBufferNano.computeMessageSize(6, setAsset);
            if (fetchAsset != null) size += CodedOutputByteBufferNano.computeMessageSize(7, fetchAsset);
            if (ackAsset != null) size += CodedOutputByteBufferNano.computeMessageSize(8, ackAsset);
            if (response != null) size += CodedOutputByteBufferNano.computeMessageSize(9, response);
            if (ping != null) size += CodedOutputByteBufferNano.computeMessageSize(10, ping);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (type != 0) output.writeInt32(1, type);
            if (messageData != null) output.writeMessage(2, messageData);
            if (nodeInfo != null) output.writeMessage(3, nodeInfo);
            if (syncStart != null) output.writeMessage(4, syncStart);
            if (dataItem != null) output.writeMessage(5, dataItem);
            if (setAsset != null) output.writeMessage(6, setAsset);
            if (fetchAsset != null) output.writeMessage(7, fetchAsset);
            if (ackAsset != null) output.writeMessage(8, ackAsset);
            if (response != null) output.writeMessage(9, response);
            if (ping != null) output.writeMessage(10, ping);
        }

        @Override
        public Command mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        type = input.readInt32();
                        break;
                    case 18:
                        if (messageData == null) messageData = new MessageData();
                        input.readMessage(messageData);
                        break;
                    case 26:
                        if (nodeInfo == null) nodeInfo = new NodeInfo();
                        input.readMessage(nodeInfo);
                        break;
                    case 34:
                        if (syncStart == null) syncStart = new SyncStartRequest();
                        input.readMessage(syncStart);
                        break;
                    case 42:
                        if (dataItem == null) dataItem = new DataItemProto();
                        input.readMessage(dataItem);
                        break;
                    case 50:
                        if (setAsset == null) setAsset = new SetAssetRequest();
                        input.readMessage(setAsset);
                        break;
                    case 58:
                        if (fetchAsset == null) fetchAsset = new FetchAssetRequest();
                        input.readMessage(fetchAsset);
                        break;
                    case 66:
                        if (ackAsset == null) ackAsset = new AckAssetRequest();
                        input.readMessage(ackAsset);
                        break;
                    case 74:
                        if (response == null) response = new MessageData();
                        input.readMessage(response);
                        break;
                    case 82:
                        if (ping == null) ping = new Ping();
                        input.readMessage(ping);
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    public static final class MessageData extends MessageNano {
        private int requestId;
        private String sourceNodeId = "";
        private String path = "";
        private byte[] payload = WireFormatNano.EMPTY_BYTES;
        private String packageName = "";
        private String signature = "";

        public int getRequestId() {
            return requestId;
        }

        public MessageData setRequestId(int requestId) {
            this.requestId = requestId;
            return this;
        }

        public String getSourceNodeId() {
            return sourceNodeId;
        }

        public MessageData setSourceNodeId(String sourceNodeId) {
            this.sourceNodeId = sourceNodeId;
            return this;
        }

        public String getPath() {
            return path;
        }

        public MessageData setPath(String path) {
            this.path = path;
            return this;
        }

        public byte[] getPayload() {
            return payload;
        }

        public MessageData setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        public String getPackageName() {
            return packageName;
        }

        public MessageData setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public String getSignature() {
            return signature;
        }

        public MessageData setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (requestId != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, requestId);
            if (present(sourceNodeId)) size += CodedOutputByteBufferNano.computeStringSize(2, sourceNodeId);
            if (present(path)) size += CodedOutputByteBufferNano.computeStringSize(3, path);
            if (present(payload)) size += CodedOutputByteBufferNano.computeBytesSize(4, payload);
            if (present(packageName)) size += CodedOutputByteBufferNano.computeStringSize(5, packageName);
            if (present(signature)) size += CodedOutputByteBufferNano.computeStringSize(6, signature);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (requestId != 0) output.writeInt32(1, requestId);
            if (present(sourceNodeId)) output.writeString(2, sourceNodeId);
            if (present(path)) output.writeString(3, path);
            if (present(payload)) output.writeBytes(4, payload);
            if (present(packageName)) output.writeString(5, packageName);
            if (present(signature)) output.writeString(6, signature);
        }

        @Override
        public MessageData mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        requestId = input.readInt32();
                        break;
                    case 18:
                        sourceNodeId = input.readString();
                        break;
                    case 26:
                        path = input.readString();
                        break;
                    case 34:
                        payload = input.readBytes();
                        break;
                    case 42:
                        packageName = input.readString();
                        break;
                    case 50:
                        signature = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    public static final class NodeInfo extends MessageNano {
        private String nodeId = "";
        private String nodeName = "";
        private String address = "";

        public String getNodeId() {
            return nodeId;
        }

        public NodeInfo setNodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public String getNodeName() {
            return nodeName;
        }

        public NodeInfo setNodeName(String nodeName) {
            this.nodeName = nodeName;
            return this;
        }

        public String getAddress() {
            return address;
        }

        public NodeInfo setAddress(String address) {
            this.address = address;
            return this;
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (present(nodeId)) size += CodedOutputByteBufferNano.computeStringSize(1, nodeId);
            if (present(nodeName)) size += CodedOutputByteBufferNano.computeStringSize(2, nodeName);
            if (present(address)) size += CodedOutputByteBufferNano.computeStringSize(3, address);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (present(nodeId)) output.writeString(1, nodeId);
            if (present(nodeName)) output.writeString(2, nodeName);
            if (present(address)) output.writeString(3, address);
        }

        @Override
        public NodeInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        nodeId = input.readString();
                        break;
                    case 18:
                        nodeName = input.readString();
                        break;
                    case 26:
                        address = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    public static final class DataItemProto extends MessageNano {
        private String packageName = "";
        private String signature = "";
        private String path = "";
        private long seqId;
        private boolean deleted;
        private String nodeId = "";
        /** The item's version, which the writer also reads as its send deadline (elapsed ms). */
        private long version;
        private byte[] data = WireFormatNano.EMPTY_BYTES;
        public AssetProto[] assets = new AssetProto[0];

        public static DataItemProto parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new DataItemProto(), data);
        }

        /** The name and the description of a data item are its path. */
        public String getName() {
            return path;
        }

        public String getDescription() {
            return path;
        }

        public String getPackageName() {
            return packageName;
        }

        public DataItemProto setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public String getSignature() {
            return signature;
        }

        public DataItemProto setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public String getPath() {
            return path;
        }

        public DataItemProto setPath(String path) {
            this.path = path;
            return this;
        }

        public long getSeqId() {
            return seqId;
        }

        public DataItemProto setSeqId(long seqId) {
            this.seqId = seqId;
            return this;
        }

        public boolean getDeleted() {
            return deleted;
        }

        public DataItemProto setDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public String getNodeId() {
            return nodeId;
        }

        public DataItemProto setNodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public long getVersion() {
            return version;
        }

        public DataItemProto setVersion(long version) {
            this.version = version;
            return this;
        }

        public byte[] getData() {
            return data;
        }

        public DataItemProto setData(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (present(packageName)) size += CodedOutputByteBufferNano.computeStringSize(1, packageName);
            if (present(signature)) size += CodedOutputByteBufferNano.computeStringSize(2, signature);
            if (present(path)) size += CodedOutputByteBufferNano.computeStringSize(3, path);
            if (seqId != 0) size += CodedOutputByteBufferNano.computeInt64Size(4, seqId);
            if (deleted) size += CodedOutputByteBufferNano.computeBoolSize(5, deleted);
            if (present(nodeId)) size += CodedOutputByteBufferNano.computeStringSize(6, nodeId);
            if (version != 0) size += CodedOutputByteBufferNano.computeInt64Size(7, version);
            if (present(data)) size += CodedOutputByteBufferNano.computeBytesSize(8, data);
            if (assets != null) {
                for (AssetProto asset : assets) {
                    if (asset != null) size += CodedOutputByteBufferNano.computeMessageSize(9, asset);
                }
            }
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (present(packageName)) output.writeString(1, packageName);
            if (present(signature)) output.writeString(2, signature);
            if (present(path)) output.writeString(3, path);
            if (seqId != 0) output.writeInt64(4, seqId);
            if (deleted) output.writeBool(5, deleted);
            if (present(nodeId)) output.writeString(6, nodeId);
            if (version != 0) output.writeInt64(7, version);
            if (present(data)) output.writeBytes(8, data);
            if (assets != null) {
                for (AssetProto asset : assets) {
                    if (asset != null) output.writeMessage(9, asset);
                }
            }
        }

        @Override
        public DataItemProto mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        packageName = input.readString();
                        break;
                    case 18:
                        signature = input.readString();
                        break;
                    case 26:
                        path = input.readString();
                        break;
                    case 32:
                        seqId = input.readInt64();
                        break;
                    case 40:
                        deleted = input.readBool();
                        break;
                    case 50:
                        nodeId = input.readString();
                        break;
                    case 56:
                        version = input.readInt64();
                        break;
                    case 66:
                        data = input.readBytes();
                        break;
                    case 74: {
                        AssetProto asset = new AssetProto();
                        input.readMessage(asset);
                        int n = assets == null ? 0 : assets.length;
                        assets = n == 0 ? new AssetProto[1] : Arrays.copyOf(assets, n + 1);
                        assets[n] = asset;
                        break;
                    }
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    public static final class AssetProto extends MessageNano {
        private String id = "";
        private String dataItemKey = "";

        public String getId() {
            return id;
        }

        public AssetProto setId(String id) {
            this.id = id;
            return this;
        }

        /** Assets are addressed by content, so an asset's id is its digest. */
        public String getDigest() {
            return id;
        }

        public String getDataItemKey() {
            return dataItemKey;
        }

        public AssetProto setDataItemKey(String dataItemKey) {
            this.dataItemKey = dataItemKey;
            return this;
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (present(id)) size += CodedOutputByteBufferNano.computeStringSize(1, id);
            if (present(dataItemKey)) size += CodedOutputByteBufferNano.computeStringSize(2, dataItemKey);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (present(id)) output.writeString(1, id);
            if (present(dataItemKey)) output.writeString(2, dataItemKey);
        }

        @Override
        public AssetProto mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        id = input.readString();
                        break;
                    case 18:
                        dataItemKey = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    /**
     * Announces an asset; its file follows as type-1 pieces. filePath is where the file lies on the
     * side that holds it (the reader replaces it with the file it writes).
     */
    public static final class SetAssetRequest extends MessageNano {
        private String id = "";
        private String packageName = "";
        private String signature = "";
        private String filePath = "";

        public String getId() {
            return id;
        }

        public SetAssetRequest setId(String id) {
            this.id = id;
            return this;
        }

        /** The asset is named by its id. */
        public String getName() {
            return id;
        }

        public String getPackageName() {
            return packageName;
        }

        public SetAssetRequest setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public String getSignature() {
            return signature;
        }

        public SetAssetRequest setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public String getFilePath() {
            return filePath;
        }

        public SetAssetRequest setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public boolean hasFile() {
            return present(filePath);
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (present(id)) size += CodedOutputByteBufferNano.computeStringSize(1, id);
            if (present(packageName)) size += CodedOutputByteBufferNano.computeStringSize(2, packageName);
            if (present(signature)) size += CodedOutputByteBufferNano.computeStringSize(3, signature);
            if (present(filePath)) size += CodedOutputByteBufferNano.computeStringSize(4, filePath);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (present(id)) output.writeString(1, id);
            if (present(packageName)) output.writeString(2, packageName);
            if (present(signature)) output.writeString(3, signature);
            if (present(filePath)) output.writeString(4, filePath);
        }

        @Override
        public SetAssetRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        id = input.readString();
                        break;
                    case 18:
                        packageName = input.readString();
                        break;
                    case 26:
                        signature = input.readString();
                        break;
                    case 34:
                        filePath = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    public static final class FetchAssetRequest extends MessageNano {
        private String id = "";
        private String packageName = "";
        private String signature = "";

        public String getId() {
            return id;
        }

        public FetchAssetRequest setId(String id) {
            this.id = id;
            return this;
        }

        public String getPackageName() {
            return packageName;
        }

        public FetchAssetRequest setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public String getSignature() {
            return signature;
        }

        public FetchAssetRequest setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (present(id)) size += CodedOutputByteBufferNano.computeStringSize(1, id);
            if (present(packageName)) size += CodedOutputByteBufferNano.computeStringSize(2, packageName);
            if (present(signature)) size += CodedOutputByteBufferNano.computeStringSize(3, signature);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (present(id)) output.writeString(1, id);
            if (present(packageName)) output.writeString(2, packageName);
            if (present(signature)) output.writeString(3, signature);
        }

        @Override
        public FetchAssetRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        id = input.readString();
                        break;
                    case 18:
                        packageName = input.readString();
                        break;
                    case 26:
                        signature = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    public static final class AckAssetRequest extends MessageNano {
        private String id = "";

        public String getId() {
            return id;
        }

        public AckAssetRequest setId(String id) {
            this.id = id;
            return this;
        }

        @Override
        protected int computeSerializedSize() {
            return present(id) ? CodedOutputByteBufferNano.computeStringSize(1, id) : 0;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (present(id)) output.writeString(1, id);
        }

        @Override
        public AckAssetRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) return this;
                if (tag == 10) {
                    id = input.readString();
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }
    }

    /** Asks the peer for its data items newer than seqId. */
    public static final class SyncStartRequest extends MessageNano {
        private long seqId;

        public long getSeqId() {
            return seqId;
        }

        public SyncStartRequest setSeqId(long seqId) {
            this.seqId = seqId;
            return this;
        }

        @Override
        protected int computeSerializedSize() {
            return seqId != 0 ? CodedOutputByteBufferNano.computeInt64Size(1, seqId) : 0;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (seqId != 0) output.writeInt64(1, seqId);
        }

        @Override
        public SyncStartRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) return this;
                if (tag == 8) {
                    seqId = input.readInt64();
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }
    }

    /** A keep-alive with no content. */
    public static final class Ping extends MessageNano {
        @Override
        public Ping mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0 || !WireFormatNano.parseUnknownField(input, tag)) return this;
            }
        }
    }

    /**
     * One piece of a Command (type 0) or of an asset's file (type 1): index counts from 0 to
     * total - 1 within the queue queueId. The writer builds Envelopes, the reader parses the same
     * bytes as MessagePieces.
     */
    public static class Envelope extends MessageNano {
        private byte[] data = WireFormatNano.EMPTY_BYTES;
        private int queueId;
        private int index;
        private int type;
        private int total;

        public static Envelope parse(byte[] bytes) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Envelope(), bytes);
        }

        public byte[] getData() {
            return data;
        }

        public Envelope setData(byte[] data) {
            this.data = data;
            return this;
        }

        public int getQueueId() {
            return queueId;
        }

        public Envelope setQueueId(int queueId) {
            this.queueId = queueId;
            return this;
        }

        public int getIndex() {
            return index;
        }

        public Envelope setIndex(int index) {
            this.index = index;
            return this;
        }

        public int getType() {
            return type;
        }

        public Envelope setType(int type) {
            this.type = type;
            return this;
        }

        public int getTotal() {
            return total;
        }

        public Envelope setTotal(int total) {
            this.total = total;
            return this;
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (present(data)) size += CodedOutputByteBufferNano.computeBytesSize(1, data);
            if (queueId != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, queueId);
            if (index != 0) size += CodedOutputByteBufferNano.computeInt32Size(3, index);
            if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(4, type);
            if (total != 0) size += CodedOutputByteBufferNano.computeInt32Size(5, total);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (present(data)) output.writeBytes(1, data);
            if (queueId != 0) output.writeInt32(2, queueId);
            if (index != 0) output.writeInt32(3, index);
            if (type != 0) output.writeInt32(4, type);
            if (total != 0) output.writeInt32(5, total);
        }

        @Override
        public Envelope mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        data = input.readBytes();
                        break;
                    case 16:
                        queueId = input.readInt32();
                        break;
                    case 24:
                        index = input.readInt32();
                        break;
                    case 32:
                        type = input.readInt32();
                        break;
                    case 40:
                        total = input.readInt32();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    /** The reader's name for an Envelope. */
    public static final class MessagePiece extends Envelope {
        public static MessagePiece parse(byte[] bytes) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new MessagePiece(), bytes);
        }
    }

    /** The MQTT hub's envelope: sender and receiver ids, the listener's path, and its payload. */
    public static final class Message2 extends MessageNano {
        public String from = "";
        public String to = "";
        public String path = "";
        public byte[] data = WireFormatNano.EMPTY_BYTES;

        public static Message2 parseFrom(byte[] bytes) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Message2(), bytes);
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (present(from)) size += CodedOutputByteBufferNano.computeStringSize(1, from);
            if (present(to)) size += CodedOutputByteBufferNano.computeStringSize(2, to);
            if (present(path)) size += CodedOutputByteBufferNano.computeStringSize(3, path);
            if (present(data)) size += CodedOutputByteBufferNano.computeBytesSize(4, data);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (present(from)) output.writeString(1, from);
            if (present(to)) output.writeString(2, to);
            if (present(path)) output.writeString(3, path);
            if (present(data)) output.writeBytes(4, data);
        }

        @Override
        public Message2 mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        from = input.readString();
                        break;
                    case 18:
                        to = input.readString();
                        break;
                    case 26:
                        path = input.readString();
                        break;
                    case 34:
                        data = input.readBytes();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }
}
