package com.quarevan.shared.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Vector;

/**
 * References an object by entity name and id; a negative id is an unsaved template of the web session.
 */
public class ObjectReference implements Serializable {

  public String m_objectName;
  public long m_objectId;

  public ObjectReference( String objectName, long objectId ) {
    m_objectName = objectName;
    m_objectId = objectId;
  }

  /**
   * Merges newRefs into existing (which may be null), leaving out duplicates. A single-valued
   * attribute keeps only the last new reference.
   */
  public static ObjectReference[] calculateNewReferences( ObjectReference[] existing, ObjectReference[] newRefs,
      String objectName, String attributeName, boolean singleValued ) {
    if( newRefs == null || newRefs.length == 0 )
      return existing;
    if( singleValued )
      return new ObjectReference[]{ newRefs[ newRefs.length - 1 ] };
    Vector result = new Vector();
    if( existing != null )
      for( int i = 0; i < existing.length; i++ )
        if( !result.contains( existing[ i ] ) )
          result.add( existing[ i ] );
    for( int i = 0; i < newRefs.length; i++ )
      if( !result.contains( newRefs[ i ] ) )
        result.add( newRefs[ i ] );
    return ( ObjectReference[] ) result.toArray( new ObjectReference[ result.size() ] );
  }

  /**
   * True when both arrays denote the same references, in any order; null equals an empty array.
   */
  public static boolean compare( ObjectReference[] a, ObjectReference[] b ) {
    HashSet first = new HashSet();
    HashSet second = new HashSet();
    if( a != null )
      for( int i = 0; i < a.length; i++ )
        first.add( a[ i ] );
    if( b != null )
      for( int i = 0; i < b.length; i++ )
        second.add( b[ i ] );
    return first.equals( second );
  }

  public boolean equals( Object o ) {
    if( !( o instanceof ObjectReference ) )
      return false;
    ObjectReference other = ( ObjectReference ) o;
    return m_objectId == other.m_objectId && ( m_objectName == null ? other.m_objectName == null : m_objectName.equals( other.m_objectName ) );
  }

  public int hashCode() {
    return ( int ) m_objectId ^ ( m_objectName == null ? 0 : m_objectName.hashCode() );
  }

  public String toString() {
    return m_objectName + ":" + m_objectId;
  }
}
