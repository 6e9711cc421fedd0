package com.quarevan.basserver.executionengine;

/**
 * A failure of the execution engine.
 */
public class ExecutionException extends Exception {

  /**
   * @param code a failure code, -1 for none; not kept
   * @param flag not kept
   */
  public ExecutionException( String message, int code, boolean flag ) {
    super( message );
  }
}
