/*
 * Serializable request naming a device model and version and an application package name and
 * version; the constructor creates both nested objects so callers can set their fields directly.
 */
package com.torsazo.health.companion.provider;

import java.io.Serializable;

public class CreateDataSourceRequest implements Serializable {

  public static class Device implements Serializable {
    public String model;
    public String version;
  }

  public static class Application implements Serializable {
    public String package_name;
    public String version;
  }

  public Device device;
  public Application application;

  public CreateDataSourceRequest() {
    device = new Device();
    application = new Application();
  }

}
