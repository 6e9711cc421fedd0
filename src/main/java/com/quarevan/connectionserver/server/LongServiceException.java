package com.quarevan.connectionserver.server;

/**
 * Thrown by an engine call that started a long-running process.
 */
public class LongServiceException extends Exception {

  private long processId;

  public LongServiceException( String message, long processId ) {
    super( message );
    this.processId = processId;
  }

  public long getProcessId() {
    return processId;
  }
}
