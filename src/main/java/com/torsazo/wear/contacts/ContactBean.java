/*
 * Contact record with public fields, compared and hashed by contactId alone and turned into a
 * JSONObject holding a subset of its fields.
 */
package com.torsazo.wear.contacts;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactBean{

    public String sortKey;
    public String lookUpKey;
    public String displayName;

    /**
     * Depends on contactId only, matching equals: 31 * 1 + contactId, so id 7 gives 38.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + contactId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a plain ContactBean
        // even with the same contactId.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ContactBean other = (ContactBean) obj;
        if (contactId != other.contactId) {
            return false;
        }
        return true;
    }

    public String phoneNum;
    public String formattedNumber;
    public String pinyin;
    public Long photoId;
    public int selected = 0;
    public int phoneType;
    public int contactId;

    /**
     * Writes five fields under the keys name, number, contact_id, phone_type and pinyin; sortKey,
     * lookUpKey, formattedNumber, photoId and selected are left out. A JSONException is printed
     * and the partly filled object is still returned.
     */
    public JSONObject toJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name",displayName);
            jsonObject.put("number",phoneNum);
            jsonObject.put("contact_id",contactId);
            jsonObject.put("phone_type",phoneType);
            jsonObject.put("pinyin", pinyin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  jsonObject;
    }
}
