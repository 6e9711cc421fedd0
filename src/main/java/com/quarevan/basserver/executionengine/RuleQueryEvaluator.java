package com.quarevan.basserver.executionengine;

import com.quarevan.basserver.documents.EntityDataSet;
import com.quarevan.basserver.executionengine.rliproc.FactResolver;
import com.quarevan.basserver.executionengine.rliproc.ObjectNodeSet;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IObject;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.FunctionAggregateFactPattern;
import com.quarevan.shared.rete.IFactPattern;
import com.quarevan.shared.rete.InAggregateFactPattern;
import com.quarevan.shared.rete.ObjectFactParamValue;
import com.quarevan.shared.rete.RefListFactPattern;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Evaluates aggregates over reference lists, and reads the entities a reference refers to.
 */
public class RuleQueryEvaluator {

  private ExecutionContext m_context;
  private ExecutionEngine m_engine;

  public RuleQueryEvaluator( ExecutionContext ctx, ExecutionEngine engine ) {
    m_context = ctx;
    m_engine = engine;
  }

  /**
   * EXISTS: true when a member of the pattern's list satisfies its condition. The list is read
   * through the data set's resolver; when the current row is an object of the list's root type,
   * only that object's list counts. A member is tested with the objects of the store and itself
   * in place of any object of its name; it is in the list, so "member IN list" holds.
   */
  public Object evaluateAggregate( FunctionAggregateFactPattern pattern, EntityDataSet dataSet ) throws Exception {
    if( !"EXISTS".equalsIgnoreCase( pattern.getFunction() ) )
      throw new Exception( "Unsupported aggregate function " + pattern.getFunction() );
    RefListFactPattern listPattern = new RefListFactPattern( pattern.getListPattern() );
    HashSet patterns = new HashSet();
    patterns.add( listPattern );
    IObject row = dataSet.getObject();
    String root = ( String )listPattern.getParameterKey().getPathNames().firstElement();
    for( Iterator facts = dataSet.getResolver().resolveFacts( patterns ).facts.getFacts( listPattern ).iterator(); facts.hasNext(); ) {
      Fact fact = ( Fact )facts.next();
      if( row != null && row.getName().equals( root ) && !Long.valueOf( row.getId() ).equals( fact.getParamValue().getIds().firstElement() ) )
        continue;
      for( Iterator members = ( ( Collection )fact.getValue() ).iterator(); members.hasNext(); ) {
        ObjectReference reference = ( ObjectReference )members.next();
        IEntity member = m_engine.getEntity( m_context, reference.m_objectName, Long.valueOf( reference.m_objectId ) );
        if( member != null && isSatisfied( pattern.getCondition(), member, listPattern, dataSet.getResolver(), dataSet.getNodeHelper() ) )
          return Boolean.TRUE;
      }
    }
    return Boolean.FALSE;
  }

  private boolean isSatisfied( IPredicateNode condition, IEntity member, RefListFactPattern listPattern, FactResolver resolver, INodeHelper helper )
      throws Exception {
    ObjectNodeSet store = resolver.getFactStore().copy();
    store.removeObjectById( member.getName(), -1 );
    store.addObject( member, new WSContextInfo( 1 ) );
    FactResolver memberResolver = new FactResolver( store, resolver );
    memberResolver.setNodeHelper( helper );
    FactsTuple facts = new FactsTuple();
    HashSet toResolve = new HashSet();
    for( Iterator it = condition.getRequiredFactPatterns( helper ).iterator(); it.hasNext(); ) {
      IFactPattern required = ( IFactPattern )it.next();
      if( required instanceof InAggregateFactPattern
          && ( ( InAggregateFactPattern )required ).getAggregateObjectPattern().getParameterKey().equals( listPattern.getParameterKey() ) )
        facts.addFact( new Fact( required, new ObjectFactParamValue(), Boolean.TRUE ) );
      else
        toResolve.add( required );
    }
    for( Iterator it = memberResolver.resolveFacts( toResolve ).facts.getAllFacts().iterator(); it.hasNext(); )
      facts.addFact( ( Fact )it.next() );
    return condition.evaluate( facts, null, helper );
  }

  /**
   * The stored entities the reference attribute of the entity refers to; empty for an entity that
   * is not stored.
   * @param a not used
   * @param b not used
   */
  public IEntity[] getReferencedEntities( IEntity entity, String attribute, boolean a, boolean b ) throws Exception {
    Vector references = m_engine.getObjectReferences( m_context, entity, attribute );
    return m_engine.getEntities( m_context, EntityIdAndName.fromObjectReferences(
        ( ObjectReference[] )references.toArray( new ObjectReference[ references.size() ] ) ) );
  }
}
