package companion.misc;

/**
 * The part of the embedding app that carries watch messages: a module registers a listener for
 * the messages under a path.
 */
public interface HostBase {
  void registerRoute(String path, RouteListener listener);

  void unregisterRoute(String path, RouteListener listener);
}
