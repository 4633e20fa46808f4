/*
 * Models a recognizer reply about text messages. It holds a status string, a content block whose
 * items carry message parameters with recipient details, and an error message. All fields are
 * public and every nested type is Serializable. Callers check isSuccess before reading content
 * through the default getters.
 */
package com.torsazo.speech.mix.recognizer;

import java.io.Serializable;
import java.util.List;

public class TorsazoSMSResponse implements Serializable{

    public enum Status {
        /**
         * Each constant carries the string that appears in the status field; statusEqual matches
         * on that string, not on the constant name.
         */
        EMPYT("empty"), SUCCESS("success"), NEEDLOCATION("need_location"), ERROR("error");

        public String status;

        private Status(String status) {
            this.status = status;
        }

        public static boolean statusEqual(Status s1, String status) {
            // A null status string returns false, while a null s1 throws.
            return s1.status.equals(status);
        }
    }

    /**
     * Starts empty, so isSuccess on a fresh object returns false rather than throwing.
     */
    public String status = "";

    public TorsazoContent content;

    public ErrorMsg errorMsg;

    public boolean isSuccess() {
        return Status.statusEqual(Status.SUCCESS, status);
    }

    /**
     * Needs content to be set and data to hold at least one item; otherwise a NullPointerException
     * or IndexOutOfBoundsException is thrown. Only the first item's type is returned.
     */
    public String getDefaultType() {
        return content.data.get(0).type;
    }

    public String getDefaultTask() {
        return content.task;
    }

    public static class TorsazoContent implements Serializable{
        public String task = "";

        public String msgId = "";

        public String query = "";

        public List<TorsazoItem> data;
    }

    public static class TorsazoItem implements Serializable {

        public String type;

        public String source;

        public SMSParams params;
    }

    public static class SMSDetails implements Serializable {

        public String name; // 姓名

        public String phoneNumber; // 电话号码

        public String pinyin; // 拼音
    }

    public static class SMSParams implements Serializable {

        public List<SMSDetails> details;

        public String content; // 短信内容
    }

    public static class ErrorMsg implements Serializable {

        public String code = "";

        public String desc = "";

        public String exception = "";

        @Override
        public String toString() {
            return String.format("[code: %s, desc: %s, exception: %s]", code, desc, exception);
        }
    }
}
