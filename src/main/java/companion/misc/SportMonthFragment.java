/*
 * Shows one month of workouts as a calendar above a list grouped by day, and keeps the two in
 * step. createLoader reads the month from the arguments. onDataLoaded subscribes to the model's
 * records and loads that month's range. Each update rebuilds the shared items and sportDays lists
 * in place, because the adapter was built on the same items list. Tapping a calendar date scrolls
 * the list to that day, scrolling highlights the day of the first fully visible header, and
 * tapping a workout row opens its details.
 */
package companion.misc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torsazo.health.companion.HealthSportDetailsActivity;
import com.torsazo.health.companion.sport.view.CalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import companion.misc.SportMonthModel.SportDayRecord;

public class SportMonthFragment extends BaseFragment2
    implements AdapterView.OnItemClickListener, DataView<SportMonthModel> {
  /**
   * This is the same list object handed to the adapter in onCreateView. It must be changed in
   * place and never reassigned, or the adapter keeps showing the old rows.
   */
  private List<SportListAdapter.Item> items = new ArrayList<>();
  /**
   * Sorted distinct days of the month that have at least one record; handed to the calendar after
   * each rebuild.
   */
  private List<Integer> sportDays = new ArrayList<>();
  /**
   * Day last sent to setDownIndex, so the calendar is touched only when the top header's day
   * changes; it starts at 0.
   */
  private int highlightedDay;
  private LinearLayoutManager layoutManager;
  private CalendarView calendarView;
  private RecyclerView sportsView;
  private SportListAdapter adapter;
  private SubscriptionManager subscriptions;
  private Date monthDate;

  @Override
  protected
  @NonNull
  BasePresenter createLoader() {
    // onCreateView and onDataLoaded both need monthDate, so the arguments must carry a
    // serializable Date under "monthDate".
    monthDate = (Date) getArguments().getSerializable("monthDate");
    subscriptions = new SubscriptionManager();

    return new SportMonthModel();
  }

  @Override
  protected
  @NonNull
  DataView getCallbacks() {
    return this;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onDataLoaded(SportMonthModel model) {
    // Drops the previous model's subscriptions so an older model no longer drives the list. A null
    // model leaves the current rows as they were.
    subscriptions.clear();

    if (model == null) {
      return;
    }

    subscriptions.add(Bind.observe(model.getRecords(),
              new ChangeListener<List<SportDayRecord>>() {
      @Override
      public void update(DataObservable<List<SportDayRecord>> observable, List<SportDayRecord> data) {
        items.clear();
        sportDays.clear();
        // buildDayItems fills sportDays as it goes; it is cleared here as well as inside the
        // method.
        items.addAll(buildDayItems(data, sportDays));

        adapter.notifyDataSetChanged();
        calendarView.setSportDates(sportDays);
      }
    }));

    model.load(SportDateUtils.startOfMonth(monthDate), SportDateUtils.endOfMonth(monthDate));
  }

  /**
   * Turns records into rows: a header (view type 1) carrying the date for each new day, followed
   * by workout rows (view type 0). The first record of a day gets true as the fourth constructor
   * argument. A record whose day was already seen is appended after the last item without a new
   * header, so rows sit under their own header only when a day's records arrive together. Example:
   * days 3, 3, 5 give header 3, record, record, header 5, record, with showBottomLine set on the
   * third and fifth items.
   */
  private List<SportListAdapter.Item> buildDayItems(List<SportDayRecord> records,
                                                    List<Integer> sportDays) {
    List<SportListAdapter.Item> items = new ArrayList<>();
    if (records == null || records.size() == 0) {
      return items;
    }

    sportDays.clear();

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(records.get(0).date);

    for (SportDayRecord r : records) {
      calendar.setTime(r.date);
      int day = calendar.get(Calendar.DAY_OF_MONTH);

      if (!sportDays.contains(day)) {
        // Marks the row that closes the previous day before a new header starts. The list is empty
        // for the first record, so nothing is marked then.
        int lastIndex = items.size() - 1;
        if (lastIndex >= 0) {
          items.get(lastIndex).showBottomLine = true;
        }

        // Date header row (view type 1) for a new day
        items.add(new SportListAdapter.Item(calendar.getTime(), null,
            1, false, false));
        sportDays.add(day);

        items.add(new SportListAdapter.Item(null, r, 0, true, false));
      } else {
        items.add(new SportListAdapter.Item(null, r, 0, false, false));
      }
    }

    // Sorted because records need not arrive in day order; the items list itself keeps record
    // order.
    Collections.sort(sportDays);

    int lastIndex = items.size() - 1;
    if (lastIndex >= 0) {
      items.get(lastIndex).showBottomLine = true;
    }

    return items;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.health_fragment_sport_month, container, false);

    sportsView = (RecyclerView) root.findViewById(R.id.sports);

    adapter = new SportListAdapter(items);

    sportsView.setAdapter(adapter);

    layoutManager = new LinearLayoutManager(getActivity());
    sportsView.setLayoutManager(layoutManager);

    calendarView = (CalendarView) root.findViewById(R.id.calendar);
    calendarView.setMonthDate(monthDate);
    calendarView.setOnItemClickListener(new CalendarView.OnDateClickListener() {
      @Override
      public void onDateClick(Date dayBegin, Date dayEnd, Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Scrolls to the index the adapter reports for that day of the month; offset 0 places that
        // row at the top of the list.
        int index = adapter.indexOfDate(day);
        layoutManager.scrollToPositionWithOffset(index, 0);
      }
    });

    sportsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int firstCompletedPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and then
        // nothing is highlighted.
        if (firstCompletedPos >= 0) {
          SportListAdapter.Item item = items.get(firstCompletedPos);
          // Only headers carry a date, so a workout row at the top leaves the highlight unchanged.
          if (item.viewType == 1) {
            int day = SportDateUtils.dayOfMonth(item.date);
            if (highlightedDay != day) {
              highlightedDay = day;
              calendarView.setDownIndex(highlightedDay);
            }
          }
        }
      }
    });

    sportsView.addOnItemTouchListener(new DayTouchListener(getActivity(), new DayTouchListener.ItemClickCallback() {
      @Override
      public void onItemTap(View view, int index) {
        SportListAdapter.Item item = items.get(index);
        SportDayRecord sportItem = item.sportData;

        // Headers are skipped; only workout rows (view type 0) carry the sportData whose id and
        // type are passed to the details screen.
        if (item.viewType == 0) {
          Intent intent = new Intent(getContext(), HealthSportDetailsActivity.class);
          intent.putExtra("sportId", sportItem.sportId);
          intent.putExtra("type", sportItem.type);
          startActivity(intent);
        }
      }
    }));

    return root;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Reports single taps on list rows without taking over the gesture. The detector's onSingleTapUp
   * returns true only for a tap-up, and onInterceptTouchEvent always returns false, so scrolling
   * and child views still receive every event.
   */
  static class DayTouchListener implements RecyclerView.OnItemTouchListener {
    private ItemClickCallback listener;
    GestureDetector gestureDetector;

    public DayTouchListener(Context context, ItemClickCallback callback) {
      listener = callback;
      gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
          return true;
        }
      });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
      View childView = rv.findChildViewUnder(e.getX(), e.getY());
      // Every event passes through the detector here, and it reports true only for the event that
      // ends a tap, so onItemTap fires once per tap.
      if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
        int position = rv.getChildAdapterPosition(childView);
        // getChildAdapterPosition gives NO_POSITION for a row that is being removed or not yet
        // laid out after a data change.
        if (position != RecyclerView.NO_POSITION) {
          listener.onItemTap(childView, position);
        }
      }

      return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public interface ItemClickCallback {
      void onItemTap(View view, int index);
    }
  }
}
