package companion.misc;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torsazo.companion.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One tab of the battery usage screen (type BatteryUsageItem.APP_USAGE or HW_USAGE): a row per
 * item with its label and share, the heaviest drain first.
 */
public class BatteryUsageFragment extends ListFragment {
    private static final String ARG_TYPE = "type";

    private final UsageAdapter adapter = new UsageAdapter();

    public static BatteryUsageFragment newInstance(int type) {
        BatteryUsageFragment fragment = new BatteryUsageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.battery_usage_list, container, false);
    }

    /** A null list empties the tab. */
    public void setData(List<BatteryUsageItem> data) {
        List<BatteryUsageItem> items = data == null
                ? new ArrayList<BatteryUsageItem>() : new ArrayList<BatteryUsageItem>(data);
        Collections.sort(items);
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    static class UsageAdapter extends BaseAdapter {
        List<BatteryUsageItem> items = new ArrayList<BatteryUsageItem>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public BatteryUsageItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.battery_usage_item, parent, false);
            }
            BatteryUsageItem item = getItem(position);
            ((TextView) row.findViewById(R.id.usage_label)).setText(item.label);
            ((TextView) row.findViewById(R.id.usage_percent))
                    .setText(String.format(Locale.getDefault(), "%.1f%%", item.batteryPercent));
            return row;
        }
    }
}
