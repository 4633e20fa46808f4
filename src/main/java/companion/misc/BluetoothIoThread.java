/*
 * Frames byte payloads over a Bluetooth socket's streams in both directions. run() is the
 * receiving side, a three-stage parser that hunts for the sync tag, reads a 4-byte little-endian
 * length, reads that many payload bytes and hands each payload to the data listener; any exception
 * ends the loop and fires the disconnect listener. Writes and flushes are queued on a
 * single-thread executor and each is awaited with a timeout; an action that fails to complete
 * calls cancel(), which shuts the executor and closes the socket. Listeners are set before start()
 * so no frame or loss event is skipped.
 */
package companion.misc;

import android.bluetooth.BluetoothSocket;

import com.torsazo.android.node.Channel;
import com.torsazo.android.node.bluetooth.BtVar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class BluetoothIoThread extends Thread {
    private static final String logTag = BtVar.TAG;

    /**
     * Fixed 4-byte marker written before every frame and searched for by the reader to regain
     * alignment after stray bytes.
     */
    public static final byte[] syncTag = { (byte) 0xfb, (byte) 0xef, (byte) 0xf3, (byte) 0xed };
    /**
     * A single worker thread runs queued write and flush tasks one at a time, so the tag, length
     * and payload of different frames never interleave.
     */
    private ExecutorService executor;

    private final BluetoothSocket socket;
    private final InputStream input;
    private final OutputStream output;

    private Channel.ConnectionLostListener disconnectListener;
    private Channel.ReadListener dataListener;

    public BluetoothIoThread(BluetoothSocket socket, InputStream input,
            OutputStream output) {
        super("BluetoothIoThread");
        try {
            // Pauses the constructing thread for 100 ms before wrapping the streams; an interrupt
            // is only logged.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Logger.error(logTag, Thread.currentThread() + " interrupted");
        }
        this.input = new BufferedInputStream(input);
        // Written frames may sit in this buffer until flush() is called or the buffer fills.
        this.output = new BufferedOutputStream(output);
        executor = Executors.newSingleThreadExecutor();
        this.socket = socket;
    }

    // Each frame is the sync tag, a 4-byte little-endian length and the payload.
    @Override
    public void run() {

        if (DebugConfig.DEBUG) {
            Logger.info(logTag, "BEGIN read date thread");
        }

        byte[] buffer = null;
        int frameLength = 0;

        // stage 0 seeks the tag, 1 reads the length, 2 reads the payload; index counts how many
        // tag bytes have matched so far.
        int stage = 0;
        int index = 0;

        try {
            while (true) {
                if (stage == 0) {
                    while (index != syncTag.length) {
                        byte in = readByte();
                        if (syncTag[index] == in) {
                            index++;
                        } else {
                            Logger.error(logTag, "Not find the TAG");
                            // On a mismatch the match restarts, but a byte equal to the tag's
                            // first byte counts as a new start so it is not lost: after two
                            // matched bytes, a byte equal to syncTag[0] sets index to 1.
                            index = (syncTag[0] == in) ? 1 : 0;
                        }
                    }
                    if (DebugConfig.DEBUG) {
                        Logger.debug(logTag, "Received TAG");
                    }
                    index = 0;
                    stage = 1;
                } else if (stage == 1) {
                    byte[] length = new byte[4];
                    for (int j = 0; j < length.length; j++) {
                        length[j] = readByte();
                    }
                    // Little-endian: bytes {0x10, 0x00, 0x00, 0x00} give 16. A length whose top
                    // bit is set comes out negative and is rejected with an IOException, which
                    // ends the connection.
                    frameLength = bytesToInt(length);
                    if (frameLength < 0) {
                        throw new IOException("Invalid frame length: " + frameLength);
                    }
                    if (DebugConfig.DEBUG) {
                        Logger.debug(logTag, "Received length:" + frameLength);
                    }
                    stage = 2;
                } else if (stage == 2) {
                    // A zero length yields an empty array, which is still dispatched.
                    buffer = readPayload(frameLength);
                    if (DebugConfig.DEBUG) {
                        Logger.debug(logTag, "Received data, data length:"
                                + buffer.length);
                    }
                    dispatchData(buffer);
                    stage = 0;
                    if (DebugConfig.DEBUG) {
                        Logger.debug(logTag, "Received data process done");
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, whether EOF, a bad length or one thrown by the data listener, ends
            // the reader and reports the loss once.
            Logger.debug(logTag, "disconnected", e);
            notifyDisconnected();
        }
    }

    /**
     * Starts with at most 8192 bytes and doubles the capacity only as data arrives, capped at
     * length, so a large declared length is not allocated up front: for 20000 the buffer grows
     * 8192, 16384, 20000. read may return fewer bytes than asked for, hence the loop; the result
     * is exactly length bytes.
     */
    private byte[] readPayload(int length) throws IOException {
        byte[] data = new byte[Math.min(length, 8192)];
        int count = 0;
        while (count != length) {
            if (count == data.length) {
                data = Arrays.copyOf(data, (int) Math.min((long) data.length * 2, length));
            }
            int readCount = input.read(data, count, data.length - count);
            if (readCount == -1) {
                throw new EOFException("End of stream");
            }
            count += readCount;
        }
        return data;
    }

    // End of stream (-1) means the peer is gone: the exception ends run(), which reports the loss.
    private byte readByte() throws IOException {
        int value = input.read();
        if (value == -1) {
            throw new EOFException("End of stream");
        }
        return (byte) value;
    }

    private void notifyDisconnected() {
        if (disconnectListener != null) {
            disconnectListener.onConnectionLost();
        }
    }

    /**
     * Runs on the reader thread, so a slow listener delays reading of the next frame.
     */
    private void dispatchData(byte[] buffer) {
        if (dataListener != null)
            dataListener.onData(buffer);
    }

    public void setDataListener(Channel.ReadListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setDisconnectListener(
            Channel.ConnectionLostListener disconnectListener) {
        this.disconnectListener = disconnectListener;
    }

    // Writes one frame on the executor thread and waits up to 30 seconds for it.
    public boolean write(byte[] buffer) {
        return submitAction(new WriteTask(buffer));
    }

    /**
     * Emits one frame (tag, little-endian payload length, payload), matching what run() parses. An
     * IOException reports the disconnect but the task still ends normally, so submitAction returns
     * true for it.
     */
    class WriteTask implements Runnable {
        private final byte[] payload;

        public WriteTask(byte[] payload) {
            this.payload = payload;
        }

        @Override
        public void run() {
            if (output != null) {
                try {
                    output.write(syncTag);
                    if (DebugConfig.DEBUG) {
                        Logger.debug(logTag, "Sended TAG");
                    }
                    output.write(intToBytes(payload.length));
                    if (DebugConfig.DEBUG) {
                        Logger.debug(logTag, "Sended length:" + payload.length);
                    }
                    output.write(payload);
                    if (DebugConfig.DEBUG) {
                        Logger.debug(logTag, "Sended data");
                    }
                } catch (IOException e) {
                    Logger.debug(logTag,
                            "Fail to write bytes to output stream of bluetoothiothread", e);
                    notifyDisconnected();
                }
            }
        }

    }

    /**
     * Pushes buffered frame bytes to the socket; a failure reports the loss, and as with
     * WriteTask, submitAction still returns true.
     */
    class FlushTask implements Runnable {

        @Override
        public void run() {
            if (output != null) {
                try {
                    if (DebugConfig.DEBUG) {
                        Logger.debug(logTag, "Flush data");
                    }
                    output.flush();
                } catch (Exception e) {
                    Logger.debug(logTag,
                            "Fail to flush bytes to output stream of bluetoothiothread", e);
                    notifyDisconnected();
                }
            }

        }

    }

    /**
     * Blocks the caller until the task ends or 30 seconds pass. A timeout, interrupt or rejected
     * submission lands in the catch, which cancels the whole connection and returns false; after
     * that the executor is shut down, so later calls return false at the first check.
     */
    private boolean submitAction(Runnable action) {
        try {
            if (executor.isShutdown()) {
                if (DebugConfig.DEBUG) {
                    Logger.debug(logTag, "executor already shutdown, skip action");
                }
                return false;
            }
            Future<?> future = executor.submit(action);
            future.get(30, TimeUnit.SECONDS);
            return true;
        } catch (Exception e) {
            Logger.debug(logTag, "do output action timeout.", e);
            cancel();
        }
        return false;
    }

    public boolean flush() {
        return submitAction(new FlushTask());
    }

    /**
     * Returns -1 for any array that is not exactly 4 bytes; & 0xFF stops each signed byte from
     * sign-extending into the higher bits.
     */
    public static int bytesToInt(byte[] src) {
        int value = -1;
        if (src.length == 4) {
            value = ((src[0] & 0xFF))
                    | ((src[1] & 0xFF) << 8)
                    | ((src[2] & 0xFF) << 16)
                    | ((src[3] & 0xFF) << 24);
        }
        return value;
    }

    /**
     * Inverse of bytesToInt: 300 (0x12C) becomes {0x2C, 0x01, 0x00, 0x00}.
     */
    public static byte[] intToBytes(int length) {
        byte[] src = new byte[4];
        src[0] = (byte) (length & 0xff);
        src[1] = (byte) ((length >> 8) & 0xff);
        src[2] = (byte) ((length >> 16) & 0xff);
        src[3] = (byte) ((length >> 24) & 0xff);
        return src;
    }

    /**
     * shutdownNow interrupts a running task, and closing the socket aborts the blocked read in
     * run(), which ends the reader and calls notifyDisconnected unless the listener was cleared
     * first, as BluetoothServer.closeThreads does.
     */
    public void cancel() {
        if (DebugConfig.DEBUG) {
            Logger.debug(logTag, "cancel IO socket");
        }
        try {
            executor.shutdownNow();
            socket.close();
        } catch (IOException e) {
            Logger.debug(logTag, "close() of connect socket failed", e);
        }
    }

}
