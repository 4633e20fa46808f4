package com.torsazo.companion.music.pojo;

/**
 * What a tap on a song's button asks for: send it, stop sending it, or nothing.
 */
public enum StorageAction {
    Unknown,
    Transfer,
    Stop,
    None,
}
