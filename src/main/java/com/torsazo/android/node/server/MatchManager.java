/*
 * Drives a one-to-one match handshake with a peer over the message hub service: startMatch sends a
 * match request and enters MATCHING, and cancelMatch sends an unmatch and returns to UNMATCHED.
 * Every status change made through setStatus starts a 60-second timeout timer on entering
 * MATCHING, cancels it on leaving, and notifies the status listener. The constructor registers a
 * message listener and a connection callback on the service, which passes them to its hub, so that
 * hub must already exist when this object is built. All outgoing match messages share one envelope
 * built in sendMatchMessage.
 */
package com.torsazo.android.node.server;

import companion.misc.Logger;
import com.torsazo.mqtt.messagehub.IMessageHub;
import com.torsazo.mqtt.messagehub.MessageHubService;
import com.torsazo.mqtt.proto.message.HubMessage;
import com.torsazo.mqtt.proto.message.MatchMessage;

import java.util.Timer;

public class MatchManager {
    private String localId;
    private MatchMessageListener matchListener;
    private int role;
    private MessageHubService messageHub;
    MatchStatus status;
    String matchTarget;
    private MatchStatusListener statusListener;
    private String targetId;
    private HubConnectionCallback statusCallback;
    private Timer pingTimer;
    Timer matchTimer;

    /**
     * Ends with targetId and matchTarget both set to "", so the equals calls in isTarget and
     * setTargetId work before any target has been chosen.
     */
    public MatchManager(String str, int i, MessageHubService messageHubService, MatchStatusListener listener) {
        this.targetId = null;
        this.status = MatchStatus.UNMATCHED;
        this.localId = null;
        this.matchTarget = "";
        this.pingTimer = null;
        this.matchTimer = null;
        this.messageHub = messageHubService;
        this.localId = str;
        this.role = i;
        this.targetId = "";
        this.statusListener = listener;
        this.matchListener = new MatchMessageListener(this);
        this.messageHub.addMessageListener(this.matchListener);
        this.statusCallback = new HubConnectionCallback(this);
        this.messageHub.setConnectionListener(this.statusCallback);
    }

    final boolean isTarget(String str) {
        return this.targetId.equals(str);
    }

    private String getTargetId() {
        return this.targetId;
    }

    private void logStatus() {
        String str = "UNKNOWN";
        switch (this.status) {
            case MATCHED:
                str = "MATCHED";
                break;
            case UNMATCHED:
                str = "UNMATCHED";
                break;
            case MATCHING:
                str = "MATCHING";
                break;
            default:
                break;
        }
        Logger.debug("MatchManager", str);
    }

    public boolean isMatched() {
        return this.status == MatchStatus.MATCHED ;
    }

    /**
     * Called before the status field is assigned; only a real transition touches the timer, so a
     * repeated setStatus(MATCHING) does not restart the timeout.
     */
    private void onStatusChange(MatchStatus oldStatus, MatchStatus newStatus) {
        if (oldStatus != newStatus) {
            if (newStatus == MatchStatus.MATCHING) {
                startTimeout();
            } else {
                cancelTimeout();
            }
        }
    }

    private void setStatus(MatchStatus newStatus) {
        MatchStatus oldStatus = this.status;
        onStatusChange(this.status, newStatus);
        this.status = newStatus;
        if (oldStatus != newStatus) {
            // The listener hears only real changes, while logStatus runs on every call.
            this.statusListener.onMatchStatusChanged(oldStatus, newStatus);
        }
        logStatus();
    }

    public void setTargetId(String newTargetId) {
        if (this.targetId.equals(newTargetId)) {
            this.status = MatchStatus.UNMATCHED;
        }
        this.targetId = newTargetId;
    }

    public void startMatch() {
        String target = getTargetId();
        // The conditions short-circuit left to right, so sendMatch runs only for a non-empty
        // target while not already MATCHING, and the status changes only if the hub was connected
        // when the send was attempted.
        if (target != null && !"".equals(target) && status != MatchStatus.MATCHING && sendMatch(target)) {
            setStatus(MatchStatus.MATCHING);
            // Remembered so that cancelMatch unmatches this peer even if targetId changes later.
            this.matchTarget = target;
        }
    }

    public void cancelMatch() {
        // Only MATCHED is cancelled here; a pending MATCHING attempt is left to its timeout. The
        // status resets even when the unmatch could not be sent.
        if (isMatched()) {
            sendUnmatch(this.matchTarget);
            setStatus(MatchStatus.UNMATCHED);
        }
    }

    /**
     * Returns false only when the hub is disconnected; true means the message was handed to
     * sendMessage, not that it arrived.
     */
    private boolean sendMatchMessage(String target, int msgType) {
        boolean flag = true;
        if (this.messageHub.isConnected()) {
            MatchMessage matchMessage = new MatchMessage();
            matchMessage.type = msgType;
            matchMessage.from = this.localId;
            matchMessage.to = target;
            // the peer is announced with the role opposite to ours
            if (this.role == 1) {
                matchMessage.role = 2;
            } else {
                matchMessage.role = 1;
            }
            HubMessage message = new HubMessage();
            message.type = "Match";
            message.from = this.localId;
            message.to = "torsazoMqttServer";
            message.payload = MatchMessage.toByteArray(matchMessage);
            this.messageHub.sendMessage("torsazoMqttReceiver", IMessageHub.QualityOfService.AT_MOST_ONCE, message);
        } else {
            Logger.debug("MatchManager", "NOT CONNECTED");
            flag = false;
        }
        return flag;
    }

    private boolean sendMatch(String target) {
        Logger.debug("MatchManager", "send match to " + target);
        return sendMatchMessage(target, 0);
    }

    final boolean sendRelease(String target) {
        return sendMatchMessage(target, 3);
    }

    final boolean sendUnmatch(String target) {
        return sendMatchMessage(target, 7);
    }

    final boolean sendAck(String target) {
        return sendMatchMessage(target, 2);
    }

    private void startTimeout() {
        // Cancelling first keeps at most one pending timeout task.
        cancelTimeout();
        this.matchTimer = new Timer();
        this.matchTimer.schedule(new MatchTimeoutTask(this), 60000);
    }

    private void cancelTimeout() {
        if (this.matchTimer != null) {
            this.matchTimer.cancel();
            this.matchTimer = null;
        }
    }


    final void stopPing() {
        if (this.pingTimer != null) {
            Logger.debug("MatchManager", "ping timer stop");
            this.pingTimer.cancel();
            // Clearing the field turns a second call into a no-op.
            this.pingTimer = null;
        }
    }

    public enum MatchStatus {
        UNMATCHED, MATCHED, MATCHING;
    }
}
