package companion.misc;

/**
 * Takes the watch messages of a route registered with HostBase.registerRoute.
 */
public interface RouteListener {
  void onRoute(String path, byte[] data);
}
