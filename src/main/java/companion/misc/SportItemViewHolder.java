/*
 * Holds the views of one sport row in the list, fills them from a day record in bind, and opens
 * the sport detail screen when the row is tapped. The click listener set in the constructor reads
 * the record last bound, so a tap before any bind does nothing. Each tap that opens the screen
 * also sends a tracking event carrying the sport's category.
 */
package companion.misc;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.torsazo.health.companion.HealthSportDetailsActivity;
import com.torsazo.health.companion.sport.view.SportsPercent;
import com.torsazo.wear.util.UnitsUtility;

public class SportItemViewHolder extends RecyclerView.ViewHolder {
    private TextView startTimeView;
    private TextView descriptionView;
    private SportsPercent percentView;
    private View lineUpView;
    private View lineDownView;
    /**
     * Record from the latest bind, read by the click listener.
     */
    private SportMonthModel.SportDayRecord item;

    public SportItemViewHolder(View itemView) {
        super(itemView);

        startTimeView = (TextView) itemView.findViewById(R.id.starttime);
        FontHelper.applyFont(startTimeView);

        descriptionView = (TextView) itemView.findViewById(R.id.description);
        FontHelper.applyFont(descriptionView);

        percentView = (SportsPercent) itemView.findViewById(R.id.percentage);
        lineUpView = itemView.findViewById(R.id.view_percentline_up);
        lineDownView = itemView.findViewById(R.id.view_percentline_down);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                if (item != null) {
                    Intent intent = new Intent(context, HealthSportDetailsActivity.class);
                    // The detail screen receives the record's sport id and type under the extras
                    // "sportId" and "type".
                    intent.putExtra("sportId", item.sportId);
                    intent.putExtra("type", item.sportType);
                    context.startActivity(intent);

                    CompanionTracker.getInstance()
                            .getBuilderFactory("fitness")
                            .click().page("health_center")
                            .button("fitness_detail_entrance")
                            .category(SportCategoryMapper.toCategory(item.sportType)).track();
                }
            }
        });
    }

    /**
     * A true flag hides the matching connector line; INVISIBLE keeps its space so the row layout
     * does not shift. The description needs a SportStyles entry for the record's type.
     */
    public void bind(SportMonthModel.SportDayRecord sportDayRecord, boolean isUpVisible, boolean isDownVisible) {
        Resources res = itemView.getResources();

        String sportTypeString = res.getString(SportStyles.getInstance()
                .getStyleMap().get(sportDayRecord.sportType).titleRes);
        // Minutes are rounded up with Math.ceil, as in the sport header.
        int durationInMinutes = (int)Math.ceil(UnitsUtility.Time.ms2min(sportDayRecord.durationMs));
        descriptionView.setText(res.getString(R.string.sports_unit, durationInMinutes, sportTypeString));

        CharSequence timeText = DateFormat.format("HH:mm", sportDayRecord.startTime);
        startTimeView.setText(timeText);

        percentView.setPercent(sportDayRecord.percent);

        lineUpView.setVisibility(isUpVisible ? View.INVISIBLE : View.VISIBLE);
        lineDownView.setVisibility(isDownVisible ? View.INVISIBLE : View.VISIBLE);
        // Stored after the views are filled, so clicks open the record this row now shows.
        this.item = sportDayRecord;
    }
}
