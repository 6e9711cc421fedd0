/*
 * Static helpers for the thin-client audit screens, each working through
 * WebAppUtils.sendMessageToExecutionEngine or plain string handling. One finds a BAS_UDIT record
 * by name. One fills and creates a new BAS_UDIT record from the editor's fields. One picks an
 * unused copy name by reading the Name of every existing record. One rewrites a brace reference in
 * a text. The methods share no state, and each engine call uses the servlet context and HTTP
 * session the caller passes in.
 */
package com.quarevan.webapp.thin.audit;

import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.QueryResult;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.domain.operation.IEntityTemplate;
import com.quarevan.webapp.common.WebAppUtils;

import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.openadaptor.util.DateTimeHolder;

public class AuditUtils {

  public static final String LONG_PLACEHOLDER = "@@@@@@@@@@@";
  public static final String SHORT_PLACEHOLDER = "@@@@@";

  /**
   * Returns the first entity in the query result, or null when the result is null or empty. Single
   * quotes in the name are doubled so the name stays one quoted literal in the rule-language
   * string: it's_audit becomes 'it''s_audit'.
   */
  public static IEntity findAuditByName( String auditName, ServletContext context, HttpSession session ) throws Exception {
    String query = "FIND BAS_UDIT WHERE BAS_UDIT.Name='" + auditName.replace( "'", "''" ) + "'";
    QueryResult qr = ( QueryResult ) WebAppUtils.sendMessageToExecutionEngine( context, session, "executeQuery", new Object[]{ Query.createFromRuleLanguageString( query ),
    1,
    1,
    null,
    null },
    3600000 );
    IEntity[] entities = qr.getEntities();
    IEntity thisAudit = null;
    if( entities != null && entities.length != 0 )
      thisAudit = entities[ 0 ];
    return thisAudit;
  }

  /**
   * Fills a BAS_UDIT template and asks the engine to create it, returning the created entity. A
   * new record starts with Status Inactive, CreatedBy set to the server session's login and
   * CreatedOn set to now. bExport chooses Type Export or Import.
   */
  public static IEntity createAuditEntity( String auditName, String auditDescr, String boName, boolean bExport, int dataStartsAt,
      String sHeaders, String delim, String templateText, String colTable, String fileDesc, IDomainVersion domainVersion,
      HttpSession session, ServletContext context ) throws Exception {
    IEntityDefinition bas_udit_def = domainVersion.getEntityDefinition( "BAS_UDIT" );
    // Without this definition no template can be built, so the method fails before any engine
    // call.
    if( bas_udit_def == null )
      throw new Exception( "Business object BAS_UDIT not found" );
    IEntityTemplate thisTemplate = DomainFactory.createEntityTemplate( bas_udit_def );
    thisTemplate.setAttributeValue( "Name", auditName );
    thisTemplate.setAttributeValue( "Descr", auditDescr );
    thisTemplate.setAttributeValue( "BO", boName );
    thisTemplate.setAttributeValue( "Status", "Inactive" );
    IInteractionSession interactionSession = WebAppUtils.getServerSession( session, context );
    // The login name is needed for CreatedBy, so a missing server session stops creation before
    // the createEntity message is sent.
    if( interactionSession == null )
      throw new Exception( "Session not defined" );

    thisTemplate.setAttributeValue( "CreatedBy", interactionSession.getLoginName() );
    thisTemplate.setAttributeValue( "CreatedOn", new DateTimeHolder( new Date() ) );
    thisTemplate.setAttributeValue( "Type", bExport ? "Export" : "Import" );
    thisTemplate.setAttributeValue( "DataStartsAt", new Integer( dataStartsAt ) );
    thisTemplate.setAttributeValue( "Rules", templateText );
    thisTemplate.setAttributeValue( "ColTable", colTable );
    thisTemplate.setAttributeValue( "Header", sHeaders );
    thisTemplate.setAttributeValue( "LogIds", fileDesc );
    thisTemplate.setAttributeValue( "Delim", delim );

    return ( IEntity ) WebAppUtils.sendMessageToExecutionEngine( context, session, "createEntity", new Object[]{ thisTemplate,
        null }, 3600000 );
  }

  /**
   * Queries only the Name attribute of all BAS_UDIT records. Returns auditName_Copy when that name
   * is free; otherwise it appends the first free number from 1 upward. With Sales_Copy and
   * Sales_Copy1 taken, the result is Sales_Copy2.
   */
  public static String generateCopyName( String auditName, HttpSession session, ServletContext context ) throws Exception {
    Query q = Query.createFromRuleLanguageString( "FIND ALL BAS_UDIT" );
    QueryPresentationInfo epi = new QueryPresentationInfo();
    epi.setAttrsToReturn( new AttributeDisplayOptions[] { new AttributeDisplayOptions( "Name" ) } );
    q.setDefaultPresentation( epi );
    QueryResult qr = ( QueryResult ) WebAppUtils.sendMessageToExecutionEngine( context, session, "executeQuery", new Object[]{ q, null,
            null, null, null }, 3600000 );
    IEntity[] entities = qr.getEntities();
    Vector usedNames = new Vector();
    // A null entity array leaves the used-name list empty, so the plain _Copy name is returned.
    if( entities != null )
      for( int i = 0; i < entities.length; i++ )
        usedNames.add( ( String )entities[ i ].getAttributeValue( "Name" ) );

    String newAuditName = auditName + "_Copy";
    if( usedNames.contains( newAuditName ) ) {
      for( int suffix = 1; suffix >= 0; suffix++ ) {
        String candidate = newAuditName + suffix;
        if( !usedNames.contains( candidate ) ) {
          newAuditName = candidate;
          break;
        }
      }
    }
    return newAuditName;
  }

  /**
   * Only the first brace pair changes: with alias t, "{Amount} > {Limit}" becomes "t.Amount >
   * {Limit}". Text with no opening brace, or with no closing brace after it, comes back unchanged.
   */
  public static String expandBraceReference( String text, String alias ) {
    // replace the first {field} with alias.field
    int ixStart = text.indexOf( "{" );
    if( ixStart >= 0 ) {
      int ixEnd = text.indexOf( "}", ixStart );
      if( ixEnd > 0 ) {
        String field = text.substring( ixStart + 1, ixEnd );
        text = text.substring( 0, ixStart ) + alias + "." + field + text.substring( ixEnd + 1 );
      }
    }
    return text;
  }
}
