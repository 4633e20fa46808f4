package com.torsazo.companion.wifi;

/**
 * The watch's request for the password of a Wi-Fi network (fastjson bean): {"ssid": name}.
 */
public class WifiPasswordRequest {
    public String ssid;
}
