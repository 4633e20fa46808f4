/*
 * Lifecycle states of a sport session: stopped, running or paused.
 */
package com.torsazo.companion.health.sport.data.pojo;

public enum SportRunningState {
    Stopped, Running, Pausing;
}
