/*
 * Row of the health_result table, merged from and converted to HealthSection; exercise is stored
 * as healthTime.
 */
package companion.misc;

import android.support.annotation.NonNull;

class SectionRecord {
    int recordId;

    int steps;

    int flag;

    int time;

    int healthTime;

    /**
     * time is always overwritten, while steps and healthTime only grow: a stored value of 500
     * steps merged with an item of 300 keeps 500.
     */
    public void mergeFrom(@NonNull HealthSection item) {
        this.time = item.time;
        if (item.steps > this.steps) {
            this.steps = item.steps;
        }
        if (item.exercise > this.healthTime) {
            this.healthTime = item.exercise;
        }
    }

    HealthSection toSection() {
        HealthSection section = new HealthSection();
        section.time = this.time;
        section.steps = this.steps;
        section.exercise = this.healthTime;
        return section;
    }
}
