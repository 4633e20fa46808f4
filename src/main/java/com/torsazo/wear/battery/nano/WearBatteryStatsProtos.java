package com.torsazo.wear.battery.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

/**
 * The watch's battery stats, its answer to /companion/get_battery_stats and the phone's stats
 * file: the current level and charge state with the predicted times (ms), the level history and
 * the usage per drain (the README lists the field numbers).
 */
public final class WearBatteryStatsProtos {

    private WearBatteryStatsProtos() {
    }

    private static <T> T[] append(T[] array, T item) {
        T[] grown = Arrays.copyOf(array, array.length + 1);
        grown[array.length] = item;
        return grown;
    }

    public static final class WearBatteryStats extends MessageNano {
        public int curLevel;
        public boolean isCharging;
        public long chargeTimeRemain;
        public long batteryTimeRemain;
        public BatteryHistory[] batteryHistory = new BatteryHistory[0];
        public AppUsage[] appUsage = new AppUsage[0];

        public static WearBatteryStats parseFrom(byte[] bytes) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new WearBatteryStats(), bytes);
        }

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (curLevel != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, curLevel);
            if (isCharging) size += CodedOutputByteBufferNano.computeBoolSize(2, isCharging);
            if (chargeTimeRemain != 0) size += CodedOutputByteBufferNano.computeInt64Size(3, chargeTimeRemain);
            if (batteryTimeRemain != 0) size += CodedOutputByteBufferNano.computeInt64Size(4, batteryTimeRemain);
            for (BatteryHistory history : batteryHistory) {
                size += CodedOutputByteBufferNano.computeMessageSize(5, history);
            }
            for (AppUsage usage : appUsage) {
                size += CodedOutputByteBufferNano.computeMessageSize(6, usage);
            }
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (curLevel != 0) output.writeInt32(1, curLevel);
            if (isCharging) output.writeBool(2, isCharging);
            if (chargeTimeRemain != 0) output.writeInt64(3, chargeTimeRemain);
            if (batteryTimeRemain != 0) output.writeInt64(4, batteryTimeRemain);
            for (BatteryHistory history : batteryHistory) {
                output.writeMessage(5, history);
            }
            for (AppUsage usage : appUsage) {
                output.writeMessage(6, usage);
            }
        }

        @Override
        public WearBatteryStats mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        curLevel = input.readInt32();
                        break;
                    case 16:
                        isCharging = input.readBool();
                        break;
                    case 24:
                        chargeTimeRemain = input.readInt64();
                        break;
                    case 32:
                        batteryTimeRemain = input.readInt64();
                        break;
                    case 42: {
                        BatteryHistory history = new BatteryHistory();
                        input.readMessage(history);
                        batteryHistory = append(batteryHistory, history);
                        break;
                    }
                    case 50: {
                        AppUsage usage = new AppUsage();
                        input.readMessage(usage);
                        appUsage = append(appUsage, usage);
                        break;
                    }
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    /** One sample of the level (0-100) at time (ms since the epoch). */
    public static final class BatteryHistory extends MessageNano {
        public int level;
        public long time;

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (level != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, level);
            if (time != 0) size += CodedOutputByteBufferNano.computeInt64Size(2, time);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (level != 0) output.writeInt32(1, level);
            if (time != 0) output.writeInt64(2, time);
        }

        @Override
        public BatteryHistory mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        level = input.readInt32();
                        break;
                    case 16:
                        time = input.readInt64();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }

    /** One drain: its type (7 is an app, by uid), its shares and the package that drained most. */
    public static final class AppUsage extends MessageNano {
        public int draintype;
        public float percentOfTotal;
        public float percentOfMax;
        public String packageLabel = "";
        public String packageWithHighestDrain = "";
        public long uid;

        @Override
        protected int computeSerializedSize() {
            int size = 0;
            if (draintype != 0) size += CodedOutputByteBufferNano.computeInt32Size(1, draintype);
            if (percentOfTotal != 0f) size += CodedOutputByteBufferNano.computeFloatSize(2, percentOfTotal);
            if (percentOfMax != 0f) size += CodedOutputByteBufferNano.computeFloatSize(3, percentOfMax);
            if (!packageLabel.isEmpty()) size += CodedOutputByteBufferNano.computeStringSize(4, packageLabel);
            if (!packageWithHighestDrain.isEmpty()) {
                size += CodedOutputByteBufferNano.computeStringSize(5, packageWithHighestDrain);
            }
            if (uid != 0) size += CodedOutputByteBufferNano.computeInt64Size(6, uid);
            return size;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (draintype != 0) output.writeInt32(1, draintype);
            if (percentOfTotal != 0f) output.writeFloat(2, percentOfTotal);
            if (percentOfMax != 0f) output.writeFloat(3, percentOfMax);
            if (!packageLabel.isEmpty()) output.writeString(4, packageLabel);
            if (!packageWithHighestDrain.isEmpty()) output.writeString(5, packageWithHighestDrain);
            if (uid != 0) output.writeInt64(6, uid);
        }

        @Override
        public AppUsage mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 8:
                        draintype = input.readInt32();
                        break;
                    case 21:
                        percentOfTotal = input.readFloat();
                        break;
                    case 29:
                        percentOfMax = input.readFloat();
                        break;
                    case 34:
                        packageLabel = input.readString();
                        break;
                    case 42:
                        packageWithHighestDrain = input.readString();
                        break;
                    case 48:
                        uid = input.readInt64();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) return this;
                        break;
                }
            }
        }
    }
}
