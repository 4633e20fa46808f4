package companion.misc;

/**
 * The host of the profile pages (ProfileActivity): each page reports its value and moves on or
 * back through it.
 */
public interface ProfileEditListener {

    void next();

    void previous();

    /**
     * @param type 3 sex ("0" female, "1" male), 4 birthday ("year.month.day"), 2 height (cm),
     *             1 weight (kg), 5 step goal (steps)
     */
    void onValueChanged(int type, String value);
}
