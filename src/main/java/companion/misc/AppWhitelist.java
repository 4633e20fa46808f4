/*
 * Decides whether two apps count as the same, based on a fixed set of platform package names and a
 * fixed set of signature hashes filled once at class load. isSignedMatch is the main check: any
 * two listed packages match regardless of signature; otherwise the package names must be equal and
 * so must the signatures. isSameApp treats every listed package as one app.
 */
package companion.misc;

import java.util.HashSet;
import java.util.Set;

public class AppWhitelist {
    /**
     * Only the static initializer adds to these sets, so later reads see fixed content.
     */
    private final static Set<String> systemPackages = new HashSet<>();
    private final static Set<String> systemSignatures = new HashSet<>();

    static {
        systemPackages.add("com.torsazo.companion");
        systemPackages.add("com.torsazo.companion.global");

        systemPackages.add("com.torsazo.ticwear.home");
        systemPackages.add("com.torsazo.android");
        systemPackages.add("com.torsazo.ticwear.timer");
        systemPackages.add("com.torsazo.ticwear.alarm");
        systemPackages.add("com.torsazo.ticwear.stopwatch");
        systemPackages.add("com.torsazo.ticwear.watchface");
        systemPackages.add("com.torsazo.ticwear.calendar");
        systemPackages.add("com.torsazo.ticwear.systemupdate");
        systemPackages.add("com.torsazo.ticwear.psplay");
        systemPackages.add("com.torsazo.ticwear.player");
        systemPackages.add("com.torsazo.ticwear.settings");
        systemPackages.add("com.torsazo.ticwear.setup");
        systemPackages.add("com.torsazo.ticwear.recorder");
        systemPackages.add("com.torsazo.ticwear.dialer");
        systemPackages.add("com.torsazo.ticwear.filetransfer");
        systemPackages.add("com.torsazo.ticwear.locationservice");
        systemPackages.add("com.torsazo.ticwear.pay");
        systemPackages.add("com.torsazo.ticwear.health");
        systemPackages.add("com.torsazo.fitness");
        systemPackages.add("com.torsazo.ticwear.appstore");
        systemPackages.add("com.torsazo.ticwear.watchface.market");
        systemPackages.add("com.torsazo.ticwear.lpa");

        systemSignatures.add("06cac910fdbd67398c0bb8e297ef679dea589f61");
        systemSignatures.add("e8c5e2f5fabebe5670eaa4593fcfa645deb6af0d");
    }

    /**
     * Worked cases: requester and target both listed return true before signatures are compared;
     * the same unlisted package with equal signatures returns true, with different signatures logs
     * a warning and returns false; two different unlisted packages return false with no log.
     */
    public static boolean isSignedMatch(AppKey requester, AppKey target) {
        if (isSystemApp(requester) && isSystemApp(target)) {
            return true;
        }
        // The case where both packages are listed has already returned, so here isSameApp reduces
        // to plain equality of package names.
        if (isSameApp(requester.packageName, target.packageName)) {
            boolean matched = false;
            if (requester.signature != null && target.signature != null) {
                matched = requester.signature.equals(target.signature);
            }
            if (!matched) {
                Logger2.warn("AppKeyRegister", "signature mismatch for package " + requester.packageName);
            }
            return matched;
        }
        return false;
    }

    public static boolean isSameApp(String app1, String app2) {
        boolean ret = false;
        if (systemPackages.contains(app1) && systemPackages.contains(app2)) {
            ret = true;
        } else {
            ret = app1.equals(app2);
        }

        return ret;
    }

    /**
     * Membership is decided by package name alone; the signature is only logged.
     */
    public static boolean isSystemApp(AppKey target) {
        if (systemPackages.contains(target.packageName)) {
            Logger2.info("SystemAppInfo",
                    "Package: " + target.packageName + ", Signature: " + target.signature);
            return true;
        }

        return false;
    }

    public static boolean isSystemPackage(String packageName) {
        return systemPackages.contains(packageName);
    }
}
