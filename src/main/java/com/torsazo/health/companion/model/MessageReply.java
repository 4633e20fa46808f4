package com.torsazo.health.companion.model;

import java.io.Serializable;

/**
 * The messageId of a health message: the phone's acknowledgement of a watch push, and the id a
 * watch request carries (0 or absent asks the phone for its data).
 */
public class MessageReply implements Serializable {
  public long messageId;
}
