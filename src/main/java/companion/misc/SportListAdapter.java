/*
 * Feeds a RecyclerView with a flat list of items that are either sport rows (view type 0, shown by
 * SportItemViewHolder) or date headers (view type 1, shown by DateViewHolder). Each Item carries
 * its view type plus the data its holder needs, and indexOfDate finds the position of a given
 * day's header.
 */
package companion.misc;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SportListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Item> items = new ArrayList<>();

    public SportListAdapter(List<Item> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // A null list reports type 0 and a count of 0, so no position is requested.
        return (items != null) ? items.get(position).viewType : 0;
    }

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;
        // Only types 0 and 1 get a holder; any other type returns null.
        switch (viewType) {
            case 0:
                holder = new SportItemViewHolder(inflater.inflate(R.layout.health_sport_item, parent, false));
                break;
            case 1:
                holder = new DateViewHolder(inflater.inflate(R.layout.health_sport_item_date, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Item item = items.get(position);
        SportMonthModel.SportDayRecord sportData = items.get(position).sportData;
        switch (item.viewType) {
            case 0:
                SportItemViewHolder sportViewHolder = (SportItemViewHolder) viewHolder;
                // showTopLine and showBottomLine are passed as bind's isUpVisible and
                // isDownVisible.
                sportViewHolder.bind(sportData, item.showTopLine, item.showBottomLine);
                break;
            case 1:
                DateViewHolder dateViewHolder = (DateViewHolder) viewHolder;
                // Headers show only month and day.
                dateViewHolder.dateView.setText(DateFormat.format("MMM dd", item.date));
                break;
        }
    }

    /**
     * One list row: date is read by headers and sportData by sport rows, with viewType selecting
     * which.
     */
    public static class Item {
        public Date date;
        public SportMonthModel.SportDayRecord sportData;
        public int viewType;
        public boolean showTopLine;
        public boolean showBottomLine;

        public Item(Date date, SportMonthModel.SportDayRecord sportData, int viewType,
                    boolean showTopLine, boolean showBottomLine) {
            this.date = date;
            this.sportData = sportData;
            this.viewType = viewType;
            this.showTopLine = showTopLine;
            this.showBottomLine = showBottomLine;
        }
    }

    static class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView;

        public DateViewHolder(View itemView) {
            super(itemView);

            dateView = (TextView) itemView.findViewById(R.id.date);
            FontHelper.applyFont(dateView);
        }
    }

    public int indexOfDate(int index) {
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            Item item = items.get(i);
            // Compares the header's date, converted by SportDateUtils.toDayIndex, with the
            // requested index; the first match wins.
            if (item.viewType == 1 && index == SportDateUtils.toDayIndex(item.date)) {
                return i;
            }
        }

        // Zero is returned when no header matches, the same value as a match at position 0.
        return 0;
    }
}
