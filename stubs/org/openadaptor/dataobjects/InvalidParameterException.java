// Stands in for the outside data-object library, which no package registry serves.
package org.openadaptor.dataobjects;

/**
 * Thrown when a path or attribute name does not fit a data object's type.
 */
public class InvalidParameterException extends Exception {

  public InvalidParameterException( String message ) {
    super( message );
  }
}
