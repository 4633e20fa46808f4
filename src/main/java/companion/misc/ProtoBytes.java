package companion.misc;

import com.google.protobuf.nano.MessageNano;

/** Encodes a message to its wire bytes. */
public final class ProtoBytes {

    private ProtoBytes() {
    }

    public static byte[] toByteArray(MessageNano message) {
        return MessageNano.toByteArray(message);
    }
}
