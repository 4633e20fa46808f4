/*
 * Contract for a message client that reports its transport type and sends a byte body to a url.
 */
package com.torsazo.wear.client;

public interface MessageClientInterface {
    public enum ClientType {
        NONE,
        MMS_BT,
        MMS_BLE,
        LOCAL,
    }

    public ClientType getType();

    public void sendMessage(String url, byte[] body);
}
