package com.torsazo.companion.wifi;

/**
 * The phone's answer to a WifiPasswordRequest on "/wifi/get_password" (fastjson bean):
 * {"ssid", "password", "isFinal", "isCancel"}.
 */
public class WifiPasswordResponse {
    public String ssid;
    public String password;
    public boolean isFinal;
    public boolean isCancel;
}
