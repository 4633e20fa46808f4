package companion.misc;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/** The body the push service posts to the register endpoint. */
public final class RegisterProtos {

    private RegisterProtos() {
    }

    /** action 0 registers userName of packageName on deviceId, action 1 unregisters the package. */
    public static final class RegisterRequest extends MessageNano {
        public String deviceId = "";
        public int action;
        public String packageName = "";
        public String userName = "";

        public static RegisterRequest parseFrom(byte[] bytes) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new RegisterRequest(), bytes);
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (MessageProto.present(deviceId)) size += CodedOutputByteBufferNano.computeStringSize(1, deviceId);
            if (action != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, action);
            if (MessageProto.present(packageName)) size += CodedOutputByteBufferNano.computeStringSize(3, packageName);
            if (MessageProto.present(userName)) size += CodedOutputByteBufferNano.computeStringSize(4, userName);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (MessageProto.present(deviceId)) output.writeString(1, deviceId);
            if (action != 0) output.writeInt32(2, action);
            if (MessageProto.present(packageName)) output.writeString(3, packageName);
            if (MessageProto.present(userName)) output.writeString(4, userName);
        }

        @Override
        public RegisterRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        deviceId = input.readString();
                        break;
                    case 16:
                        action = input.readInt32();
                        break;
                    case 26:
                        packageName = input.readString();
                        break;
                    case 34:
                        userName = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }
}
