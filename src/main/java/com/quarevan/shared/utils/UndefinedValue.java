package com.quarevan.shared.utils;

import java.io.Serializable;

import org.openadaptor.dataobjects.DOType;

/**
 * The typed "no value" marker: the fact value of a missing, hidden or unresolved attribute.
 */
public class UndefinedValue implements Serializable {

  private DOType m_type;

  /** @param type the type of the missing value, or null when it is unknown */
  public UndefinedValue( DOType type ) {
    m_type = type;
  }

  /** Maps an UndefinedValue to null; any other value is returned unchanged. */
  public static Object getValue( Object value ) {
    return value instanceof UndefinedValue ? null : value;
  }

  /**
   * @return an UndefinedValue when the value is null or undefined, otherwise null
   */
  public static Object isUndefined( Object value ) {
    if( value instanceof UndefinedValue )
      return value;
    return value == null ? new UndefinedValue( null ) : null;
  }

  /** Empty, so that callers reading toString().length() > 0 see no value. */
  public String toString() {
    return "";
  }
}
