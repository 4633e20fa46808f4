package companion.misc;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

/** A music page: a presenter fragment that looks its views up by id. */
public class BaseMusicFragment extends BaseFragment {

    protected <T> T findView(@NonNull View parent, @IdRes int id) {
        return ViewEvents.findView(parent, id);
    }
}
