/*
 * Lists one day's sport records between a fixed header, a sport title row and a check-history
 * button. Rows are addressed by position alone: getItemViewType maps positions to view types,
 * onCreateViewHolder inflates a layout per type, and onBindViewHolder fills only the header and
 * the record rows, offsetting record positions by the two leading rows. setItems replaces the held
 * list wholesale and redraws everything.
 */
package companion.misc;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torsazo.health.companion.HealthMonthSportActivity;
import com.torsazo.health.companion.ui.HealthDetailView;

import java.util.ArrayList;
import java.util.List;

public class SportListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<SportMonthModel.SportDayRecord> items = new ArrayList<>();
    /**
     * Day offset shared with HealthDetailPager; the header shows the day-list index that many days
     * before the last entry.
     */
    private final int days;

    public SportListAdapter2(int days) {
        this.days = days;
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * are not seen until setItems is called again.
     */
    public void setItems(List<SportMonthModel.SportDayRecord> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view;
        RecyclerView.ViewHolder holder = null;
        // View type 3 is never returned by getItemViewType, so only these four cases are reached.
        switch (viewType) {
            case 0:
                view = inflater.inflate(R.layout.health_center_header_new, parent, false);
                holder = new HeaderHolder(view);
                break;
            case 1:
                view = inflater.inflate(R.layout.health_sport_title, parent, false);
                holder = new SportTitleHolder(view);
                break;
            case 2:
                view = inflater.inflate(R.layout.health_sport_item, parent, false);
                holder = new SportItemViewHolder(view);
                break;
            case 4:
                view = inflater.inflate(R.layout.health_sport_button, parent, false);
                holder = new CheckHistoryHolder(view);
                break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Example: a day list of 30 entries and days 2 passes index 27 to the header.
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).bindTime(
                    RecordManager.getInstance(holder.itemView.getContext()).getDayList().size() - 1 - days);
        } else if (holder instanceof SportItemViewHolder) {
            // The first two rows are the header and the sport title.
            int index = position - 2;
            SportMonthModel.SportDayRecord item = this.items.get(index);
            // Both flags are true when there is a single record.
            boolean firstItem = index == 0;
            boolean lastItem = index == items.size() - 1;

            SportItemViewHolder itemViewHolder = (SportItemViewHolder) holder;
            itemViewHolder.bind(item, firstItem, lastItem);
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 3; //header, sport title and check history
    }

    /**
     * Example with 3 records: count 6, position 0 header, 1 title, 2 to 4 records, 5 check
     * history; with none, position 2 is check history.
     */
    @Override
    public int getItemViewType(int position) {
        int type;
        if (position == 0) {
            type = 0; //Header
        } else if (position == 1) {
            type = 1; //Sport title
        } else if (position == getItemCount() - 1) {
            type = 4; //check history
        } else {
            type = 2; //sport detail
        }
        return type;
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {

        HeaderHolder(View view) {
            super(view);
        }

        void bindTime(int time) {
            ((HealthDetailView) itemView).setTime(time);
        }
    }

    static class SportTitleHolder extends RecyclerView.ViewHolder {

        SportTitleHolder(View view) {
            super(view);
        }
    }

    static class CheckHistoryHolder extends RecyclerView.ViewHolder {

        CheckHistoryHolder(View view) {
            super(view);
            ((Button) view.findViewById(R.id.check_history)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, HealthMonthSportActivity.class);
                    context.startActivity(intent);
                    CompanionTracker.getInstance()
                            .getBuilderFactory("fitness")
                            .click()
                            .page("health_center")
                            .button("fitness_history_entrance")
                            .track();
                }
            });
        }
    }
}
