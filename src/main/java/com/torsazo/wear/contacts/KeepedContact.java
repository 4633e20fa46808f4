package com.torsazo.wear.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import companion.misc.DataMap;

/**
 * A phone contact as the watch keeps it, under /keeped_contact_feature/<contactId>. Keys:
 * "contact_id" (int), "starred" (int), "display_name" (String), "phone_numbers" (a list of maps
 * with "number" (String) and "type" (int)), "head_version" (int) and, with a photo, "head_image"
 * (PNG bytes).
 */
public class KeepedContact {
    private static final String KEY_CONTACT_ID = "contact_id";
    private static final String KEY_STARRED = "starred";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_PHONE_NUMBERS = "phone_numbers";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_TYPE = "type";
    private static final String KEY_HEAD_VERSION = "head_version";
    private static final String KEY_HEAD_IMAGE = "head_image";

    public int contactId;
    public int starred;
    public String displayName;
    public List<PhoneNumberInfo> phoneNumbers = new ArrayList<>();
    public HeadInfo headInfo = new HeadInfo();

    public static class HeadInfo {
        public Bitmap headBitmap;
        /** DATA_VERSION of the contact's Photo row; 0 when none was read. */
        public int headVersion;
    }

    public static void encodeToDataMap(KeepedContact contact, DataMap dataMap) {
        dataMap.putInt(KEY_CONTACT_ID, contact.contactId);
        dataMap.putInt(KEY_STARRED, contact.starred);
        if (contact.displayName != null) {
            dataMap.putString(KEY_DISPLAY_NAME, contact.displayName);
        }
        ArrayList<DataMap> numbers = new ArrayList<>();
        for (PhoneNumberInfo info : contact.phoneNumbers) {
            DataMap number = new DataMap();
            number.putString(KEY_NUMBER, info.number);
            number.putInt(KEY_TYPE, info.type);
            numbers.add(number);
        }
        dataMap.put(KEY_PHONE_NUMBERS, numbers);
        dataMap.putInt(KEY_HEAD_VERSION, contact.headInfo.headVersion);
        if (contact.headInfo.headBitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            contact.headInfo.headBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            dataMap.putBlob(KEY_HEAD_IMAGE, out.toByteArray());
        }
    }

    /**
     * @param withHeadBitmap also decode the head image into headInfo.headBitmap
     * @return null when the map holds no contact (no contact id)
     */
    public static KeepedContact decodeFromDataMap(DataMap dataMap, boolean withHeadBitmap) {
        if (dataMap == null || !dataMap.containsKey(KEY_CONTACT_ID)) {
            return null;
        }
        KeepedContact contact = new KeepedContact();
        contact.contactId = dataMap.getInt(KEY_CONTACT_ID);
        contact.starred = dataMap.getInt(KEY_STARRED);
        contact.displayName = dataMap.getString(KEY_DISPLAY_NAME);
        ArrayList<DataMap> numbers = dataMap.getDataMapList(KEY_PHONE_NUMBERS);
        if (numbers != null) {
            for (DataMap number : numbers) {
                PhoneNumberInfo info = new PhoneNumberInfo();
                info.number = number.getString(KEY_NUMBER);
                info.type = number.getInt(KEY_TYPE);
                contact.phoneNumbers.add(info);
            }
        }
        contact.headInfo.headVersion = dataMap.getInt(KEY_HEAD_VERSION);
        byte[] image = dataMap.getBytes(KEY_HEAD_IMAGE);
        if (withHeadBitmap && image != null) {
            contact.headInfo.headBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        }
        return contact;
    }

    /** Whether the watch's copy differs from the phone's: name, star, numbers (in order) or photo version. */
    public static boolean isContactChanged(KeepedContact remote, KeepedContact local) {
        if (!TextUtils.equals(remote.displayName, local.displayName)
                || remote.starred != local.starred
                || remote.headInfo.headVersion != local.headInfo.headVersion
                || remote.phoneNumbers.size() != local.phoneNumbers.size()) {
            return true;
        }
        for (int i = 0; i < local.phoneNumbers.size(); i++) {
            PhoneNumberInfo r = remote.phoneNumbers.get(i);
            PhoneNumberInfo l = local.phoneNumbers.get(i);
            if (!TextUtils.equals(r.number, l.number) || r.type != l.type) {
                return true;
            }
        }
        return false;
    }
}
