package com.torsazo.health.companion.provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The health records the watch and the phone exchange as JSON (fastjson, field names as written):
 * step and exercise sections (steps, time_list), daily distance and calorie readings (distances,
 * cals), the step goal and the active-hour start. Times are in epoch seconds. err_code 3 tells
 * the watch that the phone could not pull from the fitness server.
 */
public class Recorder implements Serializable {

  /**
   * One reading: its time in epoch seconds and its value.
   */
  public static class Item implements Serializable {
    public int time;
    public int value;

    public Item() {
    }

    public Item(int time, int value) {
      this.time = time;
      this.value = value;
    }
  }

  public int err_code;
  public long messageId;
  public int goal;
  public int health_count_start;
  public List<Item> steps;
  public List<Item> time_list;
  public List<Item> distances;
  public List<Item> cals;

  /**
   * The step list, created on first use.
   */
  public List<Item> obtainSteps() {
    if (steps == null) {
      steps = new ArrayList<>();
    }
    return steps;
  }

  /**
   * The exercise-time list, created on first use.
   */
  public List<Item> obtainTimeList() {
    if (time_list == null) {
      time_list = new ArrayList<>();
    }
    return time_list;
  }
}
