package companion.misc;

import android.os.Bundle;

import com.torsazo.android.wearable.Asset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Typed values by key, the content of a data item or a message. toBytes keeps each value's type:
 * a version byte, the entry count, then per entry (in key order) the key, a type tag and the value.
 * An asset is written as a reference: the key under which the request carries it (its path in the
 * map, nested keys joined by "/") and its digest (the id the asset store gives its bytes). DataMapItem resolves the reference
 * against the item's assets; parse alone resolves only a digest.
 */
public class DataMap {
    private static final int VERSION = 1;

    private static final byte T_NULL = 0;
    private static final byte T_STRING = 1;
    private static final byte T_INT = 2;
    private static final byte T_LONG = 3;
    private static final byte T_FLOAT = 4;
    private static final byte T_BOOLEAN = 5;
    private static final byte T_BYTES = 6;
    private static final byte T_LONG_ARRAY = 7;
    private static final byte T_STRING_ARRAY = 8;
    private static final byte T_ASSET = 9;
    private static final byte T_DATA_MAP = 10;
    private static final byte T_DATA_MAP_LIST = 11;

    private final TreeMap<String, Object> values = new TreeMap<>();

    public DataMap() {
    }

    /** Null for null or malformed bytes. */
    public static DataMap parse(byte[] bytes) {
        return fromBytes(bytes, null);
    }

    public static DataMap fromByteArray(byte[] bytes) {
        return parse(bytes);
    }

    /**
     * Decodes bytes of toBytes; asset references are looked up in assets (reference key to asset),
     * then by their digest. Null for null or malformed bytes.
     */
    static DataMap fromBytes(byte[] bytes, Map<String, Asset> assets) {
        if (bytes == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            if (in.readUnsignedByte() != VERSION) {
                return null;
            }
            DataMap map = read(in, assets);
            return in.available() == 0 ? map : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, int value) {
        values.put(key, value);
    }

    public void put(String key, long value) {
        values.put(key, value);
    }

    public void put(String key, float value) {
        values.put(key, value);
    }

    public void put(String key, boolean value) {
        values.put(key, value);
    }

    public void put(String key, byte[] value) {
        values.put(key, value);
    }

    public void put(String key, long[] value) {
        values.put(key, value);
    }

    public void put(String key, String[] value) {
        values.put(key, value);
    }

    public void put(String key, Asset value) {
        values.put(key, value);
    }

    public void put(String key, DataMap value) {
        values.put(key, value);
    }

    public void put(String key, ArrayList<DataMap> value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void putFloat(String key, float value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putBlob(String key, byte[] value) {
        put(key, value);
    }

    public void putAsset(String key, Asset value) {
        put(key, value);
    }

    public void putDataMap(String key, DataMap value) {
        put(key, value);
    }

    /** The value as stored, or null. */
    public Object getObject(String key) {
        return values.get(key);
    }

    /** Like Bundle: a missing key or a value of another type gives the default. */
    public String getString(String key) {
        return get(key, String.class, null);
    }

    public int getInt(String key) {
        return get(key, Integer.class, 0);
    }

    public long getLong(String key) {
        return get(key, Long.class, 0L);
    }

    public boolean getBoolean(String key) {
        return get(key, Boolean.class, false);
    }

    public byte[] getBytes(String key) {
        return get(key, byte[].class, null);
    }

    public Asset getAsset(String key) {
        return get(key, Asset.class, null);
    }

    public DataMap getDataMap(String key) {
        return get(key, DataMap.class, null);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapList(String key) {
        return get(key, ArrayList.class, null);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public int size() {
        return values.size();
    }

    public Object remove(String key) {
        return values.remove(key);
    }

    public byte[] toBytes() {
        return encode(null);
    }

    /** The same bytes as toBytes (CalendarSyncIntentService sets them as the item's data). */
    public byte[] toMap() {
        return toBytes();
    }

    /**
     * The bytes, with every asset collected into assets under its reference key (nested keys
     * joined by "/"), as a put request carries them.
     */
    byte[] encode(Map<String, Asset> assets) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(VERSION);
            write(out, "", assets);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Nested maps become Bundles, lists of maps ArrayLists of Bundles, assets stay Parcelables. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null || value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof byte[]) {
                bundle.putByteArray(key, (byte[]) value);
            } else if (value instanceof long[]) {
                bundle.putLongArray(key, (long[]) value);
            } else if (value instanceof String[]) {
                bundle.putStringArray(key, (String[]) value);
            } else if (value instanceof Asset) {
                bundle.putParcelable(key, (Asset) value);
            } else if (value instanceof DataMap) {
                bundle.putBundle(key, ((DataMap) value).toBundle());
            } else {
                ArrayList<Bundle> list = new ArrayList<>();
                for (Object map : (ArrayList<?>) value) {
                    list.add(((DataMap) map).toBundle());
                }
                bundle.putParcelableArrayList(key, list);
            }
        }
        return bundle;
    }

    private <T> T get(String key, Class<T> type, T fallback) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : fallback;
    }

    private void write(DataOutputStream out, String prefix, Map<String, Asset> assets) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String path = prefix + entry.getKey();
            Object value = entry.getValue();
            out.writeUTF(entry.getKey());
            if (value == null) {
                out.writeByte(T_NULL);
            } else if (value instanceof String) {
                out.writeByte(T_STRING);
                writeString(out, (String) value);
            } else if (value instanceof Integer) {
                out.writeByte(T_INT);
                out.writeInt((Integer) value);
            } else if (value instanceof Long) {
                out.writeByte(T_LONG);
                out.writeLong((Long) value);
            } else if (value instanceof Float) {
                out.writeByte(T_FLOAT);
                out.writeFloat((Float) value);
            } else if (value instanceof Boolean) {
                out.writeByte(T_BOOLEAN);
                out.writeBoolean((Boolean) value);
            } else if (value instanceof byte[]) {
                out.writeByte(T_BYTES);
                out.writeInt(((byte[]) value).length);
                out.write((byte[]) value);
            } else if (value instanceof long[]) {
                out.writeByte(T_LONG_ARRAY);
                out.writeInt(((long[]) value).length);
                for (long l : (long[]) value) {
                    out.writeLong(l);
                }
            } else if (value instanceof String[]) {
                out.writeByte(T_STRING_ARRAY);
                out.writeInt(((String[]) value).length);
                for (String s : (String[]) value) {
                    out.writeBoolean(s != null);
                    if (s != null) {
                        writeString(out, s);
                    }
                }
            } else if (value instanceof Asset) {
                Asset asset = (Asset) value;
                out.writeByte(T_ASSET);
                out.writeUTF(path);
                String digest = digest(asset);
                out.writeUTF(digest != null ? digest : "");
                if (assets != null) {
                    assets.put(path, asset);
                }
            } else if (value instanceof DataMap) {
                out.writeByte(T_DATA_MAP);
                ((DataMap) value).write(out, path + "/", assets);
            } else {
                ArrayList<?> list = (ArrayList<?>) value;
                out.writeByte(T_DATA_MAP_LIST);
                out.writeInt(list.size());
                for (int i = 0; i < list.size(); i++) {
                    ((DataMap) list.get(i)).write(out, path + "/" + i + "/", assets);
                }
            }
        }
    }

    private static DataMap read(DataInputStream in, Map<String, Asset> assets) throws IOException {
        DataMap map = new DataMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            byte type = in.readByte();
            switch (type) {
                case T_NULL:
                    map.values.put(key, null);
                    break;
                case T_STRING:
                    map.values.put(key, readString(in));
                    break;
                case T_INT:
                    map.values.put(key, in.readInt());
                    break;
                case T_LONG:
                    map.values.put(key, in.readLong());
                    break;
                case T_FLOAT:
                    map.values.put(key, in.readFloat());
                    break;
                case T_BOOLEAN:
                    map.values.put(key, in.readBoolean());
                    break;
                case T_BYTES: {
                    byte[] data = new byte[length(in)];
                    in.readFully(data);
                    map.values.put(key, data);
                    break;
                }
                case T_LONG_ARRAY: {
                    long[] data = new long[length(in)];
                    for (int j = 0; j < data.length; j++) {
                        data[j] = in.readLong();
                    }
                    map.values.put(key, data);
                    break;
                }
                case T_STRING_ARRAY: {
                    String[] data = new String[length(in)];
                    for (int j = 0; j < data.length; j++) {
                        data[j] = in.readBoolean() ? readString(in) : null;
                    }
                    map.values.put(key, data);
                    break;
                }
                case T_ASSET: {
                    String ref = in.readUTF();
                    String digest = in.readUTF();
                    Asset asset = assets != null ? assets.get(ref) : null;
                    if (asset == null && !digest.isEmpty()) {
                        asset = Asset.createFromRef(digest);
                    }
                    map.values.put(key, asset);
                    break;
                }
                case T_DATA_MAP:
                    map.values.put(key, read(in, assets));
                    break;
                case T_DATA_MAP_LIST: {
                    int size = length(in);
                    ArrayList<DataMap> list = new ArrayList<>(size);
                    for (int j = 0; j < size; j++) {
                        list.add(read(in, assets));
                    }
                    map.values.put(key, list);
                    break;
                }
                default:
                    throw new IOException("unknown type " + type);
            }
        }
        return map;
    }

    private static int length(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("bad length " + length);
        }
        return length;
    }

    /** Strings go as UTF-8 with a length, as writeUTF stops at 64 KiB. */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] utf8 = s.getBytes("UTF-8");
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] utf8 = new byte[length(in)];
        in.readFully(utf8);
        return new String(utf8, "UTF-8");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataMap) || ((DataMap) o).values.size() != values.size()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object other = ((DataMap) o).values.get(entry.getKey());
            if (!((DataMap) o).values.containsKey(entry.getKey()) || !valueEquals(entry.getValue(), other)) {
                return false;
            }
        }
        return true;
    }

    /** Arrays by content, assets by digest (the asset id the store gives their bytes). */
    private static boolean valueEquals(Object a, Object b) {
        if (a instanceof Asset && b instanceof Asset) {
            String digest = digest((Asset) a);
            return a == b || digest != null && digest.equals(digest((Asset) b));
        }
        return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
    }

    /** The stored asset's id, or the id its bytes will get; null for an asset read from a descriptor. */
    private static String digest(Asset asset) {
        if (asset.getDigest() != null) {
            return asset.getDigest();
        }
        return asset.getData() != null ? AssetService.hashBytes(asset.getData()) : null;
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        return "DataMap" + values.keySet();
    }
}
