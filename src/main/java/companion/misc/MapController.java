package companion.misc;

/**
 * A map the host puts into a container (SportHost.createMapController). Its callback gets the
 * drawing surface once the map is ready.
 */
public interface MapController {
  interface Callback {
    void onViewReady(MapSnapshotter view);
  }

  void setCallback(Callback callback);

  void start();

  void stop();

  /**
   * Frees the map; recycle then takes it out of its container.
   */
  void release();

  void recycle();
}
