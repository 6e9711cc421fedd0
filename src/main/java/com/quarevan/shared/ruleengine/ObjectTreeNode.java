package com.quarevan.shared.ruleengine;

import com.quarevan.shared.domain.operation.IObject;
import com.quarevan.shared.rete.WSContextInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * An object tracked by the rule process, with its context and a cache of the nodes reached through
 * each reference attribute. Nodes are equal when they hold the same object (name and id); they are
 * ordered by idx, then name, then id.
 */
public class ObjectTreeNode implements Comparable, Serializable {

  private IObject m_object;
  private int m_idx;
  private WSContextInfo m_contextInfo;
  private HashMap m_references = new HashMap();

  /**
   * @param idx the node's position: the size of the set it is added to, or its parent's idx
   * @param contextInfo never null
   */
  public ObjectTreeNode( IObject object, int idx, WSContextInfo contextInfo ) {
    m_object = object;
    m_idx = idx;
    m_contextInfo = contextInfo;
  }

  public IObject getObject() {
    return m_object;
  }

  public WSContextInfo getContextInfo() {
    return m_contextInfo;
  }

  public void setContextInfo( WSContextInfo info ) {
    m_contextInfo = info;
  }

  public int getIdx() {
    return m_idx;
  }

  /** The nodes cached for the reference attribute, or null. */
  public Collection getReference( String attribute ) {
    return ( Collection )m_references.get( attribute );
  }

  /** Caches the nodes of the reference attribute, replacing any cached before. */
  public void addReference( String attribute, Collection nodes ) {
    m_references.put( attribute, nodes );
  }

  /** Reference attribute to Collection of ObjectTreeNode; never null. */
  public Map getReferences() {
    return m_references;
  }

  public void removeReferences( String attribute ) {
    m_references.remove( attribute );
  }

  /** A copy sharing no node with this one: the context and the cached nodes are copied too. */
  public ObjectTreeNode copySpecial() {
    ObjectTreeNode copy = new ObjectTreeNode( m_object, m_idx, m_contextInfo.deepCopy() );
    for( Iterator it = m_references.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = ( Map.Entry )it.next();
      Vector nodes = new Vector();
      for( Iterator nodeIt = ( ( Collection )entry.getValue() ).iterator(); nodeIt.hasNext(); )
        nodes.add( ( ( ObjectTreeNode )nodeIt.next() ).copySpecial() );
      copy.m_references.put( entry.getKey(), nodes );
    }
    return copy;
  }

  public boolean equals( Object o ) {
    if( !( o instanceof ObjectTreeNode ) )
      return false;
    IObject other = ( ( ObjectTreeNode )o ).m_object;
    return m_object.getId() == other.getId() && m_object.getName().equals( other.getName() );
  }

  public int hashCode() {
    return m_object.getName().hashCode() * 31 + Long.hashCode( m_object.getId() );
  }

  public int compareTo( Object o ) {
    ObjectTreeNode other = ( ObjectTreeNode )o;
    if( m_idx != other.m_idx )
      return Integer.compare( m_idx, other.m_idx );
    int byName = m_object.getName().compareTo( other.m_object.getName() );
    return byName != 0 ? byName : Long.compare( m_object.getId(), other.m_object.getId() );
  }
}
