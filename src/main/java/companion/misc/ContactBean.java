package companion.misc;

/**
 * A contact the spoken name resolved to: one phone number of it, with its type
 * (ContactsContract.CommonDataKinds.Phone.TYPE) and the provider's phonetic name, if any.
 */
public class ContactBean {
    public String name;
    public String phoneNumber;
    public String pinyin;
    public int contactId;
    public int phoneType;
}
