package com.torsazo.companion.bean;

/**
 * The JSON body of a watch-face message between the phone and the watch (fastjson bean):
 * message holds the face's name, a third-party face list or a package name to switch to,
 * diyBackgroundIndex the digital face's background and packageName a removed face's package
 * ("package:&lt;pkg&gt;").
 */
public class WatchFaceMessage {
    private String message;
    private String diyBackgroundIndex;
    private String packageName;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDiyBackgroundIndex() {
        return diyBackgroundIndex;
    }

    public void setDiyBackgroundIndex(String diyBackgroundIndex) {
        this.diyBackgroundIndex = diyBackgroundIndex;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
