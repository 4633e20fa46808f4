/*
 * Holds one RFCOMM socket and its streams in static fields, so every instance reads and writes the
 * connection that init last installed. A failed read or write sets a shared flag and reports the
 * loss to the IosBluetoothServer. After that, reads return null and writes return -1 until init
 * runs again and clears the flag.
 */
package com.torsazo.android.node.bluetooth.ios;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import companion.misc.IosBluetoothServer;

public class BluetoothProvider {
    private static final String TAG = "BluetoothProvider";
    private static final int BUF_SIZE = 2050;

    private static BluetoothSocket mmSocket;
    private static InputStream mmInStream = null;
    private static OutputStream mmOutStream = null;
    private static IosBluetoothServer mBluetoothServer;
    private static boolean mIsFailed;

    //do nothing, use static methord init to initialize
    public BluetoothProvider() {
    }

    public static void init(BluetoothSocket mSocket, InputStream in, OutputStream out,
                            IosBluetoothServer bluetoothServer) {
        mmSocket = mSocket;
        mmInStream = in;
        mmOutStream = out;
        mBluetoothServer = bluetoothServer;
        mIsFailed = false;
    }

    public static void closeSocket() {
        if (mmSocket != null) {
            try {
                mmSocket.close();
                // The field is cleared only when close succeeds; if close throws, the old socket
                // stays referenced.
                mmSocket = null;
            } catch (IOException e) {
                Log.e(TAG, "Error when clsoing socket", e);
            }
        }
    }

    /**
     * Shared read buffer: each successful readRfcomm returns this same array, so the next read
     * overwrites data a caller may still hold.
     */
    private static byte[] mBuffer = new byte[BUF_SIZE];

    /**
     * Returns 0 once the buffer is written, and -1 when the link is flagged failed, the socket
     * reports disconnected, or the write throws.
     */
    public int writeRfcomm(byte[] buffer) {
        int ret = -1;

        if (mIsFailed) {
            Log.w(TAG, "writerfcomm even though it's failed");
            return ret;
        }
        try {
            if (mmSocket != null && !mmSocket.isConnected()) {
                Log.i(TAG, "rfcomm is not connected");
                return ret;
            }
            mmOutStream.write(buffer);
            ret = 0;
        } catch (IOException e) {
            Log.e(TAG, "write error", e);
            mIsFailed = true;
            mBluetoothServer.onConnectionLost();
        }
        return ret;
    }

    public byte[] readRfcomm() {
        byte[] ret = null;

        if (mIsFailed) {
            Log.w(TAG, "readrfcomm even though it's failed");
            return ret;
        }

        if (mmSocket == null || !mmSocket.isConnected()) {
            Log.i(TAG, "rfcomm is not connected");
            return ret;
        }

        try {
            mmInStream = mmSocket.getInputStream();
            // The payload goes in from offset 2, which leaves two bytes for the length prefix, so
            // each call reads at most 2048 bytes.
            int count = mmInStream.read(mBuffer, 2, BUF_SIZE - 2);
            if (count == -1) {
                Log.e(TAG, "rfcomm read  is -1");
                mIsFailed = true;
                mBluetoothServer.onConnectionLost();
                return ret;
            }
            // The count is stored big-endian: for 300 bytes read, byte 0 is 0x01 and byte 1 is
            // 0x2C. The array is always 2050 long, so callers must use this prefix rather than the
            // array length.
            mBuffer[0] = (byte) ((count >> 8) & 0xFF);
            mBuffer[1] = (byte) (count & 0xFF);
            ret = mBuffer;
        } catch (IOException e) {
            Log.e(TAG, "rfcomm read exception", e);
            mIsFailed = true;
            mBluetoothServer.onConnectionLost();
        }
        return ret;
    }

    public void onIapConnectionStatus(int deviceID) {
        Log.i(TAG, "onIapConnectionStatus: " + deviceID);
        // Only an id of 1000 starts the iAP transport; any other value is handled as a lost
        // connection.
        if (deviceID == 1000) {
            mBluetoothServer.startIapTransport();
        } else {
            mBluetoothServer.onConnectionLost();
        }
    }
}
