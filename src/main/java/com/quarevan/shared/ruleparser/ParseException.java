package com.quarevan.shared.ruleparser;

/**
 * A text that is not valid rule language, or a node that cannot be evaluated.
 */
public class ParseException extends Exception {

  public ParseException( String message ) {
    super( message );
  }
}
