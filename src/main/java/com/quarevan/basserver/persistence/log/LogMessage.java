package com.quarevan.basserver.persistence.log;

/**
 * The message object of a fact-resolution log event.
 */
public class LogMessage extends LogEntry {

  public LogMessage( int code, String text ) {
    super( code, text );
  }
}
