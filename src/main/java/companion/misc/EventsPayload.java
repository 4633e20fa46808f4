package companion.misc;

/**
 * The calendar sync message to the watch: the upcoming events and the reminders of the events
 * that have alarms, each a JSON array as text.
 */
public class EventsPayload {
    private String eventsJson;
    private String eventsByIdsJson;

    public String getEventsJson() {
        return eventsJson;
    }

    public void setEventsJson(String eventsJson) {
        this.eventsJson = eventsJson;
    }

    public String getEventsByIdsJson() {
        return eventsByIdsJson;
    }

    public void setEventsByIdsJson(String eventsByIdsJson) {
        this.eventsByIdsJson = eventsByIdsJson;
    }
}
