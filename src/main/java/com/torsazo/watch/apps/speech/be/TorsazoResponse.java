/*
 * Models a parsed response made of a status string, a content block holding a list of typed items,
 * and an error message. fastjson maps the public fields, and a JSONField annotation renames msgId
 * to msg_id. isSuccess compares the status string with the wire value of Status.SUCCESS. The
 * getDefault helpers read only the first item of content.data. createErrorResponse gives callers
 * an error result whose nested objects are already allocated.
 */
package com.torsazo.watch.apps.speech.be;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class TorsazoResponse implements Serializable {
    /**
     * Holds the wire string, not the enum, and is compared against Status.status values; because
     * it starts empty, isSuccess is false until a status is set.
     */
    public String                   status = "";
    public TorsazoContent            content;
    public ErrorMsg                 errorMsg;

    public enum Status {
        EMPYT("empty"),
        SUCCESS("success"),
        NEEDLOCATION("need_location"),
        ERROR("error");

        /**
         * The exact string expected in the status field, for example "need_location" for
         * NEEDLOCATION.
         */
        public String status;

        Status(String status) {
            this.status = status;
        }

        /**
         * Compares case-sensitively from the enum side, so a null status argument yields false
         * rather than throwing.
         */
        public static boolean statusEqual(Status s, String status) {
            return s.status.equals(status);
        }
    }

    public static class ErrorMsg implements Serializable{
        public String code = "";
        public String desc = "";
        public String exception = "";

        @Override
        public String toString() {
            return String.format("[code: %s, desc: %s, exception: %s]",
                    code, desc, exception);
        }
    }

    public static class TorsazoContent implements Serializable{
        /**
         * fastjson reads and writes this field under the key msg_id.
         */
        @JSONField(name = "msg_id")
        public String           msgId = "";
        public String query = "";
        public List<TorsazoItem> data;
        public String           task = "";
    }

    public static class TorsazoItem implements Serializable{

        /**
         * Key names for entries in params.
         */
        public static final String          CONTENT = "content";
        public static final String          DETAILS = "details";

        public HashMap<String, Object> params;
        public String type;
    }

    /**
     * True only for the exact string "success"; "Success" or "" give false.
     */
    public boolean isSuccess() {
        return Status.statusEqual(Status.SUCCESS, status);
    }

    public String getDefaultType() {
        // Only the first item counts; null content, null data and an empty list all give "", but a
        // first item whose type is null returns null.
        if (content == null || content.data == null || content.data.size() <= 0) {
            return "";
        }
        return content.data.get(0).type;
    }

    public String getDefaultTask() {
        return content.task;
    }

    public HashMap<String, Object> getDefaultParams() {
        // An empty list yields a fresh empty map; otherwise the first item's own map is returned,
        // which may itself be null.
        if (content == null || content.data == null || content.data.size() <= 0) {
            return new HashMap<>();
        }
        return content.data.get(0).params;
    }

    @Override
    public String toString() {
        // Serializes the public fields with fastjson.
        return JSON.toJSONString(this);
    }


    /**
     * Status is "error", and content and errorMsg are allocated with their empty-string defaults,
     * so getDefaultTask and errorMsg.toString work on the result.
     */
    public static TorsazoResponse createErrorResponse() {
        TorsazoResponse errorResponse = new TorsazoResponse();
        errorResponse.status = Status.ERROR.status;
        errorResponse.content = new TorsazoResponse.TorsazoContent();
        errorResponse.errorMsg = new TorsazoResponse.ErrorMsg();
        return errorResponse;
    }
}
