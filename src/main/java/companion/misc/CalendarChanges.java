package companion.misc;

import java.util.List;

/**
 * The watch's calendar change request (JSON with these field names): event times and reminder
 * minutes, each with the values the watch last saw, which the phone must still hold.
 */
public class CalendarChanges {
    private List<EventChange> eventChanges;
    private List<ReminderChange> reminderChanges;

    public List<EventChange> getEventChanges() {
        return eventChanges;
    }

    public void setEventChanges(List<EventChange> eventChanges) {
        this.eventChanges = eventChanges;
    }

    public List<ReminderChange> getReminderChanges() {
        return reminderChanges;
    }

    public void setReminderChanges(List<ReminderChange> reminderChanges) {
        this.reminderChanges = reminderChanges;
    }

    /** Times in ms; lastDuration as the provider writes it ("P3600S"), or empty. */
    public static class EventChange {
        public long eventId;
        public long lastStartTime;
        public long lastEndTime;
        public String lastDuration;
        public long updateStartTime;
        public long updateEndTime;
    }

    public static class ReminderChange {
        public int reminderId;
        public int lastMinutes;
        public int updateMinutes;
    }
}
