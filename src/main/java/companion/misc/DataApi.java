package companion.misc;

/** The data-item API of the data layer. */
public interface DataApi {

    /** Told of changed and deleted data items. */
    interface DataListener {
        void onDataChanged(DataChangedEvent event);
    }
}
