package companion.misc;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/** The envelope of a push message forwarded between phone and watch. */
public final class MessageProtos {

    private MessageProtos() {
    }

    /** id: the sender's stored id, returned in the ack; data: the forwarded PushMessage. */
    public static final class Message2 extends MessageNano {
        public int id;
        public byte[] data = WireFormatNano.EMPTY_BYTES;

        public static Message2 parseFrom(byte[] bytes) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Message2(), bytes);
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (id != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, id);
            if (MessageProto.present(data)) size += CodedOutputByteBufferNano.computeBytesSize(2, data);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (id != 0) output.writeInt32(1, id);
            if (MessageProto.present(data)) output.writeBytes(2, data);
        }

        @Override
        public Message2 mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                if (tag == 0) {
                    return this;
                } else if (tag == 8) {
                    id = input.readInt32();
                } else if (tag == 18) {
                    data = input.readBytes();
                } else if (!WireFormatNano.parseUnknownField(input, tag)) {
                    return this;
                }
            }
        }
    }
}
