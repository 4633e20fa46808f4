/*
 * Eager singleton holding the current SportHost. init stores the host and registers a
 * SportsRouteHandler under /sports, and release undoes both, so init must come first. getHost
 * returns null before init or after release.
 */
package companion.misc;

public class HostRegistry {

  private static HostRegistry instance = new HostRegistry();

  private SportHost host;
  private RouteListener routeListener;

  private HostRegistry() {

  }

  public static HostRegistry getInstance() {
    return instance;
  }

  public void init(SportHost host) {
    this.host = host;
    routeListener = new SportsRouteHandler();
    host.registerRoute("/sports", routeListener);
  }

  public void release() {
    host.unregisterRoute("/sports", routeListener);
    routeListener = null;
    host = null;
  }

  public static SportHost getHost() {
    return instance.host;
  }
}
