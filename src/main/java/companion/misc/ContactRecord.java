package companion.misc;

/**
 * A phone book entry found for a number: its display name and the data row id of its photo
 * (0 when it has none).
 */
public class ContactRecord {
    public String name;
    public int photoId;
}
