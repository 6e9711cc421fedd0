/*
 * Serves the thin client's commands. doPost first separates a multipart upload from an XML
 * command. The Command SAX handler parses a command into its name, attributes, value texts, refs
 * and filters, and execute routes it by element name to a private method that builds the XML reply
 * as a string. Any exception raised while the reply is built becomes one <error> element carrying
 * ThinWebUtils' message or the exception's text. Edited objects are templates: sessionObject
 * returns a new registered template, a registered one by negative local id, or a template of the
 * stored entity, and submit, upload and attributeChanged work on that. Login replaces the HTTP
 * session, so state kept for the previous one is dropped.
 */
package com.quarevan.webapp.thin.servlets;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.ContextInfo;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.data.ProcessReply;
import com.quarevan.shared.data.ProcessStatus;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.IApplicationPresentation;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.EntityTemplateImpl;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.webapp.common.WebAppUtils;
import com.quarevan.webapp.common.WebRuleEvaluator;
import com.quarevan.webapp.thin.audit.AuditUtils;
import com.quarevan.webapp.thin.audit.ProcessReplyContainer;
import com.quarevan.webapp.thin.audit.ProcessReplyWriter;
import com.quarevan.webapp.thin.audit.QueryGridEncoder;
import com.quarevan.webapp.thin.audit.SearchFormEncoder;
import com.quarevan.webapp.thin.audit.ThinFormEncoder;
import com.quarevan.webapp.thin.audit.ThinWebUtils;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;
import com.quarevan.webapp.thin.handlers.WebLocaleProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The web start and the thin client's commands. A request is one XML element posted to /thin: its
 * name is the command, its attributes the arguments; the reply is XML, or &lt;error&gt; with the
 * message of a failure. An upload is a multipart POST to /thin?command=upload&amp;object_name=..
 * with object_id (absent for a new object) and attribute_name.
 */
public class ThinServlet extends HttpServlet {

  /** Starts the server from WEB-INF/bas.properties unless it runs, and offers the ConnectionFactory. */
  public void init() throws ServletException {
    ServletContext context = getServletContext();
    try {
      ServerManager server = ServerManager.getInstance();
      // ServerManager.getInstance gives one shared manager; when it already runs, bas.properties
      // is not read again and the running settings stay in force.
      if( !server.isStarted() ) {
        Properties settings = new Properties();
        // A missing or unreadable WEB-INF/bas.properties makes the open fail; try-with-resources
        // closes the stream once load returns or throws.
        try( FileInputStream in = new FileInputStream( context.getRealPath( "/WEB-INF/bas.properties" ) ) ) {
          settings.load( in );
        }
        server.start( settings, new File( context.getRealPath( "/" ) ) );
      }
    }
    catch( Exception e ) {
      // Any start failure, including a failed property read, makes init throw, and the container
      // then does not put the servlet into service.
      throw new ServletException( "Unable to start the server: " + e.getMessage(), e );
    }
    // Reached only when the server runs or has just started, and login reads this attribute on
    // each login; each init call stores a new factory here.
    context.setAttribute( "ConnectionFactory", new ConnectionFactory() );
  }

  /**
   * Failures while the reply is built go back inside the XML body as an <error> element, not as an
   * HTTP error status.
   */
  protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException {
    String reply;
    try {
      // the parameters are not read before the body: a form-encoded post would lose its XML to them
      if( ServletFileUpload.isMultipartContent( request ) )
        reply = upload( request, request.getSession(), getServletContext() );
      else {
        Command command = new Command();
        // The Command handler collects the whole posted element before execute runs, so each
        // command method sees all its arguments, values, refs and filters at once; malformed XML
        // throws into the catch below.
        SAXParserFactory.newInstance().newSAXParser().parse( request.getInputStream(), command );
        reply = execute( command, request, request.getSession(), getServletContext() );
      }
    }
    catch( Exception e ) {
      // getErrorMessage may give null, in which case the exception's toString, class name
      // included, is sent instead.
      String message = ThinWebUtils.getErrorMessage( e );
      reply = "<error>" + ParserUtils.toXMLString( message == null ? e.toString() : message ) + "</error>";
    }
    // Set before getWriter is called, which the servlet API requires for the UTF-8 charset to
    // apply to the writer.
    response.setContentType( "text/xml; charset=UTF-8" );
    response.getWriter().write( reply );
  }

  /**
   * Routes by the root element's name; each case returns a complete XML string, and an unknown
   * name throws so the client gets an <error> reply.
   */
  private String execute( Command command, HttpServletRequest request, HttpSession session, ServletContext context ) throws Exception {
    switch( command.name ) {
      case "login":
        return login( command, request, session, context );
      case "set_locale":
        // The provider is made and stored in the session on first use, so the locale set here
        // holds for later commands of the same session.
        WebLocaleProvider provider = ThinSessionHelper.getLocaleProvider( session, context );
        provider.setLocale( command.get( "locale_name" ), session, context );
        return stringsXml( provider.getClientStrings() );
      case "update_translation":
        return updateTranslation( command, session, context );
      case "reset_locale":
        // provider is the variable declared under set_locale; the cases of one switch share a
        // scope, so it is assigned again here before use.
        provider = ThinSessionHelper.getLocaleProvider( session, context );
        provider.resetLocale( command.get( "locale_name" ), WebAppUtils.getDomainVersion( session, context ), session, context );
        return stringsXml( provider.getClientStrings() );
      case "find_audit":
        // findAuditByName may give null, which auditXml turns into an empty <audit/>.
        return auditXml( AuditUtils.findAuditByName( command.get( "name" ), context, session ) );
      case "create_audit":
        return createAudit( command, session, context );
      case "copy_audit_name":
        return "<copy_name>" + ParserUtils.toXMLString( AuditUtils.generateCopyName( command.get( "name" ), session, context ) )
            + "</copy_name>";
      case "attribute_changed":
        return attributeChanged( command, session, context );
      case "query":
        return query( command, request, session, context );
      case "form":
        return form( command, session, context );
      case "search_form":
        return searchForm( command, session, context );
      case "search":
        return search( command, session, context );
      case "submit":
        return submit( command, session, context );
      case "add_references":
        return addReferences( command, session, context );
      case "process":
        return process( command, request, session, context );
      case "process_status":
        // getProcessId reads the id from the command's attributes; a null status becomes an error
        // rather than an empty reply.
        ProcessStatus status = ThinWebUtils.getProcessStatus( ThinWebUtils.getProcessId( command.attributes ), session, context );
        if( status == null )
          throw new Exception( "The status of process " + command.get( "process_id" ) + " is not available" );
        return "<process_status process_id=\"" + status.m_processId + "\" name=\"" + ParserUtils.toXMLString( status.m_processName )
            + "\" running=\"" + status.m_running + "\"/>";
      case "cancel_process":
        long processId = ThinWebUtils.getProcessId( command.attributes );
        // The reply states as true or false what cancelProcess returned.
        return "<cancel_process process_id=\"" + processId + "\" cancelled=\"" + ThinWebUtils.cancelProcess( processId, session, context )
            + "\"/>";
      case "presentation":
        IDomainVersion version = WebAppUtils.getDomainVersion( session, context );
        IApplicationPresentation presentation = version.getApplicationPresentation( command.get( "presentation_name" ) );
        // An unknown presentation name fails here instead of reaching renderPresentationXml.
        if( presentation == null )
          throw new Exception( "Unknown presentation " + command.get( "presentation_name" ) );
        return ThinWebUtils.renderPresentationXml( presentation, version, session, context );
      default:
        throw new Exception( "Unknown command " + command.name );
    }
  }

  /** business_space may be left out when the server holds only one. */
  private String login( Command command, HttpServletRequest request, HttpSession session, ServletContext context ) throws Exception {
    String businessSpace = command.get( "business_space" );
    Collection versions = ServerManager.getInstance().getDomainVersions();
    // The single business space is taken only when the server holds exactly one; with several and
    // none named, null goes to the factory's login.
    if( businessSpace == null && versions.size() == 1 )
      businessSpace = ( ( IDomainVersion )versions.iterator().next() ).getDomainName();
    ConnectionFactory factory = ( ConnectionFactory )context.getAttribute( "ConnectionFactory" );
    // The login runs before the old session is invalidated, so a rejected login throws and leaves
    // the caller's current session and its state untouched.
    IInteractionSession serverSession = factory.login( command.get( "user_name" ), command.get( "password" ), businessSpace );
    // nothing made for a former user, such as its locale provider, stays: the login opens a new HTTP session
    session.invalidate();
    // The old session is invalidated, so getSession makes a fresh one.
    session = request.getSession();
    // The server session is stored in the new HTTP session, not in the invalidated one.
    session.setAttribute( "ServerSession", serverSession );
    // User preferences load from the server session's domain version, and the server URL is built
    // from this request.
    return ThinWebUtils.buildLoginSuccessXml( businessSpace, serverSession.getLoginName(), null, serverSession.testingMode(),
        ThinSessionHelper.isNativeMobileSession( session ), null, null, "", null, null, null, WebAppUtils.getServerURL( request, context ),
        false, ThinWebUtils.loadUserPreferences( serverSession.getDomainVersion(), session, context ), session, context );
  }

  /**
   * Runs the named query, narrowed by the grid filters, and replies with its panel header and the
   * grid of the objects found. The grid takes the columns of the query's presentation.
   */
  private String query( Command command, HttpServletRequest request, HttpSession session, ServletContext context ) throws Exception {
    IDomainVersion version = WebAppUtils.getDomainVersion( session, context );
    AccessLevel accessLevel = version.getAccessLevel( WebAppUtils.getAccessLevelName( session ) );
    String queryName = command.get( "query_name" );
    // A null result from findQuery ends the command with an error naming the query.
    Query named = ThinWebUtils.findQuery( queryName, version, session, context );
    if( named == null )
      throw new Exception( "Unknown query " + queryName );
    // This presentation gives both the grid's columns and the panel header written below.
    QueryPresentationInfo presentation = ThinWebUtils.resolveQueryPresentation( null, queryName, null, null, null, null, version,
        accessLevel, session, context );
    // the filters change the query they are applied to: a copy keeps the business space's own
    Query query = new Query( named.getQueryOnName(), named.toRuleLanguageString() );
    // The copy is built from the queried object's name and rule-language text only, so its name
    // and presentation are set again here.
    query.setName( queryName );
    query.setDefaultPresentation( presentation );
    // The filters come from the posted filter children, keyed by position; the request is passed
    // along too.
    ThinWebUtils.applyGridFilter( query, command.filters, version, session, context, request );
    StringBuffer xml = new StringBuffer( "<query_result query_name=\"" + ParserUtils.toXMLString( queryName ) + "\">" );
    // The panel header goes inside query_result ahead of the grid.
    ThinWebUtils.appendPanelHeaderXml( presentation, null, xml, session, context );
    new QueryGridEncoder( query, 0, false, false, null, version, accessLevel, session, context ).encode( xml );
    return xml.append( "</query_result>" ).toString();
  }

  /**
   * Replies with the form_data of the object in the named form: a new object when object_id is
   * absent, else the stored one; form_context is new, edit or view.
   */
  private String form( Command command, HttpSession session, ServletContext context ) throws Exception {
    IDomainVersion version = WebAppUtils.getDomainVersion( session, context );
    IEntityDefinition def = definition( version, command.get( "object_name" ) );
    String accessLevelName = WebAppUtils.getAccessLevelName( session );
    // The client's "new" is the form context "create" for selectEntityForm; "edit", "view" or an
    // absent form_context pass through unchanged.
    String formContext = "new".equals( command.get( "form_context" ) ) ? "create" : command.get( "form_context" );
    EntityForm form = ThinWebUtils.selectEntityForm( def, accessLevelName, formContext, command.get( "form_name" ), null, null, null,
        session, context );
    String objectId = command.get( "object_id" );
    // Exactly one of entity and template is set: object_id="42" loads stored object 42 or fails,
    // while no object_id makes a fresh template. A non-numeric id throws NumberFormatException,
    // returned as <error>.
    IEntity entity = objectId == null ? null : ThinWebUtils.getEntityOrFail( def.getName(), Long.parseLong( objectId ), session, context );
    IEntityTemplate template = objectId == null ? ThinWebUtils.createEntityTemplate( version, def, null, session, context ) : null;
    StringBuffer xml = new StringBuffer();
    // The access level is taken by name from the same domain version that supplied the definition.
    new ThinFormEncoder( form, formContext, entity, template, def, version.getAccessLevel( accessLevelName ), version, session, context )
        .encode( xml );
    return xml.toString();
  }

  private String searchForm( Command command, HttpSession session, ServletContext context ) throws Exception {
    IDomainVersion version = WebAppUtils.getDomainVersion( session, context );
    AccessLevel accessLevel = version.getAccessLevel( WebAppUtils.getAccessLevelName( session ) );
    StringBuffer xml = new StringBuffer();
    // Writes the search form for the posted business object and form name, under the session's
    // access level.
    new SearchFormEncoder( command.get( "object_name" ), command.get( "form_name" ), false, accessLevel, version, session, context ).encode( xml );
    return xml.toString();
  }

  /**
   * Finds the objects that match the values entered in the search form (a value child by field
   * name) and replies with their grid.
   */
  private String search( Command command, HttpSession session, ServletContext context ) throws Exception {
    IDomainVersion version = WebAppUtils.getDomainVersion( session, context );
    IEntityDefinition def = definition( version, command.get( "object_name" ) );
    Query query = new Query( def.getName() );
    // Each posted value child is matched by field name against the named search form to build one
    // predicate.
    IPredicateNode predicate = SearchFormEncoder.createPredicate( def.getName(), command.get( "form_name" ), command.values,
        def.getAttributes(), null, null, version, session, context );
    // When the entered values yield no predicate, no search condition is added before the grid is
    // encoded.
    if( predicate != null )
      query.addSearchCondition( predicate, true );
    StringBuffer xml = new StringBuffer();
    // The grid is written on its own, without the query_result wrapper or panel header that the
    // query command adds.
    new QueryGridEncoder( query, 0, false, false, null, version, version.getAccessLevel( WebAppUtils.getAccessLevelName( session ) ),
        session, context ).encode( xml );
    return xml.toString();
  }

  /**
   * Converts each value's text to the attribute's value, sets it on the session's object and saves
   * the object.
   */
  private String submit( Command command, HttpSession session, ServletContext context ) throws Exception {
    IDomainVersion version = WebAppUtils.getDomainVersion( session, context );
    IEntityDefinition def = definition( version, command.get( "object_name" ) );
    // A new template when object_id is absent, the registered template for a negative id, or a
    // template of the stored object for a positive one.
    IEntityTemplate template = sessionObject( def, command.get( "object_id" ), session, context );
    WebLocaleProvider provider = ThinSessionHelper.getLocaleProvider( session, context );
    // Values are set one at a time in Hashtable order; an unknown attribute name or text that does
    // not convert throws before the save, leaving the earlier values set on the template.
    for( Iterator it = command.values.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = ( Map.Entry )it.next();
      String name = ( String )entry.getKey();
      template.setAttributeValue( name, ThinWebUtils.convertAttributeInput( ( String )entry.getValue(), name, attribute( def, name ), provider,
          version, session, context ) );
    }
    // createEntity gets the template whatever object_id was, and the reply carries the name and id
    // of the entity it returns.
    IEntity saved = ( IEntity )WebAppUtils.sendMessageToExecutionEngine( context, session, "createEntity", new Object[]{ template, null }, 3600000 );
    return "<saved object_name=\"" + saved.getName() + "\" object_id=\"" + saved.getId() + "\"/>";
  }

  /**
   * Runs the named process, with the stored object of object_name and object_id as its context
   * when they are given, and replies with the process_reply of the UI action it stopped at.
   */
  private String process( Command command, HttpServletRequest request, HttpSession session, ServletContext context ) throws Exception {
    String objectName = command.get( "object_name" );
    String objectId = command.get( "object_id" );
    // Context is passed only when both are present: object_name="Order" with object_id="7" gives
    // one ContextInfo for Order 7, and either one missing gives null.
    ContextInfo[] processContext = objectName == null || objectId == null ? null
        : new ContextInfo[]{ new ContextInfo( new EntityIdAndName( Long.valueOf( objectId ), objectName ) ) };
    ProcessReply reply = ( ProcessReply )WebAppUtils.sendMessageToExecutionEngine( context, session, "runProcess",
        new Object[]{ command.get( "process_name" ), processContext }, 3600000 );
    StringBuffer xml = new StringBuffer();
    // The writer gets the object name and id as posted, either of which may be null.
    new ProcessReplyWriter( ProcessReplyContainer.ProcessReplyInfo.from( reply ), objectName, objectId, null, request, context )
        .writeProcessReply( xml );
    return xml.toString();
  }

  /** Puts the posted file into the document attribute of the session's object. */
  private String upload( HttpServletRequest request, HttpSession session, ServletContext context ) throws Exception {
    IDomainVersion version = WebAppUtils.getDomainVersion( session, context );
    // The target comes from URL parameters, which for a multipart post are those of the query
    // string; the body itself is left for parseRequest below.
    IEntityDefinition def = definition( version, request.getParameter( "object_name" ) );
    IEntityTemplate template = sessionObject( def, request.getParameter( "object_id" ), session, context );
    String attributeName = request.getParameter( "attribute_name" );
    // Parses the whole multipart body; plain form fields in it are skipped by the loop.
    List items = new ServletFileUpload( new DiskFileItemFactory() ).parseRequest( request );
    for( Iterator it = items.iterator(); it.hasNext(); ) {
      FileItem item = ( FileItem )it.next();
      // Only the first file part is used: the method returns from inside the loop, so later files
      // in the same post are not attached.
      if( !item.isFormField() ) {
        ThinWebUtils.attachUploadedFile( def.getName(), attributeName, item, version, def, null, template, session, context );
        // registerTemplate returns the id a template already has, or registers it: a stored
        // object's template gets a new negative id, such as -1 when it is the first in the
        // session, and the client uses that id afterwards.
        return "<uploaded object_name=\"" + def.getName() + "\" object_id=\"" + ThinSessionHelper.registerTemplate( template, session )
            + "\" attribute_name=\"" + ParserUtils.toXMLString( attributeName ) + "\" file_name=\""
            + ParserUtils.toXMLString( ThinWebUtils.getFileName( item.getName() ) ) + "\"/>";
      }
    }
    // Reached only when the body held form fields alone or no parts at all.
    throw new Exception( "No file was posted" );
  }

  /**
   * Adds the references to the object's reference attribute (in the session's object, or in the
   * stored object when object_id is positive) and replies with the display text of each of its
   * references.
   */
  private String addReferences( Command command, HttpSession session, ServletContext context ) throws Exception {
    IDomainVersion version = WebAppUtils.getDomainVersion( session, context );
    IEntityDefinition def = definition( version, command.get( "object_name" ) );
    String attributeName = command.get( "attribute_name" );
    EntityAttribute attribute = attribute( def, attributeName );
    String objectId = command.get( "object_id" );
    // No object_id counts as -1, which sends the command down the session-object path, where
    // sessionObject makes a new registered template.
    long id = objectId == null ? -1 : Long.parseLong( objectId );
    IEntityTemplate template = id < 0 ? sessionObject( def, objectId, session, context ) : null;
    // The registered id replaces the placeholder: with two templates already in the session a new
    // one gets -3, so the reply carries -3 rather than -1.
    if( template != null )
      id = ThinSessionHelper.registerTemplate( template, session );
    // The ref children, in posted order, become the references to add.
    EntityIdAndName[] refs = EntityIdAndName.fromObjectReferences( ( ObjectReference[] )command.refs.toArray( new ObjectReference[ 0 ] ) );
    IEntity entity = ThinWebUtils.addReferenceAction( def.getName(), id, attributeName, null, refs, version, session, context );
    WebLocaleProvider provider = ThinSessionHelper.getLocaleProvider( session, context );
    AccessLevel accessLevel = version.getAccessLevel( WebAppUtils.getAccessLevelName( session ) );
    // The presentation handler is cast to the reference kind; an attribute with another kind of
    // handler fails here with ClassCastException.
    ReferencePresentationInfoHandler presentation = ( ReferencePresentationInfoHandler )attribute.getPresentationHandler();
    StringBuffer xml = new StringBuffer( "<references object_name=\"" + def.getName() + "\" object_id=\"" + id + "\" attribute_name=\""
        + attributeName + "\">" );
    // A single-valued attribute replies with one reference element holding the attribute's display
    // text.
    if( !attribute.isArray() )
      return xml.append( "<reference>" ).append( ParserUtils.toXMLString( ThinWebUtils.presentReferenceAttribute( attribute, presentation,
          null, entity, template, String.valueOf( id ), false, null, provider, version, accessLevel, session, context ) ) )
          .append( "</reference></references>" ).toString();
    // For an array the list is read from the template when one was used, else from the entity that
    // addReferenceAction returned.
    ObjectReference[] references = template != null ? template.getReferences( attributeName ) : entity.getReferences( attributeName );
    // A null list gives an empty references element.
    for( int i = 0; references != null && i < references.length; i++ )
      xml.append( "<reference>" ).append( ParserUtils.toXMLString( ThinWebUtils.presentReference( references[ i ], null, entity, template, null,
          presentation, false, null, provider, version, accessLevel, session, context ) ) ).append( "</reference>" );
    return xml.append( "</references>" ).toString();
  }

  private static IEntityDefinition definition( IDomainVersion version, String objectName ) throws Exception {
    // An unknown name fails here, naming it in the message, instead of a null definition reaching
    // later calls.
    IEntityDefinition def = version.getEntityDefinition( objectName );
    if( def == null )
      throw new Exception( "Unknown business object " + objectName );
    return def;
  }

  private static EntityAttribute attribute( IEntityDefinition def, String attributeName ) throws Exception {
    // Searched by name among the definition's attributes; a missing one throws rather than
    // returning null.
    EntityAttribute attribute = ( EntityAttribute )ConfigurationModelUtils.findElementByName( def.getAttributes(), attributeName );
    if( attribute == null )
      throw new Exception( "Unknown attribute " + attributeName + " of " + def.getName() );
    return attribute;
  }

  /**
   * A new object registered in the session when objectId is null, a template of the stored object
   * when it is positive, else the session's object of that local id.
   */
  private static IEntityTemplate sessionObject( IEntityDefinition def, String objectId, HttpSession session, ServletContext context )
      throws Exception {
    if( objectId == null ) {
      // A new template is registered at once, so the client can name it by its negative local id
      // in later commands.
      IEntityTemplate template = DomainFactory.createEntityTemplate( def );
      ThinSessionHelper.registerTemplate( template, session );
      return template;
    }
    long id = Long.parseLong( objectId );
    // Negative ids are session templates; zero and positive ids go to the execution engine, so
    // object_id="0" is looked up as stored object 0.
    IEntityTemplate template = id < 0 ? ThinSessionHelper.getTemplate( id, session ) : stored( def.getName(), id, session, context );
    // A null from either source, for an id it does not hold, is reported as not found.
    if( template == null )
      throw new Exception( "Object " + def.getName() + " " + objectId + " not found" );
    return template;
  }

  private static String stringsXml( Hashtable strings ) {
    StringBuffer xml = new StringBuffer( "<strings>" );
    // A null table gives an empty strings element; entries come in Hashtable order, which is
    // unspecified.
    if( strings != null )
      for( Iterator it = strings.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry entry = ( Map.Entry )it.next();
        xml.append( "<string key=\"" ).append( ParserUtils.toXMLString( ( String )entry.getKey() ) ).append( "\">" )
            .append( ParserUtils.toXMLString( ( String )entry.getValue() ) ).append( "</string>" );
      }
    return xml.append( "</strings>" ).toString();
  }

  /** Replies with the translation of the text that this session's provider now gives. */
  private String updateTranslation( Command command, HttpSession session, ServletContext context ) throws Exception {
    WebLocaleProvider provider = ThinSessionHelper.getLocaleProvider( session, context );
    String text = command.get( "text" );
    provider.updateTranslation( text, command.get( "translation" ), command.get( "locale_name" ),
        WebAppUtils.getDomainVersion( session, context ), session, context );
    // The translation is read back from the provider rather than echoed, so the reply shows what
    // the provider now returns for the text.
    return "<translation>" + ParserUtils.toXMLString( provider.getString( null, text ) ) + "</translation>";
  }

  private static String auditXml( IEntity audit ) throws Exception {
    if( audit == null )
      return "<audit/>";
    // The audit's Name is escaped; its id is numeric and written as is.
    return "<audit name=\"" + ParserUtils.toXMLString( ( String )audit.getAttributeValue( "Name" ) ) + "\" id=\"" + audit.getId() + "\"/>";
  }

  /** type is export or import; data_starts_at defaults to 0. */
  private String createAudit( Command command, HttpSession session, ServletContext context ) throws Exception {
    // data_starts_at defaults to 0 when absent; a non-numeric value throws NumberFormatException.
    String dataStartsAt = command.get( "data_starts_at" );
    // type is compared ignoring case: "Export" means export, and any other value or none means
    // import.
    return auditXml( AuditUtils.createAuditEntity( command.get( "name" ), command.get( "descr" ), command.get( "bo" ),
        "export".equalsIgnoreCase( command.get( "type" ) ), dataStartsAt == null ? 0 : Integer.parseInt( dataStartsAt ),
        command.get( "headers" ), command.get( "delim" ), command.get( "template_text" ), command.get( "col_table" ),
        command.get( "file_desc" ), WebAppUtils.getDomainVersion( session, context ), session, context ) );
  }

  /**
   * Sets the value on the object (no object_id: a new template registered in the session; negative:
   * that registered template; positive: the stored object), runs the object's rules when it has
   * dynamic ones, and replies with each attribute value that the rules changed.
   */
  private String attributeChanged( Command command, HttpSession session, ServletContext context ) throws Exception {
    IDomainVersion version = WebAppUtils.getDomainVersion( session, context );
    String objectName = command.get( "object_name" );
    IEntityDefinition def = definition( version, objectName );
    String objectId = command.get( "object_id" );
    // The same three-way choice as submit: a new registered template, a registered template, or a
    // template of the stored object.
    IEntityTemplate template = sessionObject( def, objectId, session, context );
    // A new object's reply carries its freshly registered id; otherwise the posted id is echoed.
    long id = objectId == null ? ThinSessionHelper.getTemplateId( template ) : Long.parseLong( objectId );
    String attributeName = command.get( "attribute_name" );
    EntityAttribute attribute = attribute( def, attributeName );
    WebLocaleProvider provider = ThinSessionHelper.getLocaleProvider( session, context );
    // The edited value is set before the first snapshot, so the reply lists only values that the
    // rules changed afterwards, not the edit itself.
    template.setAttributeValue( attributeName, ThinWebUtils.convertAttributeInput( command.get( "value" ), attributeName, attribute, provider,
        version, session, context ) );

    HashMap before = values( def, template );
    // Rules are looked up under this key for the object's name; when there are none, or none are
    // dynamic, no rule runs and the reply has no values.
    RuleCollection rules = version.getRuleCollection( new BusinessRuleKey( 5, objectName ) );
    if( rules != null && rules.hasDynamicRules() ) {
      WebRuleEvaluator evaluator = new WebRuleEvaluator( null, template, provider );
      AccessLevel accessLevel = version.getAccessLevel( WebAppUtils.getAccessLevelName( session ) );
      // Each rule of the collection runs against the template with the name of the edited
      // attribute, in the collection's order.
      for( Iterator it = rules.getRules().iterator(); it.hasNext(); )
        evaluator.executeRule( ( Rule )it.next(), attributeName, version, accessLevel, session, context );
    }
    StringBuffer xml = new StringBuffer( "<attribute_changed object_id=\"" + id + "\">" );
    // Reference attributes are absent from both snapshots.
    HashMap after = values( def, template );
    for( Iterator it = def.getAttributes().iterator(); it.hasNext(); ) {
      EntityAttribute changed = ( EntityAttribute )it.next();
      Object value = after.get( changed.getName() );
      // containsKey skips reference attributes; Objects.equals handles nulls, so a value going
      // from null to 5 is reported while one staying null is not.
      if( after.containsKey( changed.getName() ) && !Objects.equals( value, before.get( changed.getName() ) ) )
        xml.append( "<value name=\"" ).append( changed.getName() ).append( "\">" ).append( ParserUtils.toXMLString(
            WebAppUtils.convertAttributeValue( objectName, null, template, changed, ( GeneralPresentationInfoHandler )changed
                .getPresentationHandler(), value, false, true, false, null, provider, version, session, context ) ) ).append( "</value>" );
    }
    return xml.append( "</attribute_changed>" ).toString();
  }

  private static IEntityTemplate stored( String objectName, long id, HttpSession session, ServletContext context ) throws Exception {
    // Asks the execution engine for the stored entity; null when it has none for the name and id.
    IEntity entity = ( IEntity )WebAppUtils.sendMessageToExecutionEngine( context, session, "getEntity",
        new Object[]{ objectName, Long.valueOf( id ) }, 3600000 );
    // The template is built from the entity, which must be an EntityImpl for the cast to succeed.
    return entity == null ? null : new EntityTemplateImpl( ( EntityImpl )entity );
  }

  /** The values of the attributes that are not references, by name. */
  private static HashMap values( IEntityDefinition def, IEntityTemplate template ) throws Exception {
    HashMap values = new HashMap();
    for( Iterator it = def.getAttributes().iterator(); it.hasNext(); ) {
      EntityAttribute attribute = ( EntityAttribute )it.next();
      // Reference attributes are left out, so the snapshots compare plain values only.
      if( !attribute.isReference() )
        values.put( attribute.getName(), template.getAttributeValue( attribute.getName() ) );
    }
    return values;
  }

  /**
   * The posted element: its name and attributes, the text of each value child by its name, the
   * ObjectReference of each ref child, and the grid filter of each filter child (by position).
   */
  private static class Command extends DefaultHandler {

    /**
     * Set by the first startElement, for the root element, and never changed after.
     */
    String name;
    /**
     * A copy, because a SAX parser may reuse the Attributes object once startElement returns.
     */
    AttributesImpl attributes;
    /**
     * Text of value children by name; a repeated name keeps the last one.
     */
    Hashtable values = new Hashtable();
    /**
     * ObjectReferences of the ref children, in posted order.
     */
    Vector refs = new Vector();
    Hashtable filters = new Hashtable();
    /**
     * Name of the value child being read; null outside one.
     */
    private String valueName;
    private StringBuffer text = new StringBuffer();

    String get( String argument ) {
      return attributes.getValue( argument );
    }

    public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException {
      // Any later element that is not value, ref or filter is ignored, attributes included.
      if( name == null ) {
        name = qName;
        this.attributes = new AttributesImpl( attributes );
      }
      else if( qName.equals( "value" ) ) {
        valueName = attributes.getValue( "name" );
        // Text is cleared at each value start, so only that value's characters are stored.
        text.setLength( 0 );
      }
      else if( qName.equals( "ref" ) )
        refs.add( ThinWebUtils.parseObjectReference( attributes ) );
      else if( qName.equals( "filter" ) ) {
        WebAppUtils.GridFilter filter = new WebAppUtils.GridFilter();
        filter.field = attributes.getValue( "field" );
        filter.operator = attributes.getValue( "operator" );
        filter.value = attributes.getValue( "value" );
        filter.field2 = attributes.getValue( "field2" );
        filter.operator2 = attributes.getValue( "operator2" );
        filter.value2 = attributes.getValue( "value2" );
        filter.logic = attributes.getValue( "logic" );
        // filters.size() before the put is the next position, so three filter children get keys 0,
        // 1 and 2.
        filters.put( Integer.valueOf( filters.size() ), filter );
      }
    }

    public void characters( char[] ch, int start, int length ) {
      // The parser may split one text run over several calls, so text is appended rather than
      // replaced.
      text.append( ch, start, length );
    }

    public void endElement( String uri, String localName, String qName ) {
      // A value child with no name attribute is dropped.
      if( qName.equals( "value" ) && valueName != null )
        values.put( valueName, text.toString() );
      // Cleared after every closing element, so text outside a value is never stored.
      valueName = null;
    }
  }
}
