package com.quarevan.webapp.common;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.connectionserver.server.ConnectionException;
import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.QueryResult;
import com.quarevan.shared.data.ServerInfo;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.DocTemplateDefinitionImpl;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.operation.EntityIdentifier;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.domain.operation.PromptedAttribute;
import com.quarevan.shared.functions.IFunctionLibrary;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.xml.ILocaleProvider;
import com.quarevan.webapp.thin.audit.EncoderValueStore;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;
import com.quarevan.webapp.thin.handlers.WebLocaleProvider;

import java.io.File;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.openadaptor.util.DateTimeHolder;

/**
 * The web side's gateway to the session, the server and the web application folder. The server
 * runs in the same process, so engine messages go straight through the session's
 * IInteractionSession.
 */
public class WebAppUtils {

  /** The HttpSession attribute holding the IInteractionSession of the logged-in user. */
  private static final String SERVER_SESSION = "ServerSession";

  /** The session attribute prefix of the TemporaryResourceManager of a business space version. */
  private static final String RESOURCE_MANAGER = "BAS_TemporaryResources_";

  /** A logged-in user held in the session; a null user is cached too. */
  public static class CachedUserHolder implements Serializable {

    public IEntity user;

    public CachedUserHolder( IEntity user ) {
      this.user = user;
    }
  }

  /**
   * A column filter of a grid: a condition on field, and a second one on field2 joined by logic
   * ("and", otherwise OR). Operators: eq, neq, lt, lte, gt, gte, contains, doesnotcontain,
   * startswith, endswith, isempty, isnotempty, isnull, isnotnull. Any field may be null.
   */
  public static class GridFilter {

    public String field;
    public String value;
    public String operator;
    public String field2;
    public String value2;
    public String operator2;
    public String logic;
  }

  /** The IInteractionSession stored at login, or null before it. */
  public static IInteractionSession getServerSession( HttpSession session, ServletContext context ) throws Exception {
    return ( IInteractionSession )session.getAttribute( SERVER_SESSION );
  }

  /** The business space version of the logged-in user. */
  public static IDomainVersion getDomainVersion( HttpSession session, ServletContext context ) throws Exception {
    return getLoggedInSession( session, context ).getDomainVersion();
  }

  public static String getAccessLevelName( HttpSession session ) throws Exception {
    return getLoggedInSession( session, session.getServletContext() ).getAccessLevel().getName();
  }

  /** The logged-in RegularUser, or null when nobody is logged in. */
  public static IEntity getUser( ServletContext context, HttpSession session ) throws Exception {
    IInteractionSession serverSession = getServerSession( session, context );
    EntityIdentifier user = serverSession == null ? null : serverSession.getEntity();
    if( user == null )
      return null;
    return ( IEntity )serverSession.sendMessage( "getEntity", new Object[]{ user.getName(), Long.valueOf( user.getId() ) } );
  }

  /** The singleton SystemSettings object, or null when the business space has none. */
  public static IEntity getSystemSettings( ServletContext context, HttpSession session ) throws Exception {
    if( getDomainVersion( session, context ).getEntityDefinition( "SystemSettings" ) == null )
      return null;
    QueryResult result = ( QueryResult )sendMessageToExecutionEngine( context, session, "executeQuery",
        new Object[]{ Query.createFromRuleLanguageString( "FIND ALL SystemSettings" ), 1, 1, null, null }, 3600000 );
    IEntity[] entities = result.getEntities();
    return entities == null || entities.length == 0 ? null : entities[ 0 ];
  }

  /**
   * Sends a message to the ExecutionEngine in the context of the session's user.
   * @param timeout accepted for the callers; a message to the server of this process needs none
   */
  public static Object sendMessageToExecutionEngine( ServletContext context, HttpSession session, String message, Object[] args,
      int timeout ) throws Exception {
    return getLoggedInSession( session, context ).sendMessage( message, args );
  }

  public static IDatabaseClientInterface getDatabaseInterface( HttpSession session, ServletContext context ) throws Exception {
    return ServerManager.getInstance().getPersistenceManager().getDatabaseInterface().getClientInterface();
  }

  /** The web application folder, ending with a separator. */
  public static String getWebApplicationDirectory( ServletContext context ) {
    String path = context.getRealPath( "/" );
    return path.endsWith( File.separator ) ? path : path + File.separator;
  }

  /**
   * The user-defined function library with that function: business spaces define none, so there
   * is none to find.
   */
  public static IFunctionLibrary getFunctionHandler( String functionName, int nParams, HttpSession session, ServletContext context ) {
    return null;
  }

  /** The information of the server running in this process. */
  public static ServerInfo getServerInfo( HttpSession session, ServletContext context ) throws Exception {
    return ServerManager.getInstance().getServerInfo();
  }

  /** The address of the web application, such as "http://host:8080/app", without a trailing "/". */
  public static String getServerURL( HttpServletRequest request, ServletContext context ) throws Exception {
    return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
  }

  /** The session's TemporaryResourceManager for the business space version, made on first use. */
  public static TemporaryResourceManager getTemporaryResourceManager( HttpSession session, ServletContext context, IDomainVersion dv ) {
    String key = RESOURCE_MANAGER + dv.getDomainName() + "_" + dv.getVersionInfo();
    synchronized( session ) {
      TemporaryResourceManager manager = ( TemporaryResourceManager )session.getAttribute( key );
      if( manager == null ) {
        manager = new TemporaryResourceManager( session, context, dv );
        session.setAttribute( key, manager );
      }
      return manager;
    }
  }

  /**
   * Fills out with the default columns (AttributeDisplayOptions) of the object, or of the object
   * standing for a group: its attributes that are no references, in their order, that the access
   * level lets the user see.
   */
  public static void getDefaultAttributeNamesToDisplay( String queryOnName, Vector out, IDomainVersion dv, AccessLevel acl )
      throws Exception {
    DomainVersionHelper helper = new DomainVersionHelper( dv );
    String entityName = helper.getEntityName( queryOnName );
    Collection attributes = helper.getAttributes( entityName );
    if( attributes == null )
      return;
    for( Iterator it = attributes.iterator(); it.hasNext(); ) {
      EntityAttribute attr = ( EntityAttribute )it.next();
      if( !attr.isReference() && !attr.isPwdEncrypted() && ( acl == null || acl.isAttributeAccessible( entityName, attr.getName() ) ) )
        out.add( new AttributeDisplayOptions( attr.getName() ) );
    }
  }

  /**
   * True when the referred name is a group of which more than one member object has all the
   * matching attributes, so that a typed value may match objects of several kinds.
   */
  public static boolean referredHasMultipleMatching( String referredName, HashSet matchingAttrs, IDomainVersion dv ) {
    EntityGroup group = dv.getEntityGroup( referredName );
    if( group == null )
      return false;
    DomainVersionHelper helper = new DomainVersionHelper( dv );
    int matching = 0;
    for( Iterator it = group.getMembers().iterator(); it.hasNext(); ) {
      Collection attributes = helper.getAttributes( ( String )it.next() );
      if( attributes != null && hasAll( attributes, matchingAttrs ) )
        matching++;
    }
    return matching > 1;
  }

  private static boolean hasAll( Collection attributes, HashSet names ) {
    HashSet found = new HashSet();
    for( Iterator it = attributes.iterator(); it.hasNext(); )
      found.add( ( ( EntityAttribute )it.next() ).getName() );
    return found.containsAll( names );
  }

  /**
   * The value of text typed in the user's format: numbers with the separators of the user's
   * locale, dates and timestamps in the attribute's or the locale's format, Yes/No as "on" or
   * "yes" for true. Null when the text does not fit the format or the attribute takes no text.
   */
  public static Object convertStringValue( String text, EntityAttribute attr, String attrName, IDomainVersion dv,
      HttpSession session, ServletContext context ) throws Exception {
    WebLocaleProvider provider = ThinSessionHelper.getLocaleProvider( session, context );
    Class valueClass = attr.classForType();
    String format = provider.getAttributeFormat( attr );
    if( valueClass == Boolean.class )
      return Boolean.valueOf( text.equalsIgnoreCase( "on" ) || text.equalsIgnoreCase( "yes" ) );
    if( valueClass == Date.class || valueClass == DateTimeHolder.class ) {
      SimpleDateFormat dateFormat = new SimpleDateFormat( format == null ? TypeUtils.getDefaultDateTimeFormatString() : format );
      dateFormat.setLenient( false );
      Date date = ( Date )parseWhole( dateFormat, text );
      return date == null || valueClass == Date.class ? date : new DateTimeHolder( date );
    }
    if( Number.class.isAssignableFrom( valueClass ) ) {
      DecimalFormat numberFormat = getNumberFormat( format, provider.getLocale() );
      numberFormat.setParseIntegerOnly( valueClass == Integer.class || valueClass == Long.class );
      return TypeUtils.convertValue( parseWhole( numberFormat, text ), valueClass, null );
    }
    return valueClass == String.class ? text : null;
  }

  /** The value of the whole text, or null when the format reads only part of it or none. */
  private static Object parseWhole( Format format, String text ) {
    String trimmed = text.trim();
    ParsePosition position = new ParsePosition( 0 );
    Object value = format.parseObject( trimmed, position );
    return position.getIndex() == trimmed.length() ? value : null;
  }

  /** The format pattern, or the plain number format, with the separators of the locale's culture. */
  private static DecimalFormat getNumberFormat( String pattern, BASLocale locale ) {
    Locale javaLocale = locale == null || locale.getCulture() == null ? Locale.getDefault() : Locale.forLanguageTag( locale.getCulture() );
    DecimalFormat format = new DecimalFormat( "#,##0.#", DecimalFormatSymbols.getInstance( javaLocale ) );
    if( pattern != null )
      format.applyPattern( pattern );
    else
      format.setMaximumFractionDigits( 340 );
    return format;
  }

  /** A one-way digest (SHA-256, hex) of a password value; null stays null. */
  public static Object encryptAttributeValue( Object value, String attrName ) throws Exception {
    if( value == null )
      return null;
    return ConnectionFactory.encryptPassword( value.toString() );
  }

  /**
   * The display text of a value shown for a reference: as in a form field, with Yes/No
   * translated.
   */
  public static String presentAttributeValue( String entityName, IEntity entity, IEntityTemplate template, EntityAttribute attr,
      ReferencePresentationInfoHandler pres, Object value, boolean inDetailView, boolean useAttrStyles, EncoderValueStore store,
      ILocaleProvider localeProvider, IDomainVersion dv, HttpSession session, ServletContext context ) throws Exception {
    if( value instanceof Boolean )
      return localeProvider.getString( null, ( ( Boolean )value ).booleanValue() ? "Yes" : "No" );
    return formatValue( attr, value, session, context );
  }

  /** The text of a value in a form field, which convertStringValue reads back. */
  public static String convertAttributeValue( String entityName, IEntity entity, IEntityTemplate template, EntityAttribute attr,
      GeneralPresentationInfoHandler pres, Object value, boolean readOnly, boolean b8, boolean b9, EncoderValueStore store,
      ILocaleProvider localeProvider, IDomainVersion dv, HttpSession session, ServletContext context ) throws Exception {
    return formatValue( attr, value, session, context );
  }

  /** Numbers and dates in the user's format, Yes/No as "Yes" or "No", other values as text; null as "". */
  private static String formatValue( EntityAttribute attr, Object value, HttpSession session, ServletContext context ) {
    if( value == null )
      return "";
    WebLocaleProvider provider = ThinSessionHelper.getLocaleProvider( session, context );
    if( value instanceof Boolean )
      return ( ( Boolean )value ).booleanValue() ? "Yes" : "No";
    if( value instanceof Number )
      return getNumberFormat( attr.getFormat(), provider.getLocale() ).format( value );
    return ( String )TypeUtils.convertValue( value, String.class, provider.getAttributeFormat( attr ) );
  }

  /**
   * Publishes the picture or signature of the attribute ("&lt;attr&gt;.DOCDATA", named by
   * "&lt;attr&gt;.DOCTYPE") of the template, or else of the entity, as a file, and returns its
   * URL relative to the web application; null when there is no picture.
   */
  public static String generateImageFile( IEntity entity, IEntityTemplate template, EntityAttribute attr, HttpSession session,
      ServletContext context ) throws Exception {
    String dataPath = attr.getName() + ".DOCDATA";
    String typePath = attr.getName() + ".DOCTYPE";
    byte[] data = ( byte[] )( template != null ? template.getAttributeValue( dataPath ) : entity.getAttributeValue( dataPath ) );
    if( data == null && template == null )
      data = ( byte[] )sendMessageToExecutionEngine( context, session, "getBinaryData",
          new Object[]{ entity.getName(), Long.valueOf( entity.getId() ), dataPath }, 3600000 );
    if( data == null )
      return null;
    String fileName = ( String )( template != null ? template.getAttributeValue( typePath ) : entity.getAttributeValue( typePath ) );
    BinaryResource picture = new BinaryResource( fileName == null ? attr.getName() + ".png" : fileName, data );
    return ThinSessionHelper.publishResource( picture, null, null, true, false, session, context );
  }

  /** The prompts (PromptedAttribute) of the query of the document template; null when it has none. */
  public static Vector getPromptedAttributes( String documentName, IDomainVersion dv, HttpSession session, ServletContext context )
      throws Exception {
    IDocTemplateDefinition definition = dv.getDocumentTemplate( documentName );
    Query query = definition instanceof DocTemplateDefinitionImpl ? ( ( DocTemplateDefinitionImpl )definition ).getQuery() : null;
    return query == null ? null : PromptedAttribute.getQueryPrompts( query, dv, ThinSessionHelper.getLocaleProvider( session, context ) );
  }

  private static IInteractionSession getLoggedInSession( HttpSession session, ServletContext context ) throws Exception {
    IInteractionSession serverSession = getServerSession( session, context );
    if( serverSession == null )
      throw new ConnectionException( "Not logged in" );
    return serverSession;
  }
}
