package com.quarevan.webapp.thin.servlets;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.EntityTemplateImpl;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.webapp.common.WebAppUtils;
import com.quarevan.webapp.common.WebRuleEvaluator;
import com.quarevan.webapp.thin.audit.AuditUtils;
import com.quarevan.webapp.thin.handlers.ThinSessionHelper;
import com.quarevan.webapp.thin.handlers.WebLocaleProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The web start and the thin client's commands. A request is one XML element posted to /thin: its
 * name is the command, its attributes the arguments; the reply is XML, or &lt;error&gt; with the
 * message of a failure.
 */
public class ThinServlet extends HttpServlet {

  /** Starts the server from WEB-INF/bas.properties unless it runs, and offers the ConnectionFactory. */
  public void init() throws ServletException {
    ServletContext context = getServletContext();
    try {
      ServerManager server = ServerManager.getInstance();
      if( !server.isStarted() ) {
        Properties settings = new Properties();
        try( FileInputStream in = new FileInputStream( context.getRealPath( "/WEB-INF/bas.properties" ) ) ) {
          settings.load( in );
        }
        server.start( settings, new File( context.getRealPath( "/" ) ) );
      }
    }
    catch( Exception e ) {
      throw new ServletException( "Unable to start the server: " + e.getMessage(), e );
    }
    context.setAttribute( "ConnectionFactory", new ConnectionFactory() );
  }

  protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException {
    String reply;
    try {
      Command command = new Command();
      SAXParserFactory.newInstance().newSAXParser().parse( request.getInputStream(), command );
      reply = execute( command, request.getSession(), getServletContext() );
    }
    catch( Exception e ) {
      reply = "<error>" + ParserUtils.toXMLString( e.getMessage() == null ? e.toString() : e.getMessage() ) + "</error>";
    }
    response.setContentType( "text/xml; charset=UTF-8" );
    response.getWriter().write( reply );
  }

  private String execute( Command command, HttpSession session, ServletContext context ) throws Exception {
    switch( command.name ) {
      case "login":
        return login( command, session, context );
      case "set_locale":
        WebLocaleProvider provider = ThinSessionHelper.getLocaleProvider( session, context );
        provider.setLocale( command.get( "locale_name" ), session, context );
        return stringsXml( provider.getClientStrings() );
      case "update_translation":
        return updateTranslation( command, session, context );
      case "reset_locale":
        provider = ThinSessionHelper.getLocaleProvider( session, context );
        provider.resetLocale( command.get( "locale_name" ), WebAppUtils.getDomainVersion( session, context ), session, context );
        return stringsXml( provider.getClientStrings() );
      case "find_audit":
        return auditXml( AuditUtils.findAuditByName( command.get( "name" ), context, session ) );
      case "create_audit":
        return createAudit( command, session, context );
      case "copy_audit_name":
        return "<copy_name>" + ParserUtils.toXMLString( AuditUtils.generateCopyName( command.get( "name" ), session, context ) )
            + "</copy_name>";
      case "attribute_changed":
        return attributeChanged( command, session, context );
      default:
        throw new Exception( "Unknown command " + command.name );
    }
  }

  /** business_space may be left out when the server holds only one. */
  private String login( Command command, HttpSession session, ServletContext context ) throws Exception {
    String businessSpace = command.get( "business_space" );
    Collection versions = ServerManager.getInstance().getDomainVersions();
    if( businessSpace == null && versions.size() == 1 )
      businessSpace = ( ( IDomainVersion )versions.iterator().next() ).getDomainName();
    ConnectionFactory factory = ( ConnectionFactory )context.getAttribute( "ConnectionFactory" );
    session.setAttribute( "ServerSession", factory.login( command.get( "user_name" ), command.get( "password" ), businessSpace ) );
    return "<login_action_success/>";
  }

  private static String stringsXml( Hashtable strings ) {
    StringBuffer xml = new StringBuffer( "<strings>" );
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
    return "<translation>" + ParserUtils.toXMLString( provider.getString( null, text ) ) + "</translation>";
  }

  private static String auditXml( IEntity audit ) throws Exception {
    if( audit == null )
      return "<audit/>";
    return "<audit name=\"" + ParserUtils.toXMLString( ( String )audit.getAttributeValue( "Name" ) ) + "\" id=\"" + audit.getId() + "\"/>";
  }

  /** type is export or import; data_starts_at defaults to 0. */
  private String createAudit( Command command, HttpSession session, ServletContext context ) throws Exception {
    String dataStartsAt = command.get( "data_starts_at" );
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
    IEntityDefinition def = version.getEntityDefinition( objectName );
    if( def == null )
      throw new Exception( "Unknown business object " + objectName );
    String objectId = command.get( "object_id" );
    IEntityTemplate template;
    long id;
    if( objectId == null ) {
      template = DomainFactory.createEntityTemplate( def );
      id = ThinSessionHelper.registerTemplate( template, session );
    }
    else {
      id = Long.parseLong( objectId );
      template = id < 0 ? ThinSessionHelper.getTemplate( id, session ) : stored( objectName, id, session, context );
      if( template == null )
        throw new Exception( "Object " + objectName + " " + id + " not found" );
    }
    String attributeName = command.get( "attribute_name" );
    EntityAttribute attribute = ( EntityAttribute )ConfigurationModelUtils.findElementByName( def.getAttributes(), attributeName );
    if( attribute == null )
      throw new Exception( "Unknown attribute " + attributeName + " of " + objectName );
    template.setAttributeValue( attributeName, TypeUtils.convertValue( command.get( "value" ), attribute.classForType(), null ) );

    HashMap before = values( def, template );
    RuleCollection rules = version.getRuleCollection( new BusinessRuleKey( 5, objectName ) );
    WebLocaleProvider provider = ThinSessionHelper.getLocaleProvider( session, context );
    if( rules != null && rules.hasDynamicRules() ) {
      WebRuleEvaluator evaluator = new WebRuleEvaluator( null, template, provider );
      AccessLevel accessLevel = version.getAccessLevel( WebAppUtils.getAccessLevelName( session ) );
      for( Iterator it = rules.getRules().iterator(); it.hasNext(); )
        evaluator.executeRule( ( Rule )it.next(), attributeName, version, accessLevel, session, context );
    }
    StringBuffer xml = new StringBuffer( "<attribute_changed object_id=\"" + id + "\">" );
    HashMap after = values( def, template );
    for( Iterator it = def.getAttributes().iterator(); it.hasNext(); ) {
      EntityAttribute changed = ( EntityAttribute )it.next();
      Object value = after.get( changed.getName() );
      if( after.containsKey( changed.getName() ) && !Objects.equals( value, before.get( changed.getName() ) ) )
        xml.append( "<value name=\"" ).append( changed.getName() ).append( "\">" ).append( ParserUtils.toXMLString(
            ( String )TypeUtils.convertValue( value, String.class, provider.getAttributeFormat( changed ) ) ) ).append( "</value>" );
    }
    return xml.append( "</attribute_changed>" ).toString();
  }

  private static IEntityTemplate stored( String objectName, long id, HttpSession session, ServletContext context ) throws Exception {
    IEntity entity = ( IEntity )WebAppUtils.sendMessageToExecutionEngine( context, session, "getEntity",
        new Object[]{ objectName, Long.valueOf( id ) }, 3600000 );
    return entity == null ? null : new EntityTemplateImpl( ( EntityImpl )entity );
  }

  /** The values of the attributes that are not references, by name. */
  private static HashMap values( IEntityDefinition def, IEntityTemplate template ) throws Exception {
    HashMap values = new HashMap();
    for( Iterator it = def.getAttributes().iterator(); it.hasNext(); ) {
      EntityAttribute attribute = ( EntityAttribute )it.next();
      if( !attribute.isReference() )
        values.put( attribute.getName(), template.getAttributeValue( attribute.getName() ) );
    }
    return values;
  }

  /** The posted element: its name, and its attributes with the name and text of each value child. */
  private static class Command extends DefaultHandler {

    String name;
    private Hashtable arguments = new Hashtable();
    private String valueName;
    private StringBuffer text = new StringBuffer();

    String get( String argument ) {
      return ( String )arguments.get( argument );
    }

    public void startElement( String uri, String localName, String qName, Attributes attributes ) {
      if( name == null ) {
        name = qName;
        for( int i = 0; i < attributes.getLength(); i++ )
          arguments.put( attributes.getQName( i ), attributes.getValue( i ) );
      }
      else if( qName.equals( "value" ) ) {
        valueName = attributes.getValue( "name" );
        text.setLength( 0 );
      }
    }

    public void characters( char[] ch, int start, int length ) {
      text.append( ch, start, length );
    }

    public void endElement( String uri, String localName, String qName ) {
      if( qName.equals( "value" ) && valueName != null )
        arguments.put( valueName, text.toString() );
      valueName = null;
    }
  }
}
