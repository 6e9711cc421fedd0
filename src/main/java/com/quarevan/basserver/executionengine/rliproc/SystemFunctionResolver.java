package com.quarevan.basserver.executionengine.rliproc;

import com.quarevan.basserver.documents.DocumentDataSource;
import com.quarevan.basserver.executionengine.ExecutionContext;
import com.quarevan.basserver.executionengine.RequestContext;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.EntityIdentifier;
import com.quarevan.shared.domain.operation.IDocumentDataSource;
import com.quarevan.shared.functions.DateFunctionLibrary;
import com.quarevan.shared.functions.FinancialFunctionLibrary;
import com.quarevan.shared.functions.IFunctionLibrary;
import com.quarevan.shared.functions.MathsFunctionLibrary;
import com.quarevan.shared.functions.TextFunctionLibrary;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.ruleparser.ASTReservedWord;
import com.quarevan.shared.ruleparser.ASTSystemFunction;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.ISQLBuilderHelper;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The node helper of the server: functions come from the four function libraries and the system
 * functions, the locale and time zone from the context's session, extra facts from the rule
 * evaluation under way.
 */
public class SystemFunctionResolver implements INodeHelper {

  private static final IFunctionLibrary[] LIBRARIES = new IFunctionLibrary[]{ new DateFunctionLibrary(), new MathsFunctionLibrary(),
      new TextFunctionLibrary(), new FinancialFunctionLibrary() };
  private static final SystemFunctions SYSTEM_FUNCTIONS = new SystemFunctions();

  private ExecutionContext m_context;
  private Object m_currentWordApplication;
  private DocumentDataSource m_dataSource;

  public SystemFunctionResolver( ExecutionContext ctx ) {
    m_context = ctx;
  }

  /** The context as a RequestContext; it must be one. */
  public RequestContext getRequestContext() {
    return ( RequestContext )m_context;
  }

  /** The data source of the document being filled; null outside document fills. */
  public DocumentDataSource getDataSource() {
    return m_dataSource;
  }

  public void setDataSource( DocumentDataSource dataSource ) {
    m_dataSource = dataSource;
  }

  public Object getCurrentWordApplication() {
    return m_currentWordApplication;
  }

  public void setCurrentWordApplication( Object application ) {
    m_currentWordApplication = application;
  }

  public boolean evaluate( IPredicateNode predicate, FactsTuple facts, StringBuffer trace ) throws ParseException {
    return predicate.evaluate( facts, trace, this );
  }

  public Date getCurrentDate() {
    return new Date();
  }

  /** The facts resolved by the rule evaluation under way; null outside one. */
  public FactsTuple getFacts( HashSet patterns ) {
    Object evaluation = m_context instanceof RequestContext ? ( ( RequestContext )m_context ).context : null;
    if( !( evaluation instanceof RuleEvaluationContext ) )
      return null;
    return ( ( RuleEvaluationContext )evaluation ).getResolver().resolveFacts( patterns ).facts;
  }

  public IDomainVersion getDomainVersion() {
    return m_context.domainVersion;
  }

  /** The locale of the session's user, else the default locale of the business space. */
  public BASLocale getLocale() {
    IInteractionSession session = m_context.getSession();
    BASLocale locale = session == null || session.getLocale() == null ? null : m_context.domainVersion.getLocale( session.getLocale() );
    return locale != null ? locale : new DomainVersionHelper( m_context.domainVersion ).getDefaultLocale();
  }

  public String getLocaleString( String text ) {
    try {
      BASLocale locale = getLocale();
      Hashtable strings = locale == null ? null : locale.getStringTable();
      BASLocale.LocaleString string = strings == null ? null : ( BASLocale.LocaleString )strings.get( text );
      return string == null ? text : string.getTranslation();
    }
    catch( Exception e ) {
      return text;
    }
  }

  public IFunctionLibrary getFunctionHandler( String functionName, int nParams ) {
    for( int i = 0; i < LIBRARIES.length; i++ )
      if( LIBRARIES[ i ].hasFunction( functionName, nParams ) )
        return LIBRARIES[ i ];
    return SYSTEM_FUNCTIONS.hasFunction( functionName, nParams ) ? SYSTEM_FUNCTIONS : null;
  }

  /** The id of the session's user; empty for system work. */
  public Collection getLoggedInUserIds() {
    Vector ids = new Vector();
    IInteractionSession session = m_context.getSession();
    EntityIdentifier user = session == null ? null : session.getEntity();
    if( user != null && user.getId() != -1 )
      ids.add( Long.valueOf( user.getId() ) );
    return ids;
  }

  /** The SQL form of a function call, as its library writes it; null for other nodes. */
  public String toSQL( String mode, Collection content, IArithmeticNode node, IDocumentDataSource ds, ISQLBuilderHelper sqlHelper,
      IDatabaseClientInterface dbClient ) throws Exception {
    if( !( node instanceof ASTSystemFunction ) )
      return null;
    ASTSystemFunction function = ( ASTSystemFunction )node;
    IFunctionLibrary library = getFunctionHandler( function.getFunctionName(), function.getParameters().size() );
    return library == null ? null : library.toSQL( function.getFunctionName(), function.getParameters(), sqlHelper );
  }

  /**
   * Calculates a function call: its arguments first, then the function of its library. A system
   * function gets its arguments unevaluated; in a document fill its document form comes first.
   */
  public Object calculate( IArithmeticNode node, FactsTuple facts, StringBuffer trace ) throws ParseException {
    String name;
    Collection parameters = new Vector();
    if( node instanceof ASTSystemFunction ) {
      name = ( ( ASTSystemFunction )node ).getFunctionName();
      parameters = ( ( ASTSystemFunction )node ).getParameters();
    }
    else if( node instanceof ASTReservedWord )
      name = ( ( ASTReservedWord )node ).getReservedWord();
    else
      throw new ParseException( "Unable to resolve expression " + node.toFullForm() );
    IFunctionLibrary library = getFunctionHandler( name, parameters.size() );
    if( library == null )
      throw new ParseException( "Unsupported function " + name );
    if( library == SYSTEM_FUNCTIONS ) {
      Object result = m_dataSource == null ? null : evaluateDocumentFunction( name, parameters );
      return result != null ? result : SYSTEM_FUNCTIONS.evaluateFunction( name, parameters, facts, this );
    }
    Object[] arguments = new Object[ parameters.size() ];
    int i = 0;
    for( Iterator it = parameters.iterator(); it.hasNext(); i++ )
      arguments[ i ] = ( ( IArithmeticNode )it.next() ).calculate( facts, trace, this );
    Object result = library.calculate( name, arguments, this );
    if( trace != null )
      trace.append( name ).append( ":" ).append( Utils.logValue( result, null ) ).append( " " );
    return result;
  }

  private Object evaluateDocumentFunction( String name, Collection parameters ) throws ParseException {
    try {
      return SYSTEM_FUNCTIONS.evaluateDocumentFunction( name, parameters, m_dataSource, this );
    }
    catch( Exception e ) {
      throw new ParseException( "Unable to calculate " + name + ": " + e.getMessage() );
    }
  }

  /** Null: the first fact is used. */
  public Fact resolveMultipleAttributeFacts( Collection<Fact> facts ) {
    return null;
  }

  /** The time zone of the session's user; null for the server's. */
  public String getTimezone() {
    IInteractionSession session = m_context.getSession();
    return session == null ? null : session.getTimezone();
  }
}
