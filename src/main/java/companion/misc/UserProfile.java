package companion.misc;

/**
 * The user's body values as the sport code reads them; 0 (sex -1) means unset.
 */
public class UserProfile {
    /**
     * Year of birth.
     */
    public int birthday;
    public int height;
    public int weight;
    /**
     * -1 unset, 0 female, 1 male.
     */
    public int sex = -1;
    public int age;
}
