package com.quarevan.basserver.documents;

import com.quarevan.basserver.executionengine.rliproc.FactResolver;
import com.quarevan.shared.domain.operation.IObject;
import com.quarevan.shared.ruleparser.INodeHelper;

import java.util.Iterator;

/**
 * A cursor over the objects of a fact resolver's store: the rows an aggregate is evaluated for.
 */
public class EntityDataSet {

  private FactResolver m_resolver;
  private INodeHelper m_helper;
  private Iterator m_rows;
  private IObject m_row;

  public EntityDataSet( FactResolver resolver, INodeHelper helper ) {
    m_resolver = resolver;
    m_helper = helper;
    m_rows = resolver.getFactStore().getObjects().iterator();
  }

  /** Moves to the next row; false when there is none. */
  public boolean next() {
    m_row = m_rows.hasNext() ? ( IObject )m_rows.next() : null;
    return m_row != null;
  }

  /** The current row; null before the first and after the last. */
  public IObject getObject() {
    return m_row;
  }

  public FactResolver getResolver() {
    return m_resolver;
  }

  public INodeHelper getNodeHelper() {
    return m_helper;
  }
}
