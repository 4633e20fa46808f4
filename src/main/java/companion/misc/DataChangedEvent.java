package companion.misc;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** The data events handed to a data listener at once. */
public class DataChangedEvent implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    public DataChangedEvent(DataEvent... events) {
        this.events = Collections.unmodifiableList(Arrays.asList(events));
    }

    public DataEvent get(int index) {
        return events.get(index);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
