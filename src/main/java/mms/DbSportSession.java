package mms;

import com.torsazo.companion.health.sport.data.pojo.SportDataType;
import com.torsazo.companion.health.sport.data.pojo.SportRunningState;
import com.torsazo.companion.health.sport.data.pojo.SportType;

/**
 * One sport session of the watch (table SPORT_SESSION). Times in ms since the epoch, duration in
 * ms, distance in m; sportId is the watch's id of the session.
 */
public class DbSportSession {
    public Long sessionId;
    public long timestamp;
    public SportType sportType;
    public double targetValue;
    public SportDataType targetType;
    public long startTime;
    public long endTime;
    public long duration;
    public long distance;
    public long calorie;
    public long heartRate;
    public long steps;
    public SportRunningState currentRunning;
    public boolean isDeleted;
    public boolean uploaded;
    public String accountId;
    public String sportId;
    private String pauseTimes = "";

    /**
     * Never null: the column is bound as a string.
     */
    public String getPauseTimes() {
        return pauseTimes;
    }

    public void setPauseTimes(String pauseTimes) {
        this.pauseTimes = pauseTimes == null ? "" : pauseTimes;
    }
}
