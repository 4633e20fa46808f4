/*
 * Sport activity categories, with Unknown for an unclassified session.
 */
package com.torsazo.companion.health.sport.data.pojo;

public enum SportType {
    Unknown, IndoorRunning, OutdoorWalk, OutdoorRunning, OutdoorBike, FreeWorkout;
}
