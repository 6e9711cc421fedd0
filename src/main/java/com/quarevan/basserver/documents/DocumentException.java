package com.quarevan.basserver.documents;

/**
 * A document could not be produced. The engine-problem flag marks a failure of the document
 * engine itself (not installed or not working), after which fillTemplate tries an alternative
 * template.
 */
public class DocumentException extends Exception {

  private boolean engineProblem;

  public DocumentException( String message ) {
    this( message, false );
  }

  public DocumentException( String message, boolean engineProblem ) {
    super( message );
    this.engineProblem = engineProblem;
  }

  public boolean isEngineProblem() {
    return engineProblem;
  }
}
