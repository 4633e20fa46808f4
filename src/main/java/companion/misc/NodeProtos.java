package companion.misc;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Messages of the mock transport (role 5003): an Envelope of a type (1 = a Command) and a payload;
 * a Command is named, e.g. "stop" or "stop-remote".
 */
public final class NodeProtos {

    private NodeProtos() {
    }

    /** An immutable run of bytes. */
    public static final class Bytes {
        private final byte[] bytes;

        public Bytes(byte[] bytes) {
            this.bytes = bytes.clone();
        }

        public byte[] toByteArray() {
            return bytes.clone();
        }
    }

    public static final class Envelope extends MessageNano {
        private int type;
        private byte[] payload = WireFormatNano.EMPTY_BYTES;

        public static Envelope parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Envelope(), data);
        }

        public int getType() {
            return type;
        }

        public byte[] getPayload() {
            return payload;
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (type != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, type);
            if (payload.length > 0) size += CodedOutputByteBufferNano.computeBytesSize(2, payload);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (type != 0) output.writeInt32(1, type);
            if (payload.length > 0) output.writeBytes(2, payload);
        }

        @Override
        public Envelope mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                } else if (tag == 8) {
                    type = input.readInt32();
                } else if (tag == 18) {
                    payload = input.readBytes();
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }
    }

    public static final class Command extends MessageNano {
        public Bytes name = new Bytes(WireFormatNano.EMPTY_BYTES);

        public static Command parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Command(), data);
        }

        @Override
        protected int computeSerializedSize() {
            byte[] bytes = name.toByteArray();
            return bytes.length > 0 ? CodedOutputByteBufferNano.computeBytesSize(1, bytes) : 0;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            byte[] bytes = name.toByteArray();
            if (bytes.length > 0) output.writeBytes(1, bytes);
        }

        @Override
        public Command mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                } else if (tag == 10) {
                    name = new Bytes(input.readBytes());
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }
    }
}
