package com.quarevan.basserver.persistence.log;

/**
 * The message object of a log event: a message code and its text. log4j renders it with
 * toString(), which gives the text.
 */
public class LogEntry {

  private String text;

  public LogEntry( int code, String text ) {
    this.text = text;
  }

  public String toString() {
    return text;
  }
}
