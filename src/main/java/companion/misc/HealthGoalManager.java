package companion.misc;

import android.content.Context;

/**
 * Reads the daily goals: the step goal the account keeps, and the active-hour target of 9 hours
 * (the account keeps none).
 */
public class HealthGoalManager {
    private static final int ACTIVE_HOURS_TARGET = 9;
    private static final HealthGoalManager INSTANCE = new HealthGoalManager();

    public static HealthGoalManager getInstance() {
        return INSTANCE;
    }

    public HealthGoal getGoal(Context context) {
        HealthGoal goal = new HealthGoal();
        goal.steps = AccountManager.getInstance(context).getStepGoal();
        goal.counts = ACTIVE_HOURS_TARGET;
        return goal;
    }
}
