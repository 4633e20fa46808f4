/*
 * Shows one day's sport records as a RecyclerView page, for the day that lies a given number of
 * days before now. load creates a SportMonthModel, subscribes to its record list and only then
 * starts the query, so each record update reaches SportListAdapter2 through onDataLoaded's
 * listener. release drops that subscription before cancelling and releasing the model, and leaves
 * model null.
 */
package companion.misc;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.List;

public class HealthDetailPager implements DataView<SportMonthModel> {

    private final SubscriptionManager subscriptions = new SubscriptionManager();
    private final int days;
    private View view;
    private SportListAdapter2 adapter;
    private SportMonthModel model;

    public HealthDetailPager(ViewGroup parent, int days) {
        this.days = days;
        Context context = parent.getContext();
        view = LayoutInflater.from(context).inflate(R.layout.health_detail_pager, parent, false);
        adapter = new SportListAdapter2(days);
        // The inflated layout root is cast directly, so health_detail_pager must have a
        // RecyclerView as its root.
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    public View getView() {
        return view;
    }

    public void load() {
        model = new SportMonthModel();
        model.init();
        onDataLoaded(model);

        long now = System.currentTimeMillis();
        // DAY_IN_MILLIS is a long, so the product is computed in long; e.g. days 2 targets the
        // same clock time two days back, and the query spans that whole calendar day from its
        // start time to its end time.
        long time = now - days * DateUtils.DAY_IN_MILLIS;
        Date date = new Date(time);
        model.load(SportDateUtils.getStartTime(date), SportDateUtils.getEndTime(date));
    }

    public void release() {
        onDataLoaded(null);
        if (model != null) {
            model.cancel();
            model.release();
            model = null;
        }
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDataLoaded(SportMonthModel m) {
        // Clearing first keeps at most one model feeding the adapter; passing null only
        // unsubscribes.
        subscriptions.clear();
        if (m != null) {
            subscriptions.add(Bind.subscribe(m.getRecords(), new DataChangeListener() {
                @Override
                public void update(DataObservable data, Object o) {
                    onRecordsChanged(data, (List) o);
                }

                public void onRecordsChanged(DataObservable<List<SportMonthModel.SportDayRecord>> data,
                        List<SportMonthModel.SportDayRecord> records) {
                    adapter.setItems(records);
                }
            }));
        }
    }
}
