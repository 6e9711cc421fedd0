package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.ObjectReference;

import org.openadaptor.dataobjects.DOType;

/**
 * An object tracked in rule processing: a business object or a notification. The pair
 * (getName(), getId()) identifies it.
 */
public interface IObject {

  long getId();

  /** The entity type name. */
  String getName();

  /**
   * @param attribute an attribute name, or a dotted path into a complex value ("Doc.DOCTYPE")
   * @return the value, or null when it is not set; a complex value is a DataObject[]
   */
  Object getAttributeValue( String attribute ) throws Exception;

  /** The type at an attribute name or dotted path, or null when the object knows no types. */
  DOType getTypeForPath( String attributePath ) throws Exception;

  /** The references of a reference attribute, or null when the object holds none for it. */
  ObjectReference[] getReferences( String attribute ) throws Exception;
}
