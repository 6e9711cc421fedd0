package com.quarevan.shared.rete;

import java.io.Serializable;
import java.util.Vector;

/**
 * The objects a fact pattern reads: the root object's name followed by the reference attributes
 * walked from it (Order.Customer.Name reads the path [Order, Customer]), the object type at each
 * position, and the WSContextInfo bits the objects must carry. Keys are equal when their path names
 * and context info are; the object names take no part, because facts are filed under keys rebuilt
 * from the names met while resolving.
 */
public class ObjectFactParamKey implements Serializable {

  private Vector m_pathNames;
  private Vector m_objectNames;
  private int m_contextInfo;

  /** The key of one object. */
  public ObjectFactParamKey( String pathName, String objectName, int contextInfo ) {
    m_pathNames = new Vector();
    m_pathNames.add( pathName );
    m_objectNames = new Vector();
    m_objectNames.add( objectName );
    m_contextInfo = contextInfo;
  }

  /**
   * @param objectNames the object type at each position; the first may be a Vector of alternative
   *        root names
   */
  public ObjectFactParamKey( Vector pathNames, Vector objectNames, int contextInfo ) {
    m_pathNames = new Vector( pathNames );
    m_objectNames = new Vector( objectNames );
    m_contextInfo = contextInfo;
  }

  /** True for a path through references, that is, more than one path name. */
  public boolean isComposite() {
    return m_pathNames.size() > 1;
  }

  /** The root object's name: a String, or a Vector of alternative names. */
  public Object getObjectName() {
    return m_objectNames.isEmpty() ? null : m_objectNames.firstElement();
  }

  public Vector getPathNames() {
    return m_pathNames;
  }

  public Vector getObjectNames() {
    return m_objectNames;
  }

  public int getContextInfo() {
    return m_contextInfo;
  }

  public boolean equals( Object o ) {
    if( !( o instanceof ObjectFactParamKey ) )
      return false;
    ObjectFactParamKey other = ( ObjectFactParamKey )o;
    return m_contextInfo == other.m_contextInfo && m_pathNames.equals( other.m_pathNames );
  }

  public int hashCode() {
    return m_pathNames.hashCode() * 31 + m_contextInfo;
  }
}
