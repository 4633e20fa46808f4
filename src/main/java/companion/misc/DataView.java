package companion.misc;

/**
 * The screen side of BaseFragment2: gets the fragment's loader once the view exists, and null when
 * the view goes.
 */
public interface DataView<T> {
  void onDataLoaded(T data);
}
