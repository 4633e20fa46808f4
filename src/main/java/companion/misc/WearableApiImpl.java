package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.common.api.PendingResult;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.Asset;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The wearable API on the node service of this process: data items through DataItemService,
 * assets through AssetService, messages through MessageDispatcher2, nodes through NodeService, and
 * the watch configuration through ChannelHandler. Every SettingsStore field is this one object.
 * A call runs through client.setResult, so it answers a failure status while WearableService is
 * not bound; a call that finds the node service not running answers ST_INTERNAL_ERROR.
 */
public class WearableApiImpl implements DataItemApi, MessageApi, ConnectedResult,
        SettingsStore.PairingFlagStore, SettingsStore.ConfigApi, SettingsStore.ConnectionApi,
        SettingsStore.CloudSyncApi, SettingsStore.WearInfoApi {

    /** A message the node service could not queue: no channel to the watch is up. */
    public static final Status ST_NOT_CONNECTED = new Status(4000);

    static final WearableApiImpl INSTANCE = new WearableApiImpl();

    private static final String PAIRING_PREFS = "wearable_pairing";
    private static final String KEY_PAIRING_ENABLED = "pairing_enabled";

    /** Listeners added through the message API, told of every message delivered to this app. */
    private static final Set<ClientMessageListener> messageListeners = new CopyOnWriteArraySet<>();

    private WearableApiImpl() {
    }

    /**
     * Called by WearableService when it delivers a watch message to this app: every listener
     * added through the message API hears it on its client's looper.
     */
    public static void onMessageDelivered(MessageEvent event) {
        for (ClientMessageListener listener : messageListeners) {
            listener.post(event);
        }
    }

    // ---- data items

    @Override
    public PendingResult<DataItemResult> putDataItem(TorsazoApiClient client, final PutDataRequest request) {
        return client.setResult(new ItemCall() {
            @Override
            DataItemResult answer(WearableApiClient connection) {
                require(NodeService.getInstance(), "NodeService");
                DataItem2 item = dataItems().putDataItem(connection.getAppKey(), request);
                return new ItemResult(Status.ST_SUCCESS, DataItemCodec.toParcelable(item));
            }
        });
    }

    @Override
    public PendingResult<DataItemResult> getDataItem(TorsazoApiClient client, final Uri uri) {
        return client.setResult(new ItemCall() {
            @Override
            DataItemResult answer(WearableApiClient connection) {
                DataItem2 item = dataItems().getDataItem(connection.getAppKey(), uri);
                return new ItemResult(Status.ST_SUCCESS, DataItemCodec.toParcelable(item));
            }
        });
    }

    @Override
    public PendingResult<DataItemBuffer> getDataItems(TorsazoApiClient client) {
        return client.setResult(new Call<DataItemBuffer>() {
            @Override
            protected DataItemBuffer createResult(Status status) {
                return new DataItemBuffer(status, null);
            }

            @Override
            DataItemBuffer answer(WearableApiClient connection) {
                List<DataItem> items = new ArrayList<>();
                for (DataItem2 item : dataItems().getDataItems(connection.getAppKey(), null)) {
                    items.add(DataItemCodec.toParcelable(item));
                }
                return new DataItemBuffer(Status.ST_SUCCESS, items);
            }
        });
    }

    @Override
    public PendingResult<Status> deleteDataItem(TorsazoApiClient client, Uri uri) {
        return deleteDataItems(client, uri);
    }

    @Override
    public PendingResult<Status> deleteDataItems(TorsazoApiClient client, final Uri uri) {
        return client.setResult(new StatusCall() {
            @Override
            Status answer(WearableApiClient connection) {
                dataItems().deleteDataItem(connection.getAppKey(), uri);
                return Status.ST_SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<GetFdForAssetResult> getFdForAsset(TorsazoApiClient client, final Asset asset) {
        return client.setResult(new Call<GetFdForAssetResult>() {
            @Override
            protected GetFdForAssetResult createResult(Status status) {
                return new FdResult(status, null);
            }

            @Override
            GetFdForAssetResult answer(WearableApiClient connection) {
                if (asset == null || asset.getDigest() == null) {
                    throw new IllegalArgumentException("not a stored asset: " + asset);
                }
                AssetService assets = require(AssetService.getInstance(), "AssetService");
                ParcelFileDescriptor fd = assets.openFd(AssetKey.of(connection.getAppKey(), asset.getDigest()));
                return new FdResult(fd != null ? Status.ST_SUCCESS : Status.ST_INTERNAL_ERROR, fd);
            }
        });
    }

    // ---- messages

    @Override
    public PendingResult<MessageResult> sendMessage(TorsazoApiClient client, final String nodeId,
            final String path, final byte[] data) {
        return client.setResult(new Call<MessageResult>() {
            @Override
            protected MessageResult createResult(Status status) {
                return new SentMessage(status, -1);
            }

            @Override
            MessageResult answer(WearableApiClient connection) {
                MessageDispatcher2 dispatcher = require(MessageDispatcher2.getInstance(), "MessageDispatcher2");
                int requestId = dispatcher.send(connection.getAppKey(), nodeId, path, data);
                return new SentMessage(requestId < 0 ? ST_NOT_CONNECTED : Status.ST_SUCCESS, requestId);
            }
        });
    }

    @Override
    public PendingResult<Status> addListener(TorsazoApiClient client, final MessageListener listener) {
        return client.setResult(new StatusCall() {
            @Override
            Status answer(WearableApiClient connection) {
                messageListeners.add(new ClientMessageListener(listener, new Handler(connection.getLooper())));
                return Status.ST_SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<Status> removeListener(TorsazoApiClient client, final MessageListener listener) {
        return client.setResult(new StatusCall() {
            @Override
            Status answer(WearableApiClient connection) {
                messageListeners.remove(new ClientMessageListener(listener, null));
                return Status.ST_SUCCESS;
            }
        });
    }

    // ---- nodes

    @Override
    public PendingResult<Nodes> getConnectedNodes(TorsazoApiClient client) {
        return client.setResult(new Call<Nodes>() {
            @Override
            protected Nodes createResult(Status status) {
                return new NodesAnswer(status, Collections.<Node>emptyList(), null);
            }

            @Override
            Nodes answer(WearableApiClient connection) {
                NodeService nodes = require(NodeService.getInstance(), "NodeService");
                Node local = require(NodeService.getLocalNode(), "the local node");
                return new NodesAnswer(Status.ST_SUCCESS, nodes.getNodes(), local);
            }
        });
    }

    @Override
    public PendingResult<Nodes> getLocalNode(TorsazoApiClient client) {
        return getConnectedNodes(client);
    }

    /** The listener is held in MmsHost.nodeListeners, which ChannelHandler tells, until removed. */
    @Override
    public PendingResult<Status> addListener(TorsazoApiClient client, final NodeListener listener) {
        return client.setResult(new StatusCall() {
            @Override
            Status answer(WearableApiClient connection) {
                MmsHost.nodeListeners.add(new ClientNodeListener(listener, new Handler(connection.getLooper())));
                return Status.ST_SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<Status> removeListener(TorsazoApiClient client, final NodeListener listener) {
        return client.setResult(new StatusCall() {
            @Override
            Status answer(WearableApiClient connection) {
                MmsHost.nodeListeners.remove(new ClientNodeListener(listener, null));
                return Status.ST_SUCCESS;
            }
        });
    }

    // ---- pairing and connection settings

    @Override
    public PendingResult<Status> setPairingEnabled(TorsazoApiClient client, final boolean enabled) {
        return client.setResult(new StatusCall() {
            @Override
            Status answer(WearableApiClient connection) {
                pairingPrefs(connection).edit().putBoolean(KEY_PAIRING_ENABLED, enabled).apply();
                return Status.ST_SUCCESS;
            }
        });
    }

    /**
     * An empty address keeps the stored watch (TorsazoClient sends ("", "", 1, 5002, true) on every
     * connect to set the role and switch Bluetooth on); an empty name keeps the stored one for the
     * same address.
     */
    @Override
    public PendingResult<Status> setConnectionConfig(TorsazoApiClient client, final ConnectionConfiguration config) {
        return client.setResult(new StatusCall() {
            @Override
            Status answer(WearableApiClient connection) {
                ConnectionConfiguration stored = storedConfiguration();
                String address = TextUtils.isEmpty(config.getAddress()) ? stored.getAddress() : config.getAddress();
                String name = config.getName();
                if (TextUtils.isEmpty(name)) {
                    name = TextUtils.equals(address, stored.getAddress()) ? stored.getName() : "";
                }
                ChannelHandler.getInstance().setupBt(new ConnectionConfiguration(name, address,
                        config.getSyncFlag(), config.getRole(), config.isBtEnabled()));
                return Status.ST_SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<StatusResult.Result> getConnectionConfig(TorsazoApiClient client) {
        return client.setResult(new Call<StatusResult.Result>() {
            @Override
            protected StatusResult.Result createResult(Status status) {
                return new ConfigAnswer(status, null);
            }

            @Override
            StatusResult.Result answer(WearableApiClient connection) {
                return new ConfigAnswer(Status.ST_SUCCESS, storedConfiguration());
            }
        });
    }

    @Override
    public PendingResult<StatusResult.ConfigResult> getConfig(TorsazoApiClient client) {
        return client.setResult(new Call<StatusResult.ConfigResult>() {
            @Override
            protected StatusResult.ConfigResult createResult(Status status) {
                return new ConfigAnswer(status, null);
            }

            @Override
            StatusResult.ConfigResult answer(WearableApiClient connection) {
                return new ConfigAnswer(Status.ST_SUCCESS, storedConfiguration());
            }
        });
    }

    /** Bluetooth stays off until a configuration switches it on again. */
    @Override
    public PendingResult<Status> disableConnection(TorsazoApiClient client) {
        return client.setResult(new StatusCall() {
            @Override
            Status answer(WearableApiClient connection) {
                storedConfiguration();
                ChannelHandler.getInstance().setBtEnabled(false);
                return Status.ST_SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<Status> disconnect(TorsazoApiClient client) {
        return disableConnection(client);
    }

    @Override
    public PendingResult<StatusResult.Data> queryStatus(TorsazoApiClient client) {
        return client.setResult(new Call<StatusResult.Data>() {
            @Override
            protected StatusResult.Data createResult(Status status) {
                return new StatusAnswer(status, null);
            }

            @Override
            StatusResult.Data answer(WearableApiClient connection) {
                ConnectionConfiguration stored = storedConfiguration();
                NodeService nodes = require(NodeService.getInstance(), "NodeService");
                String name = stored.getName();
                if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(stored.getAddress())) {
                    name = nodes.getNodeName(stored.getAddress());
                }
                return new StatusAnswer(Status.ST_SUCCESS,
                        new StatusResult.PairingStatus(name, !nodes.getNodes().isEmpty()));
            }
        });
    }

    /** Forgets the paired watch: its configuration and node-list entry; a non-null flag is stored. */
    PendingResult<Status> reset(TorsazoApiClient client, final Boolean pairingEnabled) {
        return client.setResult(new StatusCall() {
            @Override
            Status answer(WearableApiClient connection) {
                ConnectionConfiguration stored = storedConfiguration();
                ChannelHandler.getInstance().setupBt(new ConnectionConfiguration("", "",
                        stored.getSyncFlag(), stored.getRole(), stored.isBtEnabled()));
                forgetNode(connection.getContext(), stored.getAddress());
                NodeService nodes = NodeService.getInstance();
                if (nodes != null) {
                    nodes.removeNode(stored.getAddress());
                }
                if (pairingEnabled != null) {
                    pairingPrefs(connection).edit().putBoolean(KEY_PAIRING_ENABLED, pairingEnabled).apply();
                }
                return Status.ST_SUCCESS;
            }
        });
    }

    @Override
    public PendingResult<Status> disable(TorsazoApiClient client) {
        return client.setResult(new StatusCall() {
            @Override
            Status answer(WearableApiClient connection) {
                storedConfiguration();
                ChannelHandler.getInstance().setCsEnabled(false);
                return Status.ST_SUCCESS;
            }
        });
    }

    /** The watch was reset: its stored name and id, and the sequence id of its items, are forgotten. */
    @Override
    public PendingResult<Status> clear(TorsazoApiClient client) {
        return client.setResult(new StatusCall() {
            @Override
            Status answer(WearableApiClient connection) {
                forgetNode(connection.getContext(), ChannelHandler.getInstance().getPeerAddress());
                require(DataTransport.getInstance(), "DataTransport").clearRemoteSeqId();
                return Status.ST_SUCCESS;
            }
        });
    }

    // ---- helpers

    private static DataItemService dataItems() {
        return require(DataItemService.getInstance(), "DataItemService");
    }

    /** Null before ChannelHandler.init: the node service is not running. */
    private static ConnectionConfiguration storedConfiguration() {
        return require(ChannelHandler.getInstance().getBtConfiguration(), "ChannelHandler");
    }

    private static <T> T require(T part, String name) {
        if (part == null) {
            throw new IllegalStateException(name + " is not running");
        }
        return part;
    }

    private static SharedPreferences pairingPrefs(WearableApiClient connection) {
        return connection.getContext().getSharedPreferences(PAIRING_PREFS, Context.MODE_PRIVATE);
    }

    /** Removes the name and id that NodeService keeps for the address (prefs wearable_node_list). */
    private static void forgetNode(Context context, String address) {
        if (!TextUtils.isEmpty(address)) {
            context.getSharedPreferences("wearable_node_list", 0).edit()
                    .remove(address + "_name").remove(address + "_id").apply();
        }
    }

    /** A call of this API: answer runs on the calling thread; a RuntimeException answers ST_INTERNAL_ERROR. */
    abstract static class Call<R extends com.torsazo.android.common.api.Result> extends ApiCall.BaseApiCall<R, WearableApiClient> {
        Call() {
            super(WearableApiClient.API);
        }

        abstract R answer(WearableApiClient connection);

        @Override
        protected void execute(WearableApiClient connection) {
            setResult(answer(connection));
        }
    }

    abstract static class StatusCall extends Call<Status> {
        @Override
        protected Status createResult(Status status) {
            return status;
        }
    }

    abstract static class ItemCall extends Call<DataItemResult> {
        @Override
        protected DataItemResult createResult(Status status) {
            return new ItemResult(status, null);
        }
    }

    private static final class ItemResult implements DataItemResult {
        private final Status status;
        private final DataItem item;

        ItemResult(Status status, DataItem item) {
            this.status = status;
            this.item = item;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }
    }

    private static final class FdResult implements GetFdForAssetResult {
        private final Status status;
        private final ParcelFileDescriptor fd;

        FdResult(Status status, ParcelFileDescriptor fd) {
            this.status = status;
            this.fd = fd;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public InputStream getInputStream() {
            return fd != null ? new ParcelFileDescriptor.AutoCloseInputStream(fd) : null;
        }

        @Override
        public ParcelFileDescriptor getFd() {
            return fd;
        }
    }

    private static final class SentMessage implements MessageResult {
        private final Status status;
        private final int requestId;

        SentMessage(Status status, int requestId) {
            this.status = status;
            this.requestId = requestId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        @Override
        public String toString() {
            return "MessageResult[" + status + ", requestId=" + requestId + "]";
        }
    }

    private static final class NodesAnswer implements Nodes {
        private final Status status;
        private final List<Node> nodes;
        private final Node local;

        NodesAnswer(Status status, List<Node> nodes, Node local) {
            this.status = status;
            this.nodes = nodes;
            this.local = local;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public List<Node> getNodes() {
            return nodes;
        }

        @Override
        public List<Node> getConnectedNodes() {
            return nodes;
        }

        @Override
        public Node getNode() {
            return local;
        }
    }

    private static final class ConfigAnswer implements StatusResult.Result, StatusResult.ConfigResult {
        private final Status status;
        private final ConnectionConfiguration config;

        ConfigAnswer(Status status, ConnectionConfiguration config) {
            this.status = status;
            this.config = config;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public ConnectionConfiguration getConfiguration() {
            return config;
        }

        @Override
        public ConnectionConfiguration getConfig() {
            return config;
        }
    }

    private static final class StatusAnswer implements StatusResult.Data {
        private final Status status;
        private final StatusResult.PairingStatus data;

        StatusAnswer(Status status, StatusResult.PairingStatus data) {
            this.status = status;
            this.data = data;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public StatusResult.PairingStatus getData() {
            return data;
        }
    }

    /** A message listener of a client; equal by the listener, so remove finds it. */
    private static final class ClientMessageListener {
        private final MessageListener listener;
        private final Handler handler;

        ClientMessageListener(MessageListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        void post(final MessageEvent event) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A listener removed after the event was queued is not told.
                    if (messageListeners.contains(ClientMessageListener.this)) {
                        listener.onMessageReceived(event);
                    }
                }
            });
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ClientMessageListener && ((ClientMessageListener) o).listener == listener;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(listener);
        }
    }

    /**
     * A node listener of a client, told on its client's looper unless removed before then; equal by
     * the listener.
     */
    private static final class ClientNodeListener implements NodeListener {
        private final NodeListener listener;
        private final Handler handler;

        ClientNodeListener(NodeListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void onPeerConnected(final Node peer) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (MmsHost.nodeListeners.contains(ClientNodeListener.this)) {
                        listener.onPeerConnected(peer);
                    }
                }
            });
        }

        @Override
        public void onPeerDisconnected(final Node peer) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (MmsHost.nodeListeners.contains(ClientNodeListener.this)) {
                        listener.onPeerDisconnected(peer);
                    }
                }
            });
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ClientNodeListener && ((ClientNodeListener) o).listener == listener;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(listener);
        }
    }
}
