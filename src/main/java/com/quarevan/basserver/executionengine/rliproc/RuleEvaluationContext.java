package com.quarevan.basserver.executionengine.rliproc;

import com.quarevan.basserver.executionengine.ExecutionEngine;
import com.quarevan.basserver.executionengine.RequestContext;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IObject;
import com.quarevan.shared.functions.AbstractFunctionLibrary;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Iterator;

/**
 * The state of a rule evaluation, held in RequestContext.context while rules run: the objects of
 * the run (their new versions), the fact resolver, and the count of the last query.
 */
public class RuleEvaluationContext {

  private ObjectStore m_objectStore;
  private FactResolver m_resolver;
  private ExecutionEngine m_engine;
  private long m_searchCount;
  private Object m_loopIteration;

  public RuleEvaluationContext( ObjectNodeSet store, FactResolver resolver, ExecutionEngine engine ) {
    m_objectStore = new ObjectStore( store );
    m_resolver = resolver;
    m_engine = engine;
  }

  public FactResolver getResolver() {
    return m_resolver;
  }

  /** The number of items returned by the last query. */
  public long getSearchCount() {
    return m_searchCount;
  }

  public void setSearchCount( long count ) {
    m_searchCount = count;
  }

  /** The iteration of the loop running the rules; null outside a loop. */
  public Object getLoopIteration() {
    return m_loopIteration;
  }

  public void setLoopIteration( Object iteration ) {
    m_loopIteration = iteration;
  }

  /** The stored object: the engine stores the run's objects after the rules, so it is the version before them; null for a new object. */
  public IEntity getPreviousVersion( String entityName, long entityId ) throws Exception {
    return entityId <= 0 ? null : m_engine.getEntity( m_resolver.getContext(), entityName, Long.valueOf( entityId ) );
  }

  public ObjectStore getObjectStore() {
    return m_objectStore;
  }

  /**
   * True when the attribute (every attribute when info.m_attrName is null) of the object differs
   * between its previous version and its version in the run; always true for a new object.
   */
  public boolean wasAttributeChanged( AbstractFunctionLibrary.AttributeInfo info, RequestContext rc ) throws Exception {
    IObject current = m_objectStore.getObject( new EntityIdAndName( Long.valueOf( info.m_entityId ), info.m_entityName ) );
    IEntity previous = getPreviousVersion( info.m_entityName, info.m_entityId );
    if( current == null || previous == null )
      return current != null;
    IEntityDefinition definition = rc.businessSpaceVersion.getEntityDefinition( info.m_entityName );
    for( Iterator it = definition.getAttributes().iterator(); it.hasNext(); ) {
      EntityAttribute attribute = ( EntityAttribute )it.next();
      String name = attribute.getName();
      if( info.m_attrName != null && !info.m_attrName.equals( name ) )
        continue;
      if( attribute.isReference() ? !ObjectReference.compare( previous.getReferences( name ), current.getReferences( name ) )
          : !TypeUtils.compare( previous.getAttributeValue( name ), current.getAttributeValue( name ), "=" ) )
        return true;
    }
    return false;
  }

  /** The objects of the run by entity id and name. */
  public static class ObjectStore {

    private ObjectNodeSet m_store;

    ObjectStore( ObjectNodeSet store ) {
      m_store = store;
    }

    /** The object in the run, or null when the run does not hold it. */
    public IObject getObject( EntityIdAndName ref ) {
      return m_store.findObjectByEntity( ref );
    }
  }
}
