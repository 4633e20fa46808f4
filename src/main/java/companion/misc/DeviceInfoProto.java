package companion.misc;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * What DeviceInfoUploader sends to the device-info collector (UploadRequest), and the version
 * item the phone and the watch publish to each other (VersionInfo).
 */
public final class DeviceInfoProto {

    private DeviceInfoProto() {
    }

    /** deviceType is 1 for a watch and 0 for a phone; locationInfo is null without a fix. */
    public static final class UploadRequest extends MessageNano {
        public String deviceId = "";
        public int deviceType;
        public VersionInfo versionInfo;
        public LocationInfo locationInfo;

        public static UploadRequest parseFrom(byte[] bytes) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new UploadRequest(), bytes);
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (MessageProto.present(deviceId)) size += CodedOutputByteBufferNano.computeStringSize(1, deviceId);
            if (deviceType != 0) size += CodedOutputByteBufferNano.computeInt32Size(2, deviceType);
            if (versionInfo != null) size += CodedOutputByteBufferNano.computeMessageSize(3, versionInfo);
            if (locationInfo != null) size += CodedOutputByteBufferNano.computeMessageSize(4, locationInfo);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (MessageProto.present(deviceId)) output.writeString(1, deviceId);
            if (deviceType != 0) output.writeInt32(2, deviceType);
            if (versionInfo != null) output.writeMessage(3, versionInfo);
            if (locationInfo != null) output.writeMessage(4, locationInfo);
        }

        @Override
        public UploadRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        deviceId = input.readString();
                        break;
                    case 16:
                        deviceType = input.readInt32();
                        break;
                    case 26:
                        if (versionInfo == null) versionInfo = new VersionInfo();
                        input.readMessage(versionInfo);
                        break;
                    case 34:
                        if (locationInfo == null) locationInfo = new LocationInfo();
                        input.readMessage(locationInfo);
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    /** The watch's (wear*) and the phone's (phone*) versions; peerId is the other side's node id. */
    public static final class VersionInfo extends MessageNano {
        public String wearModel = "";
        public String wearVersion = "";
        public String wearVersionChannel = "";
        public String wearOs = "";
        public String phoneModel = "";
        public String phoneVersion = "";
        public String phoneOs = "";
        public String peerId = "";

        public static VersionInfo parseFrom(byte[] bytes) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new VersionInfo(), bytes);
        }

        private String[] fields() {
            return new String[] {wearModel, wearVersion, wearVersionChannel, wearOs,
                    phoneModel, phoneVersion, phoneOs, peerId};
        }

        @Override
        protected int computeSerializedSize() {
            return stringsSize(fields());
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            writeStrings(output, fields());
        }

        @Override
        public VersionInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        wearModel = input.readString();
                        break;
                    case 18:
                        wearVersion = input.readString();
                        break;
                    case 26:
                        wearVersionChannel = input.readString();
                        break;
                    case 34:
                        wearOs = input.readString();
                        break;
                    case 42:
                        phoneModel = input.readString();
                        break;
                    case 50:
                        phoneVersion = input.readString();
                        break;
                    case 58:
                        phoneOs = input.readString();
                        break;
                    case 66:
                        peerId = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    /** The last known place; latitude and longitude in the map's (BD-09) coordinates. */
    public static final class LocationInfo extends MessageNano {
        public String country = "";
        public String province = "";
        public String city = "";
        public String county = "";
        public String address = "";
        public String detailAddress = "";
        public double latitude;
        public double longitude;

        public static LocationInfo parseFrom(byte[] bytes) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new LocationInfo(), bytes);
        }

        private String[] fields() {
            return new String[] {country, province, city, county, address, detailAddress};
        }

        @Override
        protected int computeSerializedSize() {
            int size = stringsSize(fields());
            if (latitude != 0) size += CodedOutputByteBufferNano.computeDoubleSize(7, latitude);
            if (longitude != 0) size += CodedOutputByteBufferNano.computeDoubleSize(8, longitude);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            writeStrings(output, fields());
            if (latitude != 0) output.writeDouble(7, latitude);
            if (longitude != 0) output.writeDouble(8, longitude);
        }

        @Override
        public LocationInfo mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        country = input.readString();
                        break;
                    case 18:
                        province = input.readString();
                        break;
                    case 26:
                        city = input.readString();
                        break;
                    case 34:
                        county = input.readString();
                        break;
                    case 42:
                        address = input.readString();
                        break;
                    case 50:
                        detailAddress = input.readString();
                        break;
                    case 57:
                        latitude = input.readDouble();
                        break;
                    case 65:
                        longitude = input.readDouble();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    /** Field i + 1 holds values[i]; empty strings are left out, as nano does. */
    private static int stringsSize(String[] values) {
        int size = 0;
        for (int i = 0; i < values.length; i++) {
            if (MessageProto.present(values[i])) size += CodedOutputByteBufferNano.computeStringSize(i + 1, values[i]);
        }
        return size;
    }

    private static void writeStrings(CodedOutputByteBufferNano output, String[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            if (MessageProto.present(values[i])) output.writeString(i + 1, values[i]);
        }
    }
}
