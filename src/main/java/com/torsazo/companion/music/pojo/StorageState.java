package com.torsazo.companion.music.pojo;

/**
 * Where a song is: only on the phone, waiting in the transfer list, being sent, or on the watch.
 */
public enum StorageState {
    Unknown,
    Mobile,
    Waiting,
    Transfer,
    Wear,
}
