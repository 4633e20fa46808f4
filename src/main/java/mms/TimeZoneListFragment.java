package mms;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torsazo.companion.watchface.timezone.TimeZoneData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The system's city time zones ("Area/City"), west to east, without the zones of the other slots;
 * the slot's present zone (from the picker's extra_timezone list) is checked. A tap hands the slot,
 * the zone's id and its name ("GMT+08:00 China Standard Time (Shanghai)", the city in brackets) to
 * the selection listener.
 */
public class TimeZoneListFragment extends ListFragment {
    private static final String[] AREAS = {"Africa/", "America/", "Antarctica/", "Asia/", "Atlantic/",
            "Australia/", "Europe/", "Indian/", "Pacific/"};

    private List<String> excludedIds = new ArrayList<String>();
    private int selectedIndex;
    private TimeZoneSelectionListener selectionListener;
    private final List<TimeZone> zones = new ArrayList<TimeZone>();

    public void setExcludedTimeZoneIds(List<String> ids) {
        excludedIds = ids;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setSelectionListener(TimeZoneSelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final long now = System.currentTimeMillis();
        zones.clear();
        for (String id : TimeZone.getAvailableIDs()) {
            if (isCity(id) && !excludedIds.contains(id)) {
                zones.add(TimeZone.getTimeZone(id));
            }
        }
        Collections.sort(zones, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone a, TimeZone b) {
                int byOffset = Integer.compare(a.getOffset(now), b.getOffset(now));
                return byOffset != 0 ? byOffset : a.getID().compareTo(b.getID());
            }
        });
        List<String> names = new ArrayList<String>();
        String current = currentZoneOfSlot();
        int checked = -1;
        for (TimeZone zone : zones) {
            if (zone.getID().equals(current)) {
                checked = names.size();
            }
            names.add(nameOf(zone, now));
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, names));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (checked >= 0) {
            getListView().setItemChecked(checked, true);
            getListView().setSelection(checked);
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        TimeZone zone = zones.get(position);
        if (selectionListener != null) {
            selectionListener.onTimeZoneSelected(selectedIndex, zone.getID(),
                    nameOf(zone, System.currentTimeMillis()));
        }
    }

    private static boolean isCity(String id) {
        for (String area : AREAS) {
            if (id.startsWith(area)) {
                return true;
            }
        }
        return false;
    }

    /** The id of the zone the slot holds now, or null. */
    @SuppressWarnings("unchecked")
    private String currentZoneOfSlot() {
        Object chosen = getActivity().getIntent().getSerializableExtra("extra_timezone");
        if (chosen instanceof List && ((List<TimeZoneData>) chosen).size() > selectedIndex) {
            return ((List<TimeZoneData>) chosen).get(selectedIndex).id;
        }
        return null;
    }

    private static String nameOf(TimeZone zone, long now) {
        int minutes = Math.abs(zone.getOffset(now)) / 60000;
        String city = zone.getID().substring(zone.getID().lastIndexOf('/') + 1).replace('_', ' ');
        return String.format(Locale.US, "GMT%s%02d:%02d %s (%s)", zone.getOffset(now) < 0 ? "-" : "+",
                minutes / 60, minutes % 60, zone.getDisplayName(zone.inDaylightTime(new Date(now)),
                        TimeZone.LONG, Locale.getDefault()), city);
    }
}
