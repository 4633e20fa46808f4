package companion.misc;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone book (the contacts provider): the contact a number belongs to, and a
 * contact's photo. Without access to the contacts (READ_CONTACTS) nothing is found.
 */
public class ContactRepository {
    private static final String TAG = "ContactRepository";
    private static final ContactRepository INSTANCE = new ContactRepository();

    public static ContactRepository getInstance() {
        return INSTANCE;
    }

    private ContentResolver resolver() {
        return AppContext.getContext().getContentResolver();
    }

    /** The contact whose phone number matches, or null for an empty or unknown number. */
    public ContactRecord findContact(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = resolver().query(uri, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.PHOTO_ID}, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            ContactRecord record = new ContactRecord();
            record.name = cursor.getString(0);
            record.photoId = cursor.isNull(1) ? 0 : cursor.getInt(1);
            return record;
        } catch (SecurityException e) {
            LogManager2.warn(TAG, "no access to the contacts", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The photo stored in the data row photoId, or null when there is none. */
    public Bitmap loadPhoto(int photoId) {
        Cursor cursor = null;
        try {
            cursor = resolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO},
                    ContactsContract.Data._ID + "=?", new String[] {String.valueOf(photoId)}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            byte[] photo = cursor.getBlob(0);
            return photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
        } catch (SecurityException e) {
            LogManager2.warn(TAG, "no access to the contacts", e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The phone numbers of the contacts whose display name is the spoken name, one bean per
     * number, with its type, the contact id and the phonetic name; empty for an empty name.
     */
    public List<ContactBean> searchByName(String name) {
        List<ContactBean> beans = new ArrayList<ContactBean>();
        if (TextUtils.isEmpty(name)) {
            return beans;
        }
        Cursor cursor = null;
        try {
            cursor = resolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.Contacts.PHONETIC_NAME},
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?", new String[] {name}, null);
            while (cursor != null && cursor.moveToNext()) {
                ContactBean bean = new ContactBean();
                bean.contactId = cursor.getInt(0);
                bean.name = cursor.getString(1);
                bean.phoneNumber = cursor.getString(2);
                bean.phoneType = cursor.getInt(3);
                bean.pinyin = cursor.getString(4);
                beans.add(bean);
            }
        } catch (SecurityException e) {
            LogManager2.warn(TAG, "no access to the contacts", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return beans;
    }
}
