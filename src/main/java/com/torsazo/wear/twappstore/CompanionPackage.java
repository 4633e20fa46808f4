package com.torsazo.wear.twappstore;

/**
 * An app installed on the phone, as the watch's app store lists it: what CompanionPackageFactory
 * reads from PackageManager, and whether the phone is in AW compat mode.
 */
public class CompanionPackage {
    public String packageName;
    public String label;
    public int versionCode;
    public String versionName;
    public boolean compatMode;
}
