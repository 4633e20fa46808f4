/*
 * Runs an iAP session through native methods and frames data on top of it. connect submits
 * IapRunLoop, which initialises the native layer, passes in this adapter's MAC, name, serial
 * number and fixed identity strings, then calls Iap2MainStart. start later submits ReadTask to the
 * same two-thread pool. ReadTask splits incoming bytes into frames made of a 4-byte sync tag, a
 * 4-byte length and a payload, and hands each payload to the read listener. sendTo builds the same
 * frame for outgoing data, and mIsSessionReady decides whether sending happens at all.
 */
package com.torsazo.android.node.bluetooth.ios;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.util.Log;

import com.torsazo.android.node.Channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import companion.misc.BluetoothIoThread;

public class IapTransport {
    private static final String TAG = "IapTransport";

    class IapRunLoop implements Runnable {
        public void shutdown() {
            ShutDown();
        }

        @Override
        public void run() {
            Init();
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Splits the adapter address on colons and decodes each two-digit hex part, so "A4"
            // becomes 0xA4; the first six parts fill the six MAC bytes.
            String[] amacs = adapter.getAddress().split(":");
            byte[] macbytes = new byte[6];
            for (int i = 0; i < macbytes.length; i++) {
                macbytes[i] = (byte)(Integer.decode("0x" + amacs[i]).intValue() & 0xFF);
            }

            SetMac(macbytes);

            SetProtocolName("com.torsazo.ticwear".getBytes());
            SetName(adapter.getName().getBytes());
            SetManufacturer("Example Devices Ltd.".getBytes());
            SetModelNumber("V1".getBytes());
            // The serial number is the adapter address without colons, so 00:11:22:33:44:55 gives
            // 001122334455.
            SetSerialNumber(adapter.getAddress().replace(":", "").getBytes());
            SetFirmwareRevision("1.0.0".getBytes());
            SetHardwareRevision("1.0.0".getBytes());
            Iap2MainStart();
        }
    }

    class ReadTask implements Runnable {
        private volatile boolean running = true;
        private byte[] readBuffer = new byte[4096];
        private ByteBuffer byteBuffer = ByteBuffer.allocate(16384 + readBuffer.length);
        /**
         * Parser position: 0 waits for the sync tag, 1 for the length and 2 for the payload. It is
         * kept between reads, so one frame can span several chunks.
         */
        private int state;
        byte[] packet = null;

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            try {
                state = 0;
                while (running) {
                    int readBytes = IapRead(readBuffer);
                    // A result of -1 is logged as the session not being ready, and the task waits
                    // five seconds and polls again instead of ending.
                    if (readBytes == -1) {
                        Log.w(TAG, "iAP session is not ready yet");
                        SystemClock.sleep(5000);
                        continue;
                    }
                    // put appends the new bytes, flip exposes everything buffered for parsing, and
                    // compact moves unparsed bytes to the front so the next read appends after
                    // them.
                    byteBuffer.put(readBuffer, 0, readBytes);
                    byteBuffer.flip();
                    parseBuffer();
                    byteBuffer.compact();
                }
            } catch (Exception e) {
                // Any exception, including the parser's length and state errors, ends the loop for
                // good. The session is marked not ready so sendTo stops sending, and the listener
                // learns of the loss only if it also implements ConnectionLostListener.
                Log.e(TAG, "Read task failed", e);
                mIsSessionReady = false;
                if (mOnReadListener instanceof Channel.ConnectionLostListener) {
                    ((Channel.ConnectionLostListener) mOnReadListener).onConnectionLost();
                }
            }
        }

        private void parseBuffer() {
            while (byteBuffer.hasRemaining()) {
                switch (state) {
                    case 0:
                        if (byteBuffer.remaining() >= 4) {
                            byte[] syncBytes = new byte[4];
                            byteBuffer.get(syncBytes, 0, 4);
                            // On a mismatch these four bytes are dropped and the state stays 0, so
                            // resynchronising moves in 4-byte steps rather than byte by byte.
                            if (syncBytes[0] == BluetoothIoThread.syncTag[0]
                                    && syncBytes[1] == BluetoothIoThread.syncTag[1]
                                    && syncBytes[2] == BluetoothIoThread.syncTag[2]
                                    && syncBytes[3] == BluetoothIoThread.syncTag[3]) {
                                state = 1;
                            }
                        } else {
                            return;
                        }
                        break;
                    case 1:
                        if (byteBuffer.remaining() >= 4) {
                            byte[] lenBytes = new byte[4];
                            byteBuffer.get(lenBytes, 0, 4);
                            int len = BluetoothIoThread.bytesToInt(lenBytes);
                            // The length is limited to 16384 bytes, so a whole payload plus one
                            // more read can fit in byteBuffer.
                            if (len < 0 || len > 16384) {
                                throw new RuntimeException("Illegal packet length: " + len);
                            }
                            // A length of 0 is accepted, but the empty payload is delivered only
                            // after more bytes arrive, because the parse loop runs only while data
                            // remains.
                            packet = new byte[len];
                            state = 2;
                        } else {
                            return;
                        }
                        break;
                    case 2:
                        if (packet == null) {
                            throw new RuntimeException("Buf not allocated, maybe incorrect packet length");
                        }
                        // A partial payload stays in byteBuffer until later reads complete it.
                        if (byteBuffer.remaining() >= packet.length) {
                            byteBuffer.get(packet);
                            if (mOnReadListener != null) {
                                mOnReadListener.onData(packet);
                            }
                            packet = null;
                            state = 0;
                        } else {
                            return;
                        }
                        break;
                    default:
                        throw new RuntimeException("Illegal state!!!");
                }
            }
        }
    }

    private IapRunLoop mIapRunLoop;
    private ReadTask mReadTask;
    private boolean mIsSessionReady;

    private Channel.ReadListener mOnReadListener;
    /**
     * Two threads, so the run loop and the read task can run at the same time.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(
            2, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "BtIosThread");
                }
            });

    public void connect() throws IOException {
        mIsSessionReady = false;
        mIapRunLoop = new IapRunLoop();
        mExecutorService.submit(mIapRunLoop);
    }

    public void start() throws IOException {
        mIsSessionReady = true;
        mReadTask = new ReadTask();
        mExecutorService.submit(mReadTask);
    }

    /**
     * Asks the native loop to shut down, stops the read loop at its next check, then interrupts
     * the pool threads.
     */
    public void stop() {
        mIapRunLoop.shutdown();
        if (mReadTask != null) {
            mReadTask.cancel();
        }
        mExecutorService.shutdownNow();
    }

    public void sendTo(byte[] data) {
        if (mIsSessionReady) {
            // Frame layout is 4 sync bytes, then 4 length bytes from intToBytes, then the payload,
            // so 10 bytes of data go out as an 18-byte frame. When the session is not ready the
            // data is dropped without notice.
            byte[] tagData = new byte[data.length + 8];
            System.arraycopy(BluetoothIoThread.syncTag, 0, tagData, 0, 4);
            System.arraycopy(BluetoothIoThread.intToBytes(data.length), 0, tagData, 4, 4);
            System.arraycopy(data, 0, tagData, 8, data.length);

            IapNWrite(tagData, tagData.length);
        }
    }

    public void setOnReadStreamListener(Channel.ReadListener onReadListener) {
        mOnReadListener = onReadListener;
    }

    public native void Init();

    public native int IapNWrite(byte[] buffer, int len);

    public native int IapRead(byte[] buffer);

    public native void Iap2MainStart();

    public native void SetMac(byte[] mac);

    public native void SetProtocolName(byte[] MacName);

    public native void SetName(byte[] name);

    public native void SetManufacturer(byte[] manufacturer);

    public native void SetModelNumber(byte[] modelNumber);

    public native void SetSerialNumber(byte[] serialNumber);

    public native void SetFirmwareRevision(byte[] firmwareRevision);

    public native void SetHardwareRevision(byte[] hardwareRevision);

    public native void SetAppTeamId(byte[] appTeamId);

    public native void ShutDown();
}
