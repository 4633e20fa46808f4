package companion.misc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import rx.subscriptions.CompositeSubscription;

/**
 * A fragment whose view shows a presenter: once the view is set up, the presenter is made
 * (createPresenter), attached with a subscription group for the view's life and bound to
 * getPresenterView(); when the view goes, the view is bound with null and the group cleared.
 * Without a presenter or a presenter view nothing is bound.
 */
public class BaseFragment extends Fragment {
    private Presenter presenter;
    private PresenterView presenterView;
    private CompositeSubscription presenterSubs;

    @Nullable
    protected Presenter createPresenter() {
        return null;
    }

    @Nullable
    protected PresenterView getPresenterView() {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter = createPresenter();
        if (presenter != null) {
            presenterSubs = new CompositeSubscription();
            presenter.attach(presenterSubs);
            presenterView = getPresenterView();
            if (presenterView != null) {
                presenterView.bind(presenter);
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (presenterView != null) {
            presenterView.bind(null);
            presenterView = null;
        }
        if (presenterSubs != null) {
            presenterSubs.clear();
            presenterSubs = null;
        }
        presenter = null;
        super.onDestroyView();
    }
}
