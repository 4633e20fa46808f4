package companion.misc;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/** A push message as the push server sends it over MQTT (hub path "Push"). */
public final class PushMessageProtos {

    private PushMessageProtos() {
    }

    /**
     * packageName and userName name the receiving app and user; pushId is unique per message;
     * expireTime is in wall-clock ms (0 = never); forward asks the phone to relay it to the watch.
     */
    public static final class PushMessage extends MessageNano {
        public String packageName = "";
        public String userName = "";
        public String pushId = "";
        public String content = "";
        public long expireTime;
        public boolean forward;

        public static PushMessage parseFrom(byte[] bytes) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new PushMessage(), bytes);
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (MessageProto.present(packageName)) size += CodedOutputByteBufferNano.computeStringSize(1, packageName);
            if (MessageProto.present(userName)) size += CodedOutputByteBufferNano.computeStringSize(2, userName);
            if (MessageProto.present(pushId)) size += CodedOutputByteBufferNano.computeStringSize(3, pushId);
            if (MessageProto.present(content)) size += CodedOutputByteBufferNano.computeStringSize(4, content);
            if (expireTime != 0) size += CodedOutputByteBufferNano.computeInt64Size(5, expireTime);
            if (forward) size += CodedOutputByteBufferNano.computeBoolSize(6, forward);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (MessageProto.present(packageName)) output.writeString(1, packageName);
            if (MessageProto.present(userName)) output.writeString(2, userName);
            if (MessageProto.present(pushId)) output.writeString(3, pushId);
            if (MessageProto.present(content)) output.writeString(4, content);
            if (expireTime != 0) output.writeInt64(5, expireTime);
            if (forward) output.writeBool(6, forward);
        }

        @Override
        public PushMessage mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        packageName = input.readString();
                        break;
                    case 18:
                        userName = input.readString();
                        break;
                    case 26:
                        pushId = input.readString();
                        break;
                    case 34:
                        content = input.readString();
                        break;
                    case 40:
                        expireTime = input.readInt64();
                        break;
                    case 48:
                        forward = input.readBool();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }
}
