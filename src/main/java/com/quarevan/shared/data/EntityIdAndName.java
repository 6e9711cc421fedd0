/*
 * A serializable id-and-entity-name pair with value equality.
 */
package com.quarevan.shared.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a stored object by id and entity name.
 */
public class EntityIdAndName implements Serializable {

  public Long m_id;
  public String m_name;

  public EntityIdAndName( Long id, String name ) {
    m_id = id;
    m_name = name;
  }

  /**
   * Converts the references position by position, boxing each primitive id; a null array gives
   * null.
   */
  public static EntityIdAndName[] fromObjectReferences( ObjectReference[] refs ) {
    if( refs == null )
      return null;
    EntityIdAndName[] result = new EntityIdAndName[ refs.length ];
    for( int i = 0; i < refs.length; i++ )
      result[ i ] = new EntityIdAndName( new Long( refs[ i ].m_objectId ), refs[ i ].m_objectName );
    return result;
  }

  /**
   * Equal when both the id and the name match, nulls included, which agrees with hashCode over the
   * same two fields.
   */
  public boolean equals( Object o ) {
    if( !( o instanceof EntityIdAndName ) )
      return false;
    EntityIdAndName other = ( EntityIdAndName ) o;
    return Objects.equals( m_id, other.m_id ) && Objects.equals( m_name, other.m_name );
  }

  public int hashCode() {
    return Objects.hash( m_id, m_name );
  }

  /**
   * An id of 42 with the name Customer prints as Customer:42.
   */
  public String toString() {
    return m_name + ":" + m_id;
  }
}
