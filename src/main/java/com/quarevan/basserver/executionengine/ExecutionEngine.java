package com.quarevan.basserver.executionengine;

import com.quarevan.basserver.executionengine.rliproc.FactResolver;
import com.quarevan.basserver.executionengine.rliproc.ObjectNodeSet;
import com.quarevan.basserver.executionengine.rliproc.RuleEvaluationContext;
import com.quarevan.basserver.executionengine.rliproc.RuleProcess;
import com.quarevan.basserver.executionengine.rliproc.SystemFunctionResolver;
import com.quarevan.basserver.persistence.PersistenceManager;
import com.quarevan.connectionserver.server.AccessDeniedException;
import com.quarevan.shared.data.ContextInfo;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.data.ProcessReply;
import com.quarevan.shared.data.ProcessStatus;
import com.quarevan.shared.data.QueryResult;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Process;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.misc.EntitiesSorter;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.EntityTemplateImpl;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.domain.operation.IObject;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleengine.SemanticRuleAnalysis;
import com.quarevan.shared.ruleparser.ASTAggregatePredicate;
import com.quarevan.shared.ruleparser.ASTQuery;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.RuleParser;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Serves the server messages: reads and stores business objects through the PersistenceManager,
 * runs the rules of a business object (RuleProcess) on creation and change, evaluates queries and
 * aggregates, and keeps the process table and the session objects.
 */
public class ExecutionEngine {

  private PersistenceManager m_persistence;
  /** IProcess by process id (Long). */
  private Hashtable m_processes = new Hashtable();
  private long m_lastProcessId;
  /** Per session id, the Vector of session objects (EntityImpl with their negative global ids), oldest first. */
  private Hashtable m_sessionObjects = new Hashtable();
  private long m_lastSessionObjectId;

  public ExecutionEngine( PersistenceManager pm ) {
    m_persistence = pm;
  }

  /** Runs the server message of that name with its arguments. */
  public Object handleMessage( ExecutionContext ctx, String name, Object[] args ) throws Exception {
    switch( name ) {
      case "getEntity":
        return getEntity( ctx, ( String )args[ 0 ], ( Long )args[ 1 ] );
      case "getEntities":
        return getEntities( ctx, ( EntityIdAndName[] )args[ 0 ] );
      case "getEntityFromPath":
        return getEntityFromPath( ctx, ( String )args[ 0 ], ( IEntity )args[ 1 ] );
      case "getAllReferences":
        return getAllReferences( ctx, ( IEntity )args[ 0 ], ( String )args[ 1 ] );
      case "getAllReferences2":
        return getAllReferences2( ctx, ( IEntity )args[ 0 ], ( String )args[ 1 ] );
      case "getBinaryData":
        return getBinaryData( ctx, ( String )args[ 0 ], ( Long )args[ 1 ], ( String )args[ 2 ] );
      case "addReferences":
        addReferences( ctx, ( String )args[ 0 ], ( Long )args[ 1 ], ( String )args[ 2 ], ( EntityIdAndName[] )args[ 3 ] );
        return null;
      case "calculateInitialValues":
        return calculateInitialValues( ctx, ( IEntityTemplate )args[ 0 ], args[ 1 ], ( ContextInfo[] )args[ 2 ] );
      case "addSessionObject":
        return addSessionObject( ctx, ( IEntityTemplate )args[ 0 ] );
      case "createEntity":
        return createEntity( ctx, ( IEntityTemplate )args[ 0 ], args[ 1 ] );
      case "executeQuery":
        return executeQuery( ctx, ( Query )args[ 0 ], ( Integer )args[ 1 ], ( Integer )args[ 2 ], args[ 3 ], args[ 4 ] );
      case "executeAggregateQuery":
        return executeAggregateQuery( ctx, ( String )args[ 0 ] );
      case "getProcessStatus":
        return getProcessStatus( ctx, ( Long )args[ 0 ] );
      case "cancelProcess":
        return cancelProcess( ctx, ( Long )args[ 0 ] );
      case "runProcess":
        return runProcess( ctx, ( String )args[ 0 ], ( ContextInfo[] )args[ 1 ] );
      default:
        throw new ExecutionException( "Unknown message " + name, -1, false );
    }
  }

  /** The stored entity; null when there is none. */
  public IEntity getEntity( ExecutionContext ctx, String entityName, Long id ) throws Exception {
    return id == null ? null : m_persistence.loadEntity( ctx.domainVersion, entityName, id.longValue() );
  }

  /** The stored entities of the references, in their order; missing ones are left out. */
  public IEntity[] getEntities( ExecutionContext ctx, EntityIdAndName[] refs ) throws Exception {
    Vector entities = new Vector();
    for( int i = 0; refs != null && i < refs.length; i++ ) {
      IEntity entity = getEntity( ctx, refs[ i ].m_name, refs[ i ].m_id );
      if( entity != null )
        entities.add( entity );
    }
    return ( IEntity[] )entities.toArray( new IEntity[ entities.size() ] );
  }

  /**
   * Follows each segment of the path but the last as a single reference and returns the object
   * owning the last segment; a one-segment path gives start. Null when a reference is not set or
   * its object is missing.
   * @throws Exception when a segment is a list
   */
  public IEntity getEntityFromPath( ExecutionContext ctx, String path, IEntity start ) throws Exception {
    String[] segments = path.split( "\\." );
    IEntity entity = start;
    for( int i = 0; i < segments.length - 1 && entity != null; i++ ) {
      ObjectReference[] refs = entity.getReferences( segments[ i ] );
      if( refs == null )
        return null;
      if( refs.length != 1 )
        throw new Exception( "Path " + path + " contains lists" );
      entity = getEntity( ctx, refs[ 0 ].m_objectName, Long.valueOf( refs[ 0 ].m_objectId ) );
    }
    return entity;
  }

  /** The entities the reference attribute of the owner refers to. */
  public IEntity[] getAllReferences( ExecutionContext ctx, IEntity owner, String attribute ) throws Exception {
    return getEntities( ctx, EntityIdAndName.fromObjectReferences( getReferences( ctx, owner, attribute ) ) );
  }

  /** The references of the list at the end of the path from the owner; null when there are none. */
  public EntityIdAndName[] getAllReferences2( ExecutionContext ctx, IEntity owner, String attributePath ) throws Exception {
    IEntity listOwner = getEntityFromPath( ctx, attributePath, owner );
    return listOwner == null ? null : EntityIdAndName.fromObjectReferences( getReferences( ctx, listOwner, Utils.getAttributeName( attributePath ) ) );
  }

  /** The stored references (ObjectReference) of the list attribute; empty for an entity that is not stored. */
  public Vector getObjectReferences( ExecutionContext ctx, IEntity entity, String listAttribute ) throws Exception {
    Vector references = new Vector();
    IEntity stored = entity.getId() > 0 ? getEntity( ctx, entity.getName(), Long.valueOf( entity.getId() ) ) : null;
    ObjectReference[] refs = stored == null ? null : stored.getReferences( listAttribute );
    for( int i = 0; refs != null && i < refs.length; i++ )
      references.add( refs[ i ] );
    return references;
  }

  /** The references the entity holds, else the stored ones. */
  private ObjectReference[] getReferences( ExecutionContext ctx, IEntity entity, String attribute ) throws Exception {
    ObjectReference[] refs = entity.getReferences( attribute );
    if( refs != null )
      return refs;
    Vector stored = getObjectReferences( ctx, entity, attribute );
    return ( ObjectReference[] )stored.toArray( new ObjectReference[ stored.size() ] );
  }

  /**
   * The stored bytes of a binary attribute, or null.
   * @param attributePath the attribute, or "attribute.DOCDATA" for a document's data
   * @throws AccessDeniedException when the context's access level hides the attribute
   */
  public byte[] getBinaryData( ExecutionContext ctx, String entityName, Long entityId, String attributePath ) throws Exception {
    String attribute = Utils.getObjectName( attributePath );
    if( ctx.accessLevel != null && !ctx.accessLevel.isAttributeAccessible( entityName, attribute ) )
      throw new AccessDeniedException( "Access to " + entityName + "." + attribute + " is denied" );
    return m_persistence.loadBinaryData( ctx.domainVersion, entityName, entityId.longValue(), attribute );
  }

  /** getBinaryData for system work in the model's domain version. */
  public byte[] getBinaryData( RuntimeModel model, String entityName, Long entityId, String attributePath ) throws Exception {
    ExecutionContext ctx = new ExecutionContext( null, null, this );
    ctx.domainVersion = model.domainVersion;
    return getBinaryData( ctx, entityName, entityId, attributePath );
  }

  /** Adds the references to the stored owner's attribute, runs the owner's rules and stores it. */
  public void addReferences( ExecutionContext ctx, String ownerName, Long ownerId, String referenceAttribute, EntityIdAndName[] refs )
      throws Exception {
    IEntity owner = getEntity( ctx, ownerName, ownerId );
    if( owner == null )
      throw new ExecutionException( "There is no " + ownerName + " with id " + ownerId, -1, false );
    EntityAttribute attribute = ( EntityAttribute )ConfigurationModelUtils.findElementByName( getDefinition( ctx, ownerName ).getAttributes(),
        referenceAttribute );
    if( attribute == null || !attribute.isReference() )
      throw new ExecutionException( referenceAttribute + " is not a reference of " + ownerName, -1, false );
    ObjectReference[] added = new ObjectReference[ refs.length ];
    for( int i = 0; i < refs.length; i++ )
      added[ i ] = new ObjectReference( refs[ i ].m_name, refs[ i ].m_id.longValue() );
    owner.setReferences( referenceAttribute,
        ObjectReference.calculateNewReferences( owner.getReferences( referenceAttribute ), added, ownerName, referenceAttribute, !attribute.isArray() ) );
    store( ctx, owner );
  }

  /**
   * Runs the rules of the template's business object on a copy of it, with the command-context
   * objects readable, and sets the results on the template. Nothing is stored.
   * @param unused not used
   * @param commandContext may be null
   */
  public IEntityTemplate calculateInitialValues( ExecutionContext ctx, IEntityTemplate template, Object unused, ContextInfo[] commandContext )
      throws Exception {
    EntityImpl entity = toEntity( ctx, template, -1 );
    Vector contextObjects = new Vector();
    for( int i = 0; commandContext != null && i < commandContext.length; i++ ) {
      EntityIdAndName ref = commandContext[ i ].getEntityIdAndName();
      IObject object = ref != null ? getEntity( ctx, ref.m_name, ref.m_id ) : toEntity( ctx, commandContext[ i ].getEntityTemplate(), -1 );
      if( object != null )
        contextObjects.add( object );
    }
    runRules( ctx, entity, contextObjects );
    copyValues( getDefinition( ctx, template.getName() ), new EntityTemplateImpl( entity ), template );
    return template;
  }

  /**
   * Keeps a copy of the web session's template for the session, which the session's aggregate
   * queries read.
   * @return its global id, negative as the ids of unsaved objects are
   */
  public synchronized Long addSessionObject( ExecutionContext ctx, IEntityTemplate template ) throws Exception {
    long id = --m_lastSessionObjectId;
    String key = String.valueOf( ctx.sessionId );
    Vector objects = ( Vector )m_sessionObjects.get( key );
    if( objects == null ) {
      objects = new Vector();
      m_sessionObjects.put( key, objects );
    }
    objects.add( toEntity( ctx, template, id ) );
    return Long.valueOf( id );
  }

  /**
   * Creates the object of the template: its business object's rules run on it, then it is stored,
   * with the stored objects the rules changed. A template of a stored object is stored under its id.
   * @param unused not used
   * @return the stored entity
   */
  public IEntity createEntity( ExecutionContext ctx, IEntityTemplate template, Object unused ) throws Exception {
    IEntity stored = template instanceof EntityTemplateImpl ? ( ( EntityTemplateImpl )template ).getEntity() : null;
    return store( ctx, toEntity( ctx, template, stored == null ? -1 : stored.getId() ) );
  }

  /** doExecuteQuery for the "executeQuery" message; the last two arguments are not used. */
  public QueryResult executeQuery( ExecutionContext ctx, Query query, Integer firstRow, Integer rowCount, Object unused1, Object unused2 )
      throws Exception {
    return doExecuteQuery( ctx, query, firstRow, rowCount, false, null, null, true, false );
  }

  /**
   * Runs a FIND query: the stored objects of its business object (or of each member of its group)
   * for which its condition holds, sorted by its ORDER BY, then paged. The result's count is the
   * number of objects found before paging.
   * @param firstRow the 1-based first row returned; null for 1
   * @param rowCount the most rows returned; null for all
   * @param c not used; d, e, f and g neither
   */
  public QueryResult doExecuteQuery( ExecutionContext ctx, Query query, Integer firstRow, Integer rowCount, boolean c, Object d, Object e,
      boolean f, boolean g ) throws Exception {
    ASTQuery parsed = RuleParser.parseQuery( query.toRuleLanguageString() );
    IPredicateNode condition = parsed.getCondition();
    if( condition != null )
      SemanticRuleAnalysis.resolveAttributeIdentifiers( condition.getAttributeIdentifiers(), null, ctx.domainVersion, null );
    EntityGroup group = ctx.domainVersion.getEntityGroup( parsed.getEntityName() );
    Collection names = group != null ? group.getMembers() : Collections.singleton( parsed.getEntityName() );
    Vector found = new Vector();
    for( Iterator it = names.iterator(); it.hasNext(); ) {
      EntityImpl[] candidates = m_persistence.loadEntities( ctx.domainVersion, ( String )it.next() );
      for( int i = 0; i < candidates.length; i++ ) {
        // paths from the query's object name the candidate, also as RegularUser (context 8, otherwise the user)
        ObjectNodeSet store = new ObjectNodeSet();
        store.addObject( candidates[ i ], new WSContextInfo( 1 | 8 ) );
        if( condition == null || evaluate( ctx, condition, store ) )
          found.add( candidates[ i ] );
      }
    }
    if( parsed.getSortList().length > 0 )
      Collections.sort( found, new EntitiesSorter( parsed.getSortList() ) );
    int from = firstRow == null ? 0 : Math.max( firstRow.intValue() - 1, 0 );
    int to = rowCount == null ? found.size() : Math.min( found.size(), from + rowCount.intValue() );
    List page = from < to ? found.subList( from, to ) : new Vector();
    if( ctx instanceof RequestContext && ( ( RequestContext )ctx ).context instanceof RuleEvaluationContext )
      ( ( RuleEvaluationContext )( ( RequestContext )ctx ).context ).setSearchCount( page.size() );
    return new QueryResult( ( IEntity[] )page.toArray( new IEntity[ page.size() ] ), found.size(), false, null, null );
  }

  /**
   * Evaluates an aggregate given as rule text (FunctionAggregateFactPattern.toRuleString()) over
   * the session objects, the newest first, and the objects the resolver finds by name (the
   * logged-in user, singletons).
   * @return Boolean
   */
  public Object executeAggregateQuery( ExecutionContext ctx, String aggregateRuleText ) throws Exception {
    IPredicateNode aggregate = RuleUtils.validatePredicateExpression( aggregateRuleText, ctx.domainVersion );
    if( !( aggregate instanceof ASTAggregatePredicate ) )
      throw new ExecutionException( "Not an aggregate: " + aggregateRuleText, -1, false );
    ObjectNodeSet store = new ObjectNodeSet();
    Vector objects = getSessionObjects( ctx );
    for( int i = objects.size() - 1; i >= 0; i-- )
      store.addObject( ( IObject )objects.get( i ), new WSContextInfo( 1 ) );
    return Boolean.valueOf( evaluate( ctx, aggregate, store ) );
  }

  /** The condition against the facts resolved from the store. */
  private boolean evaluate( ExecutionContext ctx, IPredicateNode condition, ObjectNodeSet store ) throws Exception {
    SystemFunctionResolver helper = new SystemFunctionResolver( ctx );
    FactResolver resolver = new FactResolver( store, this, ctx );
    resolver.setNodeHelper( helper );
    return condition.evaluate( resolver.resolveFacts( condition.getRequiredFactPatterns( helper ) ).facts, null, helper );
  }

  /** A new notification object; the name must have a notification definition. */
  public IObject createNotification( ExecutionContext ctx, String notificationName ) throws Exception {
    if( ctx.domainVersion.getNotificationDefinition( notificationName ) == null )
      throw new ExecutionException( "Unknown notification " + notificationName, -1, false );
    return new EntityImpl( notificationName, -1, 0, null );
  }

  /**
   * Runs the business space's process of that name for the session, up to its first UI action
   * (BusinessProcess).
   * @param context the context objects; may be null
   * @throws ExecutionException when the business space has no process of that name
   */
  public ProcessReply runProcess( ExecutionContext ctx, String processName, ContextInfo[] context ) throws Exception {
    Process process = ctx.domainVersion.getProcess( processName );
    if( process == null )
      throw new ExecutionException( "Unknown process " + processName, -1, false );
    return new BusinessProcess( ctx, this, process ).run( context );
  }

  /** The session's objects (EntityImpl), oldest first. */
  Vector getSessionObjects( ExecutionContext ctx ) {
    Vector objects = ( Vector )m_sessionObjects.get( String.valueOf( ctx.sessionId ) );
    return objects == null ? new Vector() : objects;
  }

  /** Puts the process into the process table. @return its process id */
  public synchronized long addProcess( IProcess process ) {
    m_processes.put( Long.valueOf( ++m_lastProcessId ), process );
    return m_lastProcessId;
  }

  /** The status of the process; not running when the table does not hold it. */
  public ProcessStatus getProcessStatus( ExecutionContext ctx, Long processId ) {
    IProcess process = ( IProcess )m_processes.get( processId );
    return new ProcessStatus( processId.longValue(), process == null ? null : process.getName(), process != null );
  }

  /** Removes the process from the process table; false when it was not there. */
  public Boolean cancelProcess( ExecutionContext ctx, Long processId ) {
    return Boolean.valueOf( m_processes.remove( processId ) != null );
  }

  /** Runs the entity's rules and stores it and the stored objects the rules changed. */
  IEntity store( ExecutionContext ctx, IEntity entity ) throws Exception {
    for( Iterator it = runRules( ctx, entity, null ).iterator(); it.hasNext(); ) {
      IEntity changed = ( IEntity )it.next();
      if( changed.getId() > 0 )
        m_persistence.storeEntity( ctx.domainVersion, changed );
    }
    return m_persistence.storeEntity( ctx.domainVersion, entity );
  }

  /** Runs the rules of the entity's business object; @return the other objects the rules changed */
  private Collection runRules( ExecutionContext ctx, IEntity entity, Collection contextObjects ) {
    RuleCollection rules = ctx.domainVersion.getRuleCollection( new BusinessRuleKey( 5, entity.getName() ) );
    return rules == null ? new Vector() : new RuleProcess( ctx, this, entity.getName() ).runRules( entity, rules, contextObjects );
  }

  EntityImpl toEntity( ExecutionContext ctx, IEntityTemplate template, long id ) throws Exception {
    IEntityDefinition definition = getDefinition( ctx, template.getName() );
    EntityImpl entity = new EntityImpl( template.getName(), id, 0, definition.getAttributes() );
    copyValues( definition, template, new EntityTemplateImpl( entity ) );
    return entity;
  }

  /** Copies the values and references of the definition's attributes. */
  private static void copyValues( IEntityDefinition definition, IEntityTemplate from, IEntityTemplate to ) throws Exception {
    for( Iterator it = definition.getAttributes().iterator(); it.hasNext(); ) {
      EntityAttribute attribute = ( EntityAttribute )it.next();
      String name = attribute.getName();
      if( attribute.isReference() )
        to.setReferences( name, from.getReferences( name ) );
      else
        to.setAttributeValue( name, from.getAttributeValue( name ) );
    }
  }

  private static IEntityDefinition getDefinition( ExecutionContext ctx, String entityName ) throws ExecutionException {
    IEntityDefinition definition = ctx.domainVersion.getEntityDefinition( entityName );
    if( definition == null )
      throw new ExecutionException( "Unknown business object " + entityName, -1, false );
    return definition;
  }
}
