/*
 * Callback for each complete command rebuilt by the reader, called on the reader's own thread.
 */
package companion.misc;

public interface PacketListener {
    void onPacket(MessageProto.Command command);
}
