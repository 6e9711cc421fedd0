package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.ObjectReference;

/**
 * An unsaved object, or the initial values of one, being edited. Its runtime class is
 * EntityTemplateImpl.
 */
public interface IEntityTemplate {

  String getName();

  /** The value at an attribute name or dotted path, or null when it is not set. */
  Object getAttributeValue( String nameOrPath ) throws Exception;

  void setAttributeValue( String nameOrPath, Object value ) throws Exception;

  /** The references of a reference attribute, or null when none are held. */
  ObjectReference[] getReferences( String attribute ) throws Exception;

  void setReferences( String attribute, ObjectReference[] refs ) throws Exception;

  boolean isNotAvailable( String attribute );

  boolean isProtected( String attribute );
}
