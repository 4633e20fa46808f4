package companion.misc;

import com.torsazo.android.wearable.internal.DataItemAssetParcelable;

/** One stored asset of one app: equal when the app and the asset id are equal. */
public class AssetKey {
    public final AppKey appKey;
    /** The same AppKey as appKey. */
    public final AppKey node;
    public final Asset2 asset;

    public AssetKey(AppKey appKey, Asset2 asset) {
        this.appKey = appKey;
        this.node = appKey;
        this.asset = asset;
    }

    public static AssetKey of(AppKey appKey, String id) {
        return new AssetKey(appKey, new DataItemAssetParcelable(1, id, null));
    }

    public static AssetKey create(AppKey appKey, String id) {
        return of(appKey, id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AssetKey)) {
            return false;
        }
        AssetKey other = (AssetKey) o;
        return appKey.equals(other.appKey) && asset.getId().equals(other.asset.getId());
    }

    @Override
    public int hashCode() {
        return appKey.hashCode() * 31 + asset.getId().hashCode();
    }

    @Override
    public String toString() {
        return "AssetKey[" + appKey.packageName + ", " + asset.getId() + "]";
    }
}
