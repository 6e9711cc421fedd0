package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.ObjectReference;

import java.util.Collection;

/**
 * A persisted business object. Its runtime class is EntityImpl.
 */
public interface IEntity extends IObject {

  /** Sets the value at an attribute name or at a dotted path such as "Doc.DOCDATA". */
  void setAttributeValue( String nameOrPath, Object value ) throws Exception;

  void setReferences( String attribute, ObjectReference[] refs ) throws Exception;

  /** True when the attribute is hidden on this instance. */
  boolean isNotAvailable( String attribute );

  /** True when the attribute is read-only on this instance. */
  boolean isProtected( String attribute );

  int getVersionNo();

  /** The DOAttributes of the object's type (some are EntityAttributes), or null. */
  Collection getAvailableAttributes();
}
