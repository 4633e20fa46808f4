/*
 * Moves asset files between this side and the connected node over the MultiQueueWriter. A fetch
 * request asks the peer for an asset, the peer answers with a set request naming a local file
 * path, and the receiver acknowledges that set. Outgoing fetches and sets wait in two maps keyed
 * by asset id until a set or an ack removes them. onPieceSent arms a five-minute expiry, and
 * resendPending resends entries whose expiry has passed. Received files go to AssetService and
 * then to DataItemService.onAssetReceived. init must run before getInstance or any send, because
 * the writer is looked up with the stored application context.
 */
package companion.misc;

import android.content.Context;

import com.torsazo.android.transport.MultiQueueWriter;
import com.torsazo.android.transport.MultiQueueWriter.MessagePieceWrapper.RequestType;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import companion.misc.MessageProto.AckAssetRequest;
import companion.misc.MessageProto.Command;
import companion.misc.MessageProto.FetchAssetRequest;
import companion.misc.MessageProto.SetAssetRequest;

public class AssetTransport implements MultiQueueWriter.SendListener, PacketListener {
    /**
     * Fetches sent to the peer and not yet answered by a set request, keyed by asset id; access is
     * guarded by synchronizing on the map itself.
     */
    private final Map<String, PendingRequest<FetchAssetRequest>> pendingFetches
            = new HashMap<>();
    /**
     * Set requests sent to the peer and not yet acknowledged, keyed by asset id; these are also
     * locked on the map itself.
     */
    private final Map<String, PendingRequest<AssetKey>> pendingSets
            = new HashMap<>();
    private static Context appContext;

    private static AssetTransport instance;

    /**
     * A new instance starts with empty pending maps, so entries held by an earlier instance are no
     * longer reachable through getInstance.
     */
    public static void init(Context ctx) {
        instance = new AssetTransport();
        appContext = ctx.getApplicationContext();
    }

    /**
     * Set while resendPending runs, so a call arriving during a resend pass returns at once.
     */
    private boolean syncing = false;

    /**
     * One outstanding request. When expiresAt equals the creation time, a resend is due at once. A
     * value of -1 means the writer accepted the request and resending waits until onPieceSent sets
     * a time. A future time means the request is resent once that time has passed.
     */
    static class PendingRequest<T> {
        public long expiresAt;
        public T payload;

        public PendingRequest(T payload) {
            this.payload = payload;
            // Starting at now makes the request due for resend straight away if its first send is
            // not accepted.
            expiresAt = System.currentTimeMillis();
        }
    }

    /**
     * Resends pending fetches first, then pending sets, for entries whose expiresAt is not -1 and
     * has passed. Copies are taken under each map's lock so the sending happens without holding
     * it.
     */
    public void resendPending() {
        if (syncing) {
            Logger2.info("assetTransport","it is syncing now, ignore duplicate request.");
            return;
        }
        syncing = true;
        try {
            Collection<PendingRequest<FetchAssetRequest>> requests = null;
            synchronized (pendingFetches) {
                requests = new ArrayList<>(pendingFetches.values());
            }
            try {
                for (PendingRequest<FetchAssetRequest> pr : requests) {
                    // Entries at -1 are skipped; an entry armed by onPieceSent to t+300000 is
                    // resent on any pass at or after that time.
                    if (pr.expiresAt >= 0 && pr.expiresAt <= System.currentTimeMillis()) {
                        Command message = new Command();
                        message.fetchAsset = pr.payload;
                        MultiQueueWriter mwriter = MultiQueueWriter.getInstance(appContext);
                        mwriter.sendMessage(message);
                    }
                }
            }catch (Exception e){
                Logger2.error("assetTransport","Send fetch asset request to writer failed.");
            }

            // Sets are held back while the writer still has requests queued, so they wait for a
            // later pass.
            if(!MultiQueueWriter.getInstance(appContext).isRequestQueueEmpty()){
                return ;
            }
            Collection<PendingRequest<AssetKey>> setrequests = null;
            synchronized (pendingSets) {
                setrequests = new ArrayList<>(pendingSets.values());
            }
            try {
                for (PendingRequest<AssetKey> pr : setrequests) {
                    if (pr.expiresAt >= 0 && System.currentTimeMillis() >= pr.expiresAt) {
                        Command message = buildSetMessage(pr.payload);
                        Logger.info("assetTransport","resend setAssetRequest: " + pr.payload.asset.getId());
                        MultiQueueWriter mwriter = MultiQueueWriter.getInstance(appContext);
                        mwriter.sendMessage(message);
                    }
                }
            }catch (Exception e){
                Logger2.error("assetTransport","Send set asset request to writer failed.");
            }

        }finally {
            // Cleared on every exit, including the early return, so later calls are not blocked.
            syncing = false;
        }
	}

    /**
     * Later getInstance calls return null until init runs again.
     */
    public static void reset() {
    	instance = null;
    }

    public static AssetTransport getInstance() {
    	return instance;
    }

	@Override
	public void onPacket(Command command) {
	    if (command.fetchAsset != null) {
	        FetchAssetRequest fetch = command.fetchAsset;
            AppKey appKey = AppKey.of(fetch.getPackageName(), fetch.getSignature());
            AssetKey key = AssetKey.of(appKey, fetch.getId());
            File file = AssetService.getInstance().getFile(key);
            // With no local file the fetch gets no answer, so the fetch stays pending on the
            // peer's side.
            if (file == null) {
                Logger.warn("assetTransport", "handleFetchAsset: " + key + ", no FD returned, no permission?");
            } else {
                sendSetAsset(key);
            }
	    }

        if (command.setAsset != null) {
            SetAssetRequest setRequest = command.setAsset;
            AppKey app = AppKey.of(setRequest.getPackageName(), setRequest.getSignature());
            String assetId = setRequest.getId();
            Logger2.info("assetTransport","handleSetAsset file: " + setRequest.getFilePath() + " id: " + assetId + " appkey: " + app.packageName);
            // A set without a file path, or naming a file that is not present, is dropped without
            // an ack; the sender keeps it pending and resends it after expiry.
            if (!setRequest.hasFile()) {
                return ;
            }
            File file = new File(setRequest.getFilePath());
            if (!file.exists()) {
                return ;
            }
            Logger2.info("assetTransport","handleSetAsset file size: " + file.length());

            // The fetch is cleared and acked before the import so the peer stops resending;
            // DataItemService then commits the items that were waiting on this asset.
            synchronized (pendingFetches) {
                pendingFetches.remove(assetId);
            }
            sendAck(assetId);

            AssetKey key = AssetKey.of(app, assetId);
            AssetService.getInstance().importFile(key, file);
            DataItemService.getInstance().onAssetReceived(key);
        }

        if (command.ackAsset != null) {
	        String assetId = command.ackAsset.getId();
            synchronized (pendingSets) {
                pendingSets.remove(assetId);
            }
        }
	}

    /**
     * Returns null when AssetService has no file for the key; the set message carries the absolute
     * path of the local file, not its contents.
     */
    private Command buildSetMessage(AssetKey key) {
        File file = AssetService.getInstance().getFile(key);
        if (file == null) {
            return null;
        }
        SetAssetRequest setAsset = new SetAssetRequest()
                .setId(key.asset.getId())
                .setPackageName(key.appKey.packageName)
                .setSignature(key.appKey.signature)
                .setFilePath(file.getAbsolutePath());
        Command message = new Command();
        message.setAsset = setAsset;
        return message;
    }

	/**
	 * Answers a peer fetch. An asset id that already has a pending set is not sent again here; it
	 * stays pending until its ack arrives, and resendPending may retry it.
	 */
	private void sendSetAsset(AssetKey key) {
        Command message = buildSetMessage(key);
        if (message == null) {
            return ;
        }
        try {
            if (pendingSets.containsKey(key.asset.getId())) {
                Logger.logf("assetTransport", "skip sending setAssetRequest: %s",
                        key.asset.getId());
            } else {
                PendingRequest<AssetKey> pr = new PendingRequest<>(key);


                MultiQueueWriter mwriter = MultiQueueWriter.getInstance(appContext);

                // True means the writer took the message, so the entry waits for onPieceSent
                // instead of being resent on the next pass.
                if ( mwriter.sendMessage(message)) {
                    pr.expiresAt = -1;
                }

                // Stored even when the send was not accepted, so that resendPending retries it.
                synchronized (pendingSets) {
                    pendingSets.put(key.asset.getId(), pr);
                }
                Logger2.info("assetTransport","Sending SetAsset message for " + key.asset.getId());
            }
        }catch (Exception e){
            Logger2.info("assetTransport","Send SetAsset request to writer failed.");
        }
	}

    /**
     * Asks the peer for an asset; a later fetch for the same id replaces the pending entry.
     */
    public void fetchAsset(AssetKey key) {
        FetchAssetRequest fetch = new FetchAssetRequest()
                .setId(key.asset.getId())
                .setPackageName(key.appKey.packageName)
                .setSignature(key.appKey.signature);
        Command message = new Command();
        message.fetchAsset = fetch;

        try {
            PendingRequest<FetchAssetRequest> pr = new PendingRequest<>(fetch);
            MultiQueueWriter mwriter = MultiQueueWriter.getInstance(appContext);

            if (mwriter.sendMessage(message)){
                pr.expiresAt = -1;
            }

            synchronized (pendingFetches) {
                pendingFetches.put(key.asset.getId(), pr);
            }

            Logger2.info("assetTransport","Sending FetchAsset message for " + key.asset.getId());
        }catch (Exception e){
            Logger2.info("assetTransport","Send FetchAsset request to writer failed.");
        }

	}

    /**
     * Acks are sent once and not tracked; if an ack is lost, the peer resends its set, which is
     * handled again here.
     */
    private void sendAck(String assetId) {
        AckAssetRequest ack = new AckAssetRequest()
                .setId(assetId);
        Command message = new Command();
        message.ackAsset = ack;
        try {
            MultiQueueWriter mwriter = MultiQueueWriter.getInstance(appContext);
            mwriter.sendMessage(message);
            Logger2.info("assetTransport", "Sending AckAsset message for " + assetId);
        }catch (Exception e){
            Logger2.info("assetTransport","Send acl asset request to writer failed.");
        }

    }

	@Override
	public void onPieceSent(RequestType type, String assetId) {
	    if (RequestType.FetchRequest == type) {
	        synchronized (pendingFetches) {
	            PendingRequest<FetchAssetRequest> pr = pendingFetches.get(assetId);
	            if (pr != null) {
                    // 5 * 60 * 1000 = 300000 ms. For example, a request sent at t becomes due for
                    // resend at t+300000 unless a set or an ack removes the entry first.
                    pr.expiresAt = System.currentTimeMillis() + 5 * 60 * 1000;
                }
            }
        }

        if (RequestType.SetRequest == type) {
            synchronized (pendingSets) {
                PendingRequest<AssetKey> pr = pendingSets.get(assetId);
                if (pr != null) {
                    pr.expiresAt = System.currentTimeMillis() + 5 * 60 * 1000;
                }
            }
        }
	}

	/**
	 * Prints expiresAt exactly as stored, so -1 and creation times appear alongside armed
	 * deadlines.
	 */
	public void dump(PrintWriter pw) {
        pw.println("AssetTransport state: ");
        synchronized (pendingSets) {
            for (PendingRequest<AssetKey> pr : pendingSets.values()) {
                pw.printf(Locale.US, "setAssetId=%s, time=%s\n", pr.payload.asset.getId(),
                        TimeFormat.format(pr.expiresAt));
            }
        }
        synchronized (pendingFetches) {
            for (PendingRequest<FetchAssetRequest> pr : pendingFetches.values()) {
                pw.printf(Locale.US, "fetchAssetId=%s, time=%s\n", pr.payload.getId(),
                        TimeFormat.format(pr.expiresAt));
            }
        }
    }
}
