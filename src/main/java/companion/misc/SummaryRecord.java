/*
 * Row of the health_recorder table, merged from and converted to HealthSummary.
 */
package companion.misc;

import android.support.annotation.NonNull;

class SummaryRecord {
    int recordId;

    int steps;

    int flag;

    int time;

    int distance;

    int calorie;

    /**
     * time is always overwritten; distance and calorie keep the larger of the two values, with the
     * calorie narrowed to int.
     */
    public void mergeFrom(@NonNull HealthSummary item) {
        this.time = item.time;
        if (item.distance > this.distance) {
            this.distance = item.distance;
        }
        if (item.calorie > this.calorie) {
            this.calorie = (int) item.calorie;
        }
    }

    HealthSummary toSummary() {
        HealthSummary summary = new HealthSummary();
        summary.time = time;
        summary.distance = distance;
        summary.calorie = calorie;
        return summary;
    }
}
