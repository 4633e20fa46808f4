/*
 * Emulates a Bluetooth channel between two components on one device by exchanging broadcast
 * intents instead of using a socket. start() picks two action names depending on whether the
 * hosting service is a TestWearableService. Broadcasts go out under receiveAction while the
 * receiver listens for sendAction, and the other side has the names swapped, so each side hears
 * the other. A background thread repeats a "connect" handshake until a "response" arrives, and
 * whichever side receives "connect" becomes STATE_CONNECTED and answers. Payloads travel under the
 * "content" key; a command envelope named "stop" on sending or "stop-remote" on receiving moves
 * the channel to STATE_CONN_LOST instead of passing the data on.
 */
package companion.misc;

import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

public class BluetoothLocalTransport extends BaseChannel {
    private BroadcastReceiver receiver;

    private String sendAction, receiveAction;

    private Thread broadcastThread = null;
    /**
     * Set by the first start(); every later call takes the reconnect path instead of registering
     * again.
     */
    private boolean started = false;
    /**
     * volatile because the receiver callback sets it while the broadcast thread polls it.
     */
    private volatile boolean responded = false;

    @Override
    public String getChannelType() {
        return "BLT";
    }

    /**
     * Nothing to do: the link is made by the broadcast handshake in start().
     */
    @Override
    public void connect(String s) {

    }

    @Override
    public void onConnected(BluetoothSocket socket, BtVar.BtSocketType type) {
    }

    @Override
    public void stop() {
        Logger2.debug(BtVar.TAG, "stop local transport.");
        // Only the state changes; the receiver stays registered, so a later "connect" from the
        // peer sets STATE_CONNECTED again.
        setState(Channel.State.STATE_CONN_LOST);
    }

    /**
     * Wraps data in a Bundle under key name and broadcasts it with receiveAction, the action the
     * peer's receiver listens for.
     */
    private void sendBundle(String name, byte[] data) {
        Context mockService = ChannelHandler.getInstance().getService();
        Intent receiveIntent = new Intent(receiveAction);
        Bundle bundle = new Bundle();
        bundle.putByteArray(name, data);
        receiveIntent.putExtras(bundle);
        mockService.sendBroadcast(receiveIntent);
        Logger2.debug(BtVar.TAG, "send " + bundle + " from " + mockService + " to " + receiveAction);
    }

    private void sendString(String name, String str) {
        // Encodes with the platform default charset, and the receiver decodes with new
        // String(bytes), so both ends on one device agree.
        sendBundle(name, str.getBytes());
    }

    @Override
    public void start() {
        // Synchronized so two concurrent calls cannot both pass the started check and register
        // twice.
        synchronized (this) {

            Logger2.debug(BtVar.TAG, "start local transport.");
            if (!started) {
                setName("mockNode");

                started = true;

                Context mockService = ChannelHandler.getInstance().getService();

                if (mockService instanceof TestWearableService) {
                    sendAction = "com.torsazo.android.node.bluetooth.MOCK_MOBILE_MSG";
                    receiveAction = "com.torsazo.android.node.bluetooth.MOCK_WEARABLE_MSG";
                } else {
                    sendAction = "com.torsazo.android.node.bluetooth.MOCK_WEARABLE_MSG";
                    receiveAction = "com.torsazo.android.node.bluetooth.MOCK_MOBILE_MSG";
                }

                Logger2.debug(BtVar.TAG, "build bluetooth local transport, action = " + sendAction
                        + ", context = " + mockService);

                setState(Channel.State.STATE_LISTEN);

                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle extras = intent.getExtras();
                        Logger2.debug(BtVar.TAG, context + " receive " + extras + " from " + sendAction);
                        boolean stop = false;

                        // Control messages carry a "type" key; anything else is treated as payload
                        // under "content".
                        if (extras.containsKey("type")) {
                            String type = new String(extras.getByteArray("type"));
                            if ("connect".equals(type)) {
                                // The guard answers a "connect" only while not connected, so the
                                // peer's repeated announcements get a single "response" per
                                // connection.
                                if (state != Channel.State.STATE_CONNECTED) {
                                    setState(Channel.State.STATE_CONNECTED);
                                    Logger2.debug(BtVar.TAG, "local bluetooth transport " + context + " connected.");
                                    sendString("type", "response");
                                }
                            } else if ("response".equals(type)) {
                                responded = true;
                            }
                        } else {
                            byte[] data = extras.getByteArray("content");

                            try {
                                // Parse failures are swallowed and leave stop false, so bytes that
                                // are not a command envelope are still delivered through onData.
                                NodeProtos.Envelope envelope = NodeProtos.Envelope.parseFrom(data);
                                stop = envelope.getType() == 1
                                        && "stop-remote".equals(new String(NodeProtos.Command.parseFrom(envelope.getPayload()).name.toByteArray()));
                            } catch (Exception ignored) {
                            }

                            if (stop) {
                                Logger2.info(BtVar.TAG, "stop by remote command.");
                                stop();
                            } else {
                                onData(data);
                            }
                        }
                    }
                };

                IntentFilter intentFilter = new IntentFilter(sendAction);
                mockService.registerReceiver(receiver, intentFilter);

                if (broadcastThread == null) {
                    // Announces this side until the peer answers with "response".
                    broadcastThread = new Thread(sendAction + " broadcast thread") {
                        @Override
                        public void run() {
                            // Polls responded every 5 seconds; an interrupt is ignored, so the
                            // thread runs until a response arrives.
                            while (!responded) {
                                sendString("type", "connect");

                                try {
                                    sleep(5000);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }
                    };

                    broadcastThread.start();
                }
            } else {
                Logger2.debug(BtVar.TAG, "start(), reconnect start.");

                // On any start() after the first, no handshake is repeated: after 5 seconds the
                // state is set to STATE_CONNECTED without contacting the peer.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(5000);
                        } catch (InterruptedException ignored) {
                        }
                        Logger2.debug(BtVar.TAG, "start(), reconnect finished.");
                        setState(Channel.State.STATE_CONNECTED);
                    }
                }.start();

                Logger2.debug(BtVar.TAG, "start(), reconnect running.");
            }

        }
    }

    @Override
    public boolean send(byte[] envelopeBytes, Node channel2) {
        // Returns false while not connected; data is not queued for later.
        if (isConnected()) {

            boolean stop = false;
            try {
                NodeProtos.Envelope envelope = NodeProtos.Envelope.parseFrom(envelopeBytes);
                stop = envelope.getType() == 1
                        && "stop".equals(new String(NodeProtos.Command.parseFrom(envelope.getPayload()).name.toByteArray()));
            } catch (Exception ignored) {
            }

            // A local "stop" command is not forwarded to the peer; the channel stops and send
            // returns false.
            if (!stop) {
                sendBundle("content", envelopeBytes);
                return true;
            } else {
                Logger2.info(BtVar.TAG, "stop by command.");
                stop();
            }

        }

        return false;
    }

    @Override
    public boolean flush() {
        // Nothing is buffered, since send broadcasts at once.
        return true;
    }

}
