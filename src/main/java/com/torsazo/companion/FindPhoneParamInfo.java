package com.torsazo.companion;

/** The watch's find-phone request, {"mFindPhoneOn": true|false} (parsed with JsonUtils). */
public class FindPhoneParamInfo {
    public boolean mFindPhoneOn;
}
