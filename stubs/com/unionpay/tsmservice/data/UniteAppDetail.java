package com.unionpay.tsmservice.data;

import java.io.Serializable;

/**
 * Stands in for the UnionPay TSM SDK's card app in the watch's secure element (see UPTsmAddon):
 * the fields the bank-card list reads. The stand-in's watch holds none.
 */
public class UniteAppDetail implements Serializable {
    protected String appId;
    protected String appName;
    protected String appIcon;
    protected String appProviderName;
    protected String mPanId;
    protected String mPan;
    protected String sPan;
    protected String cardType;
    protected String callCenterNumber;
    protected String email;
    protected String website;
    protected String apkIcon;
    protected String apkName;
    protected String apkPackageName;
    protected String apkDownloadUrl;
    protected String apkSign;
    protected AppStatus status = new AppStatus();

    public String getAppID() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public String getAppProviderName() {
        return appProviderName;
    }

    public String getMPanId() {
        return mPanId;
    }

    public String getMPan() {
        return mPan;
    }

    public String getSPan() {
        return sPan;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCallCenterNumber() {
        return callCenterNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getApkIcon() {
        return apkIcon;
    }

    public String getApkName() {
        return apkName;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    public String getApkDownloadUrl() {
        return apkDownloadUrl;
    }

    public String getApkSign() {
        return apkSign;
    }

    public AppStatus getStatus() {
        return status;
    }
}
