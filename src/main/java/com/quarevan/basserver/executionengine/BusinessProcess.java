package com.quarevan.basserver.executionengine;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.basserver.documents.DocumentDataSource;
import com.quarevan.basserver.executionengine.rliproc.FactResolver;
import com.quarevan.basserver.executionengine.rliproc.ObjectNodeSet;
import com.quarevan.basserver.executionengine.rliproc.RuleProcess;
import com.quarevan.basserver.executionengine.rliproc.SystemFunctionResolver;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.ContextInfo;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.OAuthOptions;
import com.quarevan.shared.data.ProcessReply;
import com.quarevan.shared.data.RESTOauthSettings;
import com.quarevan.shared.data.ReportResult;
import com.quarevan.shared.data.StringMapData;
import com.quarevan.shared.data.UIAction;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Process;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.domain.operation.IObject;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * One run of a process of the business space for a session. Its actions run in order: the
 * rule-language actions like a rule's actions, with the context object and the session's objects
 * as facts (the stored objects they change are stored); the first UI action ends the run and is
 * answered to the web side. The process is in the engine's process table while it runs, and stays
 * there when that UI action expects a reply.
 */
public class BusinessProcess implements IProcess {

  /** The UI actions, as ProcessReplyWriter names them. */
  private static final String[] UI_ACTIONS = { "ENTER NEW", "EDIT", "VIEW", "PRINT FORM", "PICK", "DISPLAY", "FIND", "DISPLAY DOCUMENT",
      "DOWNLOAD DOCUMENT", "DISPLAY MESSAGE", "DISPLAY QUESTION", "DISPLAY URL", "DISPLAY PERSPECTIVE", "DISPLAY LAYOUT", "CLOSE TAB",
      "HandleURLChannel", "HandleAccessToken", "SAVE SCREEN", "MOBILE CAMERA SNAP INTO", "MOBILE CAMERA GET INTO", "MOBILE GET LOCATION INTO",
      "MOBILE START LOCATION WATCH INTO", "MOBILE STOP LOCATION WATCH FROM", "MOBILE SUBSCRIBE", "EXEC_SCRIPT" };

  /** The UI actions whose answer the process waits for. */
  private static final HashSet REPLY_EXPECTED = new HashSet( Arrays.asList( new String[]{ "ENTER NEW", "EDIT", "PICK", "FIND",
      "DISPLAY QUESTION", "HandleURLChannel", "HandleAccessToken", "SAVE SCREEN", "MOBILE CAMERA SNAP INTO", "MOBILE CAMERA GET INTO",
      "MOBILE GET LOCATION INTO", "MOBILE START LOCATION WATCH INTO" } ) );

  /** The OAuth options kind of the provider HandleAccessToken asks for an access token. */
  private static final int ACCESS_TOKEN_OAUTH_KIND = 1;

  private ExecutionEngine m_engine;
  private ExecutionContext m_context;
  private RequestContext m_requestContext;
  private Process m_process;
  private ContextInfo[] m_contextInfo;
  /** The first context object, as stored after the process's changes; null when there is none. */
  private IEntity m_contextEntity;
  /** Evaluates the UI action's arguments and fills its documents. */
  private DocumentDataSource m_data;

  public BusinessProcess( ExecutionContext ctx, ExecutionEngine engine, Process process ) {
    m_engine = engine;
    m_context = ctx;
    m_process = process;
    m_requestContext = new RequestContext( ctx.getSession(), this, engine );
    m_requestContext.request = ctx.request;
  }

  public String getName() {
    return m_process.getName();
  }

  public IDomainVersion getDomainVersion() {
    return m_context.domainVersion;
  }

  /**
   * Runs the actions up to the first UI action.
   * @param context the context objects, the first being the context object; may be null
   */
  public ProcessReply run( ContextInfo[] context ) throws Exception {
    m_contextInfo = context;
    m_contextEntity = findContextEntity();
    Long id = Long.valueOf( m_engine.addProcess( this ) );
    try {
      RuleCollection actions = new RuleCollection();
      UIAction uiAction = null;
      for( Iterator it = m_process.getActions().iterator(); it.hasNext() && uiAction == null; ) {
        String text = ( String )it.next();
        String name = getUIActionName( text );
        if( name == null ) {
          actions.getRules().add( new Rule( text ) );
          continue;
        }
        runActions( actions );
        Object[] parameters = getParameters( name, getArguments( text.substring( name.length() ) ) );
        uiAction = new UIAction( name, parameters, REPLY_EXPECTED.contains( name ) );
      }
      if( uiAction == null )
        runActions( actions );
      if( uiAction == null || !uiAction.isReplyExpected() )
        m_engine.cancelProcess( m_context, id );
      ProcessReply reply = new ProcessReply();
      reply.processId = id.longValue();
      reply.processGroupId = id.longValue();
      reply.userName = m_context.loginName;
      reply.uiAction = uiAction;
      return reply;
    }
    catch( Exception e ) {
      m_engine.cancelProcess( m_context, id );
      throw e;
    }
  }

  /** The UI action the text starts with (the longest name that is followed by a space or the end); null for a rule-language action. */
  private static String getUIActionName( String text ) {
    String found = null;
    for( int i = 0; i < UI_ACTIONS.length; i++ ) {
      String name = UI_ACTIONS[ i ];
      if( text.regionMatches( true, 0, name, 0, name.length() ) && ( text.length() == name.length() || Character.isWhitespace( text.charAt( name.length() ) ) )
          && ( found == null || name.length() > found.length() ) )
        found = name;
    }
    return found;
  }

  /** The stored or unsaved object of the first context entry; null when there is none. */
  private IEntity findContextEntity() throws Exception {
    if( m_contextInfo == null || m_contextInfo.length == 0 )
      return null;
    EntityIdAndName ref = m_contextInfo[ 0 ].getEntityIdAndName();
    return ref != null ? m_engine.getEntity( m_context, ref.m_name, ref.m_id ) : m_engine.toEntity( m_context, m_contextInfo[ 0 ].getEntityTemplate(), -1 );
  }

  /** The context object (if any) and the session's objects. */
  private Vector getFactObjects() {
    Vector objects = new Vector();
    if( m_contextEntity != null )
      objects.add( m_contextEntity );
    objects.addAll( m_engine.getSessionObjects( m_context ) );
    return objects;
  }

  /** Runs the rule-language actions, then stores the stored objects they changed. */
  private void runActions( RuleCollection actions ) throws Exception {
    if( actions.getRules().isEmpty() )
      return;
    Iterator it = new RuleProcess( m_context, m_engine, getName() ).runRules( null, actions, getFactObjects() ).iterator();
    while( it.hasNext() ) {
      IEntity changed = ( IEntity )it.next();
      if( changed.getId() > 0 ) {
        IEntity stored = m_engine.store( m_context, changed );
        if( changed == m_contextEntity )
          m_contextEntity = stored;
      }
    }
    actions.getRules().clear();
  }

  /**
   * The arguments: the text split at the commas outside quotes and parentheses; a plain name is
   * itself, any other argument the value of its rule-language expression.
   */
  private Vector getArguments( String text ) throws Exception {
    Vector arguments = new Vector();
    if( text.trim().length() == 0 )
      return arguments;
    boolean quoted = false;
    int depth = 0;
    int start = 0;
    for( int i = 0; i <= text.length(); i++ ) {
      char c = i < text.length() ? text.charAt( i ) : ',';
      if( c == '\'' )
        quoted = !quoted;
      else if( !quoted && c == '(' )
        depth++;
      else if( !quoted && c == ')' )
        depth--;
      else if( !quoted && depth == 0 && c == ',' ) {
        String argument = text.substring( start, Math.min( i, text.length() ) ).trim();
        arguments.add( argument.matches( "\\w+" ) ? argument : UndefinedValue.getValue( getData().getExpressionValueForCalcs( argument ) ) );
        start = i + 1;
      }
    }
    return arguments;
  }

  /** The data source over the context object and the session's objects, made on first use. */
  private DocumentDataSource getData() {
    if( m_data == null ) {
      ObjectNodeSet store = new ObjectNodeSet();
      for( Iterator it = getFactObjects().iterator(); it.hasNext(); )
        store.addObject( ( IObject )it.next(), new WSContextInfo( 1 ) );
      SystemFunctionResolver helper = new SystemFunctionResolver( m_requestContext );
      FactResolver resolver = new FactResolver( store, m_engine, m_requestContext );
      resolver.setNodeHelper( helper );
      m_data = new DocumentDataSource( resolver, helper );
    }
    return m_data;
  }

  /** The UI action's parameters, in the layout ProcessReplyWriter reads for its name. */
  private Object[] getParameters( String name, Vector arguments ) throws Exception {
    switch( name ) {
      case "ENTER NEW": {
        String objectName = getText( arguments, 0 );
        IEntityDefinition definition = m_context.domainVersion.getEntityDefinition( objectName );
        if( definition == null )
          throw new ExecutionException( "Unknown business object " + objectName, -1, false );
        IEntityTemplate template = m_engine.calculateInitialValues( m_context, DomainFactory.createEntityTemplate( definition ), null,
            m_contextInfo );
        return new Object[]{ objectName, template, getText( arguments, 1 ), getText( arguments, 2 ), getFlag( arguments, 3 ) };
      }
      case "EDIT":
      case "VIEW":
        return new Object[]{ getContextEntity( name ), Boolean.valueOf( name.equals( "VIEW" ) ), getText( arguments, 0 ), getText( arguments, 1 ) };
      case "PRINT FORM":
        return new Object[]{ getContextEntity( name ), getText( arguments, 0 ) };
      case "PICK":
      case "DISPLAY":
        return new Object[]{ getQuery( getText( arguments, 0 ) ), Boolean.valueOf( name.equals( "PICK" ) ), m_contextInfo, Boolean.FALSE };
      case "FIND":
        return new Object[]{ getQuery( getText( arguments, 0 ) ) };
      case "DISPLAY DOCUMENT":
      case "DOWNLOAD DOCUMENT":
        return getDocument( getText( arguments, 0 ) );
      case "DISPLAY MESSAGE":
      case "DISPLAY QUESTION":
        return new Object[]{ getText( arguments, 0 ), null, getText( arguments, 1 ) };
      case "DISPLAY URL":
        return new Object[]{ getText( arguments, 0 ), null, getText( arguments, 1 ), getText( arguments, 2 ) };
      case "DISPLAY LAYOUT":
        return new Object[]{ getText( arguments, 0 ), getText( arguments, 1 ), m_contextInfo };
      case "HandleURLChannel": {
        StringMapData channel = new StringMapData();
        channel.getMap().put( "ProviderURL", getOutsideServicesURL() + "/channel" );
        channel.getMap().put( "SuccessURLName", getText( arguments, 0 ) );
        channel.getMap().put( "FailureURLName", getText( arguments, 1 ) );
        return new Object[]{ channel, m_contextEntity == null ? null : new IEntity[]{ m_contextEntity }, getText( arguments, 2 ) };
      }
      case "HandleAccessToken":
        return new Object[]{ getOAuthSettings() };
      case "SAVE SCREEN": {
        IEntity object = getContextEntity( name );
        return new Object[]{ object.getName(), String.valueOf( object.getId() ), getText( arguments, 0 ), getText( arguments, 1 ),
            getFlag( arguments, 2 ) };
      }
      case "MOBILE CAMERA SNAP INTO":
      case "MOBILE CAMERA GET INTO": {
        IEntity object = getContextEntity( name );
        Vector parameters = new Vector( Arrays.asList( new Object[]{ object.getName(), String.valueOf( object.getId() ) } ) );
        for( int i = 0; i < arguments.size(); i++ )
          parameters.add( getText( arguments, i ) );
        return parameters.toArray();
      }
      case "MOBILE GET LOCATION INTO":
      case "MOBILE START LOCATION WATCH INTO": {
        IEntity object = getContextEntity( name );
        return new Object[]{ object.getName(), String.valueOf( object.getId() ), getFlag( arguments, 0 ) };
      }
      default:
        // DISPLAY PERSPECTIVE, CLOSE TAB, MOBILE STOP LOCATION WATCH FROM, EXEC_SCRIPT: the arguments as text
        Object[] parameters = new Object[ arguments.size() ];
        for( int i = 0; i < parameters.length; i++ )
          parameters[ i ] = getText( arguments, i );
        return parameters;
    }
  }

  /** The argument as text; null when it is missing or undefined. */
  private static String getText( Vector arguments, int index ) {
    Object value = index < arguments.size() ? arguments.get( index ) : null;
    return value == null ? null : value.toString();
  }

  /** The argument as a Boolean: true for true (or the text true); false when it is missing. */
  private static Boolean getFlag( Vector arguments, int index ) {
    return Boolean.valueOf( "true".equalsIgnoreCase( getText( arguments, index ) ) );
  }

  private IEntity getContextEntity( String actionName ) throws ExecutionException {
    if( m_contextEntity == null )
      throw new ExecutionException( actionName + " needs a context object", -1, false );
    return m_contextEntity;
  }

  private Query getQuery( String queryName ) throws ExecutionException {
    Query query = m_context.domainVersion.getQuery( queryName );
    if( query == null )
      throw new ExecutionException( "Unknown query " + queryName, -1, false );
    return query;
  }

  /**
   * A document template filled with the context object and the session's objects: {name, report,
   * inWindow}; or else the document attribute of the context object: {viewer flag, report, owner
   * name, owner id, attribute, read-only, inWindow}, the flag true for the online viewer when the
   * business space has its OAuth options (kind 3), false for the Office Online page.
   */
  private Object[] getDocument( String name ) throws Exception {
    if( m_context.domainVersion.getDocumentTemplate( name ) != null ) {
      ReportResult filled = new RequestExecutor( m_requestContext, m_engine ).generateDocument( name, null, getData(), null, false, 0 );
      return new Object[]{ name, filled, Boolean.FALSE };
    }
    IEntity owner = getContextEntity( "DISPLAY DOCUMENT " + name );
    Object fileName = owner.getAttributeValue( name + ".DOCTYPE" );
    if( fileName == null )
      throw new ExecutionException( "There is no document template " + name + " nor a document in " + owner.getName() + "." + name, -1, false );
    ReportResult report = new ReportResult();
    report.addReport( new BinaryResource( fileName.toString(), ( byte[] )owner.getAttributeValue( name + ".DOCDATA" ) ) );
    return new Object[]{ Boolean.valueOf( m_context.domainVersion.getOauthOptions( 3 ) != null ), report, owner.getName(),
        Long.valueOf( owner.getId() ), name, Boolean.FALSE, Boolean.FALSE };
  }

  /** The client settings of the access-token provider: the business space's OAuth options, the provider's addresses from the settings. */
  private RESTOauthSettings getOAuthSettings() throws ExecutionException {
    OAuthOptions options = m_context.domainVersion.getOauthOptions( ACCESS_TOKEN_OAUTH_KIND );
    if( options == null )
      throw new ExecutionException( "The business space has no OAuth options of kind " + ACCESS_TOKEN_OAUTH_KIND, -1, false );
    RESTOauthSettings settings = new RESTOauthSettings();
    settings.m_apiId = options.m_apiKey;
    settings.m_apiSecret = options.m_apiSecret;
    settings.m_oauthVersion = options.m_oauthVersion;
    String base = getOutsideServicesURL();
    settings.m_requestTokenUrl = base + "/oauth/request_token";
    settings.m_authorizationUrl = base + "/oauth/authorize";
    settings.m_accessTokenUrl = base + "/oauth/access_token";
    return settings;
  }

  /** The base address of the outside services (setting OutsideServicesURL). */
  private static String getOutsideServicesURL() throws ExecutionException {
    String base = ServerManager.getInstance().getSettings().getProperty( "OutsideServicesURL" );
    if( base == null )
      throw new ExecutionException( "The setting OutsideServicesURL is missing", -1, false );
    return base;
  }
}
