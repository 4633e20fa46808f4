package companion.misc;

import java.util.LinkedHashMap;
import java.util.Map;

/** The content of a data item: its path (wear:/path), version (send deadline), data and assets. */
public class DataItemContent {
    private final String path;
    private long version;
    private byte[] data;
    private final Map<String, Asset2> assets = new LinkedHashMap<>();

    public DataItemContent(String path, long version) {
        this.path = path;
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public String getUri() {
        return path;
    }

    public long getVersion() {
        return version;
    }

    public long getExpiry() {
        return version;
    }

    public void setExpiry(long expiry) {
        this.version = expiry;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Map<String, Asset2> getAssets() {
        return assets;
    }

    public Asset2 getAsset(String key) {
        return assets.get(key);
    }

    public void putAsset(String key, Asset2 asset) {
        assets.put(key, asset);
    }

    public void clearAssets() {
        assets.clear();
    }
}
