/*
 * Serializable holder for a response made of a status string, an optional error message, and
 * content whose items each carry SMS params with recipient details. Status constants map to
 * lower-case wire strings, and isSuccess compares the raw status field against them.
 */
package com.torsazo.speech.mix.recognizer;

import java.io.Serializable;
import java.util.List;

public class TorsazoSMSCallResponseTemplate implements Serializable {
  public enum Status {
    EMPYT("empty"), SUCCESS("success"), NEEDLOCATION("need_location"), ERROR("error");
    public String status;
    Status(String eStatus) {
      status = eStatus;
    }
    /**
     * Compares the constant's wire string, not its name, so (SUCCESS, "success") is true and
     * (SUCCESS, "SUCCESS") is false; a null string gives false.
     */
    public static boolean statusEqual(Status eStatus, String estatus) {
      return eStatus.status.equals(estatus);
    }
  }

  public boolean isSuccess() {
    return Status.statusEqual(Status.SUCCESS, status);
  }

  /**
   * Reads the type of the first item, so content and data must be non-null and data non-empty.
   */
  public String getDefaultType() {
    return content.data.get(0).type;
  }

  public String getDefaultTask() {
    return content.task;
  }

  public String status = "";
  public ErrorMsg errorMsg;
  public TorsazoContent content;

  public static class ErrorMsg implements Serializable {
    public String code = "";
    public String desc = "";
    public String exception = "";

    public String toString() {
      return String.format("[code: %s, desc: %s, exception: %s]", code, desc, exception);
    }
  }

  public static class TorsazoContent implements Serializable {
    public List<TorsazoItem> data;
    public String msgId = "";
    public String query = "";
    public String task = "";
  }

  public static class TorsazoItem implements Serializable {
    public String source;
    public String type;
    public SMSParams params;
  }

  public static class SMSParams implements Serializable {
    public String content;
    public List<SMSDetails> details;
  }

  public static class SMSDetails implements Serializable {
    public String name;
    public String phoneNumber;
    public String pinyin;
  }
}
