package com.torsazo.health.companion.sport.viewmodel.pojo;

/**
 * One training group or one rest between groups, with its length in ms.
 */
public class UiTrain {
  public enum Type {
    Train, Relax
  }

  public Type type;
  public long duration;

  public UiTrain(Type type, long duration) {
    this.type = type;
    this.duration = duration;
  }
}
