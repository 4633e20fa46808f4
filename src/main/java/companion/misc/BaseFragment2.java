package companion.misc;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A fragment with a loader: createLoader runs in onCreate (before the view is made), the loader is
 * started with init and handed to getCallbacks().onDataLoaded once the view exists; onDataLoaded
 * gets null when the view goes, and the loader is released on destroy.
 */
public abstract class BaseFragment2 extends Fragment {
  private BasePresenter loader;

  @NonNull
  protected abstract BasePresenter createLoader();

  @NonNull
  protected abstract DataView getCallbacks();

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loader = createLoader();
    loader.init();
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getCallbacks().onDataLoaded(loader);
  }

  @Override
  public void onDestroyView() {
    getCallbacks().onDataLoaded(null);
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (loader != null) {
      loader.release();
      loader = null;
    }
  }
}
