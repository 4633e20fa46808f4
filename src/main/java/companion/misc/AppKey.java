/*
 * Interns package-name and signature pairs so that equal keys resolve to one shared instance, kept
 * in a bounded LRU cache. equals and hashCode compare both fields, which is what lets a freshly
 * built key find the cached instance equal to it.
 */
package companion.misc;

import android.text.TextUtils;
import android.util.LruCache;

public class AppKey {
    public final String packageName;
    public final String signature;
    /**
     * Holds at most 100 keys; an evicted key is rebuilt and cached again on its next lookup, so
     * identity is shared only while the entry stays cached.
     */
    private final static LruCache<AppKey, AppKey> cache = new LruCache<>(100);

    private AppKey(String packageName, String signature) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("TextUtils.isEmpty(mPackageName) = true");
        } else if (TextUtils.isEmpty(signature)) {
            throw new IllegalArgumentException("TextUtils.isEmpty(signature) = true");
        } else {
            this.packageName = packageName;
            this.signature = signature;
        }
    }

    /**
     * Validation runs in the constructor before the cache lookup, so an empty package name or
     * signature throws even if an equal key were cached.
     */
    public static AppKey of(String packageName, String signature) {
        synchronized (cache) {
            AppKey key = new AppKey(packageName, signature);
            AppKey existing = cache.get(key);
            if (null == existing) {
                cache.put(key, key);
                existing = key;
            }
            return existing;
        }
    }

    public boolean equals(Object other) {
        return other == this || other instanceof AppKey && this.packageName.equals(((AppKey)other).packageName) && this.signature.equals(((AppKey)other).signature);
    }

    public int hashCode() {
        return this.packageName.hashCode() * 37 + 23273 + this.signature.hashCode();
    }

    public String toString() {
        return String.format("AppKey[%s,%s]", packageName, signature);
    }
}
