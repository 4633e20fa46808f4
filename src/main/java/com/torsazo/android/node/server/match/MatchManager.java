/*
 * Tracks one peer-matching session over a ConnectionService. It keeps the current peer id, the id
 * a match was last sent to, and a three-state status, and it sends MatchMessage requests through
 * the connection. startMatch sends a match request and, if the send succeeds, moves to MATCHING
 * through setStatus, which starts a 60-second timeout. Any later status change cancels that timer.
 * stopMatch sends an unmatch and moves from MATCHED back to UNMATCHED. The constructor registers
 * connection and message listeners built around this instance, and a StatusListener hears every
 * real status change.
 */
package com.torsazo.android.node.server.match;

import com.torsazo.connection.ConnectionLogger;
import com.torsazo.connection.ConnectionService;
import com.torsazo.protocol.node.match.MatchMessage;

import java.util.Timer;

public class MatchManager {
    private final String TAG = "MatchManager";

    public enum MatchStatus {
        UNMATCHED, MATCHED, MATCHING
    }

    private ConnectionService connection;
    /**
     * Channel name passed to connection.sendMessage for every request built by sendMatchRequest.
     */
    String matchType = "Match";
    MatchStatus status = MatchStatus.UNMATCHED;
    /**
     * Peer the last successful match request went to; stopMatch sends its unmatch to this id, not
     * to peerId.
     */
    String pendingPeerId = "";
    /**
     * The constructor replaces this null with "", so the equals calls in isCurrentPeer and
     * setPeerId start from a non-null value.
     */
    private String peerId = null;
    private String localId = null;
    private String deviceType;
    private Timer pingTimer = null;
    /**
     * Pending 60-second match timeout; startMatchTimeout and cancelMatchTimeout keep at most one
     * alive.
     */
    Timer matchTimer = null;
    private Thread pingThread = null;
    private ConnectionListener connectionListener;
    private MessageListener messageListener;
    private StatusListener statusListener;

    public MatchManager(
            String localId, String deviceType, ConnectionService connection, StatusListener statusListener) {
        this.connection = connection;
        this.localId = localId;
        this.deviceType = deviceType;
        this.peerId = "";
        this.statusListener = statusListener;
        connectionListener = new ConnectionListener(this);
        // From here on the connection holds listeners that point back to this instance, even
        // before construction finishes.
        connection.registerConnectionListener(connectionListener);
        messageListener = new MessageListener(this);
        connection.registerMessageListener(messageListener);
    }

    /**
     * 判断是否为当前匹配得到的peer.
     */
    protected boolean isCurrentPeer(String peerId) {
        // Exact string comparison against the current peer; a null argument yields false.
        return this.peerId.equals(peerId);
    }

    /**
     * 获得当前的peerId.
     */
    protected String getPeerId() {
        return peerId;
    }

    /**
     * 输出当前的状态.
     */
    protected void logStatus() {
        String statusDescription = "UNKNOWN";
        switch (status) {
            case UNMATCHED:
                statusDescription = "UNMATCHED";
                break;
            case MATCHED:
                statusDescription = "MATCHED";
                break;
            case MATCHING:
                statusDescription = "MATCHING";
                break;
            default:
                break;
        }
        ConnectionLogger.log(TAG, statusDescription);
    }

    /**
     * 是否已经匹配.
     */
    public boolean isMatched() {
        return status == MatchStatus.MATCHED;
    }

    public void onStatusChanged(MatchStatus oldStatus, MatchStatus newStatus) {
        // Only real transitions touch the timer: entering MATCHING arms it, and every other
        // transition cancels it.
        if (oldStatus != newStatus) {
            if (newStatus == MatchStatus.MATCHING) {
                startMatchTimeout();
            } else {
                cancelMatchTimeout();
            }
        }
    }

    /**
     * 修改匹配状态.
     */
    public void setStatus(MatchStatus newStatus) {
        MatchStatus oldStatus = status;
        // Timer handling runs before the field changes. The listener gets both the old and the new
        // value, and setting the same status again only logs.
        onStatusChanged(status, newStatus);
        status = newStatus;
        if (oldStatus != newStatus) {
            statusListener.onMatchStatusChanged(oldStatus, newStatus);
        }
        logStatus();
    }

    /**
     * 设置peer id，与当前peer id相同时重置为未匹配状态.
     */
    public void setPeerId(String peerId) {
        // Setting the same id again writes UNMATCHED straight into status and bypasses setStatus,
        // so there is no listener call, no timer cancel and no log.
        if (this.peerId.equals(peerId)) {
            status = MatchStatus.UNMATCHED;
        }
        this.peerId = peerId;
    }

    /**
     * 开始匹配，匹配做主动端，发送match
     */
    public void startMatch() {
        String peerId = getPeerId();
        // Nothing is sent when there is no peer yet (null or empty) or a match is already in
        // flight; a MATCHED state does not block a new request.
        if ((peerId == null) || ("".equals(peerId)) ||
                (status == MatchStatus.MATCHING)) {
            return;
        }
        // State changes only after a successful send; a failed send leaves status and
        // pendingPeerId as they were.
        if (sendMatch(peerId)) {
            setStatus(MatchStatus.MATCHING);
            pendingPeerId = peerId;
        }
    }

    /**
     * 结束匹配，发送unmatch
     */
    public void stopMatch() {
        // Only a MATCHED session is ended. The unmatch send result is ignored, and status drops to
        // UNMATCHED either way.
        if (isMatched()) {
            sendUnmatch(pendingPeerId);
            setStatus(MatchStatus.UNMATCHED);
        }
    }

    /**
     * 发送匹配请求.
     */
    protected boolean sendMatchRequest(String peerId, int type) {
        boolean ret;
        // When disconnected, no message is built and false is returned, which keeps startMatch out
        // of MATCHING.
        if (connection.isConnected()) {
            MatchMessage request = new MatchMessage();
            request.type = type;
            request.sourceId = localId;
            request.targetId = peerId;
            // deviceType "WATCH" is sent as 2 and every other value as 1; deviceType must be
            // non-null, since equals is called on it.
            if (deviceType.equals("WATCH")) {
                request.deviceType = 2;
            } else {
                request.deviceType = 1;
            }
            ret = connection.sendMessage("", matchType, MatchMessage.toByteArray(request));
        } else {
            ret = false;
            ConnectionLogger.log(TAG, "NOT CONNECTED");
        }
        return ret;
    }

    /**
     * 发送match消息
     */
    protected boolean sendMatch(String peerId) {
        ConnectionLogger.log(TAG, "send match to " + peerId);
        // Type codes passed by the four senders: match 0, match cancel 3, unmatch 7, ping 2.
        return sendMatchRequest(peerId, 0);
    }

    /**
     * 发送match cancel消息.
     */
    protected boolean sendMatchCancel(String peerId) {
        return sendMatchRequest(peerId, 3);
    }

    /**
     * 发送unmatch消息.
     */
    protected boolean sendUnmatch(String peerId) {
        return sendMatchRequest(peerId, 7);
    }

    /**
     * 发送ping消息.
     */
    protected boolean sendPing(String peerId) {
        return sendMatchRequest(peerId, 2);
    }

    /**
     * 启动匹配定时器.
     */
    protected void startMatchTimeout() {
        // Cancelling first leaves only one timer. A fresh Timer is built because a cancelled
        // java.util.Timer cannot schedule again.
        cancelMatchTimeout();
        matchTimer = new Timer();
        // Fires once after 60 * 1000 = 60000 ms.
        matchTimer.schedule(new MatchTimeoutTask(this), 60*1000);
    }

    /**
     * 结束匹配定时器.
     */
    protected void cancelMatchTimeout() {
        // Does nothing when no timer is pending; nulling the field lets startMatchTimeout create a
        // new one.
        if (matchTimer != null) {
            matchTimer.cancel();
            matchTimer = null;
        }
    }

    /**
     * 结束ping定时器.
     */
    protected void stopPingTimer() {
        // Does nothing without a ping timer; otherwise it logs, cancels and drops the timer.
        if (pingTimer != null) {
            ConnectionLogger.log(TAG, "ping timer stop");
            pingTimer.cancel();
            pingTimer = null;
        }
    }
}
