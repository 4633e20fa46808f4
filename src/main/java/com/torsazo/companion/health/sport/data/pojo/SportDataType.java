/*
 * Kinds of measurement a sport session can report.
 */
package com.torsazo.companion.health.sport.data.pojo;

public enum SportDataType {
    Duration, Distance, Calorie, HeartRate, Steps, Speed, Pace;
}
