package com.torsazo.health.core.data.pojo;

/**
 * The kinds of daily health values: steps, exercise, active hours, calories and distance.
 */
public enum DataType {
    Step, Exercise, Active, Calorie, Distance
}
