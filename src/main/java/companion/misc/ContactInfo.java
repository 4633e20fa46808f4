package companion.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact of the phone as ContactsLoader reads it: the display name and the phone numbers.
 */
public class ContactInfo {
    private final long id;
    private final String name;
    private final List<String> numbers = new ArrayList<>();

    public ContactInfo(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getNumbers() {
        return numbers;
    }

    void addNumber(String number) {
        numbers.add(number);
    }
}
