// Stands in for the outside data-object library, which no package registry serves.
package org.openadaptor.dataobjects;

/**
 * A structured value of a complex DOType, such as a document with "DOCTYPE" (file name)
 * and "DOCDATA" (bytes).
 */
public interface DataObject {

  DOType getType();

  /**
   * @param path an attribute name, or a dotted path ("a.b") through nested DataObjects; a
   *   DataObject[] on the way stands for its first element
   * @return the value, or null when it is not set
   */
  Object getAttributeValue( String path ) throws InvalidParameterException;

  /** Sets the value at an attribute name or dotted path. */
  void setAttributeValue( String path, Object value ) throws InvalidParameterException;
}
