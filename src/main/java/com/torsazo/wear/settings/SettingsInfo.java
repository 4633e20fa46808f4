package com.torsazo.wear.settings;

/**
 * The watch settings kept in the account's backup and sent to a newly paired watch: the watch's
 * name, its date format and the backup time (ms since the epoch). fastjson reads and writes it by
 * its public fields.
 */
public class SettingsInfo {
    public String deviceName;
    public String dateFormat;
    public long time;
}
