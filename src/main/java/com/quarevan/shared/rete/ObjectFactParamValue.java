package com.quarevan.shared.rete;

import java.io.Serializable;
import java.util.Vector;

/**
 * The ids of the objects a fact is bound to: either one id (-1 for an object without one, such as a
 * template or the Screen), or one id per path name of the key, where null stands for any object from
 * that position on. The empty value binds no object (user facts, aggregates).
 */
public class ObjectFactParamValue implements Serializable {

  private Long m_id;
  private Vector m_ids;

  public ObjectFactParamValue() {
    m_ids = new Vector();
  }

  public ObjectFactParamValue( Long id ) {
    m_id = id;
    m_ids = new Vector();
    m_ids.add( id );
  }

  public ObjectFactParamValue( Vector ids ) {
    m_ids = new Vector( ids );
  }

  /**
   * The ids gathered along a walk that stopped early, aligned to the key's path names: the positions
   * not reached are null, so they match any object.
   */
  public ObjectFactParamValue createPartialValue( ObjectFactParamKey key ) {
    Vector ids = new Vector();
    for( int i = 0; i < key.getPathNames().size(); i++ )
      ids.add( i < m_ids.size() ? m_ids.get( i ) : null );
    return new ObjectFactParamValue( ids );
  }

  /** The id given to the Long constructor, otherwise null. */
  public Long getId() {
    return m_id;
  }

  public Vector getIds() {
    return m_ids;
  }
}
