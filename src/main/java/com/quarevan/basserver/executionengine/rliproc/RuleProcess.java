package com.quarevan.basserver.executionengine.rliproc;

import com.quarevan.basserver.executionengine.ExecutionContext;
import com.quarevan.basserver.executionengine.ExecutionEngine;
import com.quarevan.basserver.executionengine.IProcess;
import com.quarevan.basserver.executionengine.RequestContext;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IObject;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleengine.ModifyActionStatement;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * One run of the rules of a business object over an object. The object is registered in an
 * ObjectNodeSet, the facts each rule reads are resolved by a FactResolver, and the actions of
 * each rule whose condition holds are run, rule after rule in the order of the business space.
 */
public class RuleProcess implements IProcess {

  private static final Logger LOGGER = Logger.getLogger( RuleProcess.class );

  private ExecutionEngine m_engine;
  private IDomainVersion m_domainVersion;
  private RequestContext m_context;
  private String m_name;
  private ObjectNodeSet m_store = new ObjectNodeSet();
  private Vector m_changedObjects = new Vector();

  /** @param ctx the context of the call the rules run for; the run has its user and domain version */
  public RuleProcess( ExecutionContext ctx, ExecutionEngine engine, String entityName ) {
    m_engine = engine;
    m_domainVersion = ctx.domainVersion;
    m_name = "Rules of " + entityName;
    m_context = new RequestContext( ctx.getSession(), this, engine );
    m_context.request = ctx.request;
    m_context.verboseLogging = ctx.verboseLogging;
    m_context.detailedLogging = ctx.verboseLogging;
    m_context.logger = LOGGER;
  }

  public String getName() {
    return m_name;
  }

  public IDomainVersion getDomainVersion() {
    return m_domainVersion;
  }

  public Logger getLogger() {
    return LOGGER;
  }

  /**
   * Adds the object to the store of the run.
   * @param info null for the default context (1)
   * @param n not used
   */
  public void registerObject( Object object, ObjectNodeSet store, WSContextInfo info, int n ) {
    store.addObject( ( IObject )object, info == null ? new WSContextInfo( 1 ) : info );
  }

  /**
   * Runs the rules on the object. A rule that fails is logged and skipped.
   * @param object null when the rules run on the context objects alone
   * @param contextObjects further objects the rules may read, each registered when the store holds
   *        no object of its name; may be null
   * @return the objects other than the given one whose values the actions changed
   */
  public Collection runRules( IEntity object, RuleCollection rules, Collection contextObjects ) {
    if( object != null )
      registerObject( object, m_store, null, -1 );
    if( contextObjects != null )
      for( Iterator it = contextObjects.iterator(); it.hasNext(); ) {
        IObject contextObject = ( IObject )it.next();
        if( m_store.countByName( contextObject.getName() ) == 0 )
          registerObject( contextObject, m_store, null, -1 );
      }
    SystemFunctionResolver helper = new SystemFunctionResolver( m_context );
    FactResolver resolver = new FactResolver( m_store, m_engine, m_context );
    resolver.setNodeHelper( helper );
    m_context.context = new RuleEvaluationContext( m_store, resolver, m_engine );
    for( Iterator it = rules.getRules().iterator(); it.hasNext(); ) {
      Rule rule = ( Rule )it.next();
      try {
        IPredicateNode condition = RuleUtils.getCondition( rule, m_domainVersion, null );
        if( condition == null || condition.evaluate( resolver.resolveFacts( condition.getRequiredFactPatterns( helper ) ).facts, null, helper ) )
          runActions( RuleUtils.getActions( rule, m_domainVersion, null ), resolver, helper );
      }
      catch( Exception e ) {
        LOGGER.error( "Rule " + rule.getRuleString() + " failed: " + e.getMessage() );
      }
    }
    m_changedObjects.remove( object );
    return m_changedObjects;
  }

  /** Sets the target attribute of each modify action, on every object the target path reaches. */
  private void runActions( Collection actions, FactResolver resolver, SystemFunctionResolver helper ) throws Exception {
    for( Iterator it = actions.iterator(); it.hasNext(); ) {
      Object action = it.next();
      if( !( action instanceof ModifyActionStatement ) )
        continue;
      ModifyActionStatement modify = ( ModifyActionStatement )action;
      EntityAttribute attribute = modify.getAttribute();
      ASTAttributeIdentifier target = ( ASTAttributeIdentifier )modify.getAttributeIdentifiers().iterator().next();
      if( attribute == null )
        throw new Exception( "Unknown attribute " + target.getAttributePath() );
      // resolving the target's own pattern walks its path, so that the objects on it are in the store
      AttributeFactPattern targetPattern = target.getAttributeFactPattern();
      HashSet patterns = modify.getModifyExpression().getRequiredFactPatterns( helper );
      patterns.add( targetPattern );
      Object value = modify.getModifyExpression().calculate( resolver.resolveFacts( patterns ).facts, null, helper );
      value = TypeUtils.convertValue( UndefinedValue.getValue( value ), attribute.classForType(), null );
      ObjectFactParamKey key = targetPattern.getParameterKey();
      for( Iterator owners = m_store.findObjectsByPath( key, key.getContextInfo(), null, -1, null ).iterator(); owners.hasNext(); ) {
        IEntity owner = ( IEntity )owners.next();
        owner.setAttributeValue( attribute.getName(), value );
        if( !m_changedObjects.contains( owner ) )
          m_changedObjects.add( owner );
      }
    }
  }
}
