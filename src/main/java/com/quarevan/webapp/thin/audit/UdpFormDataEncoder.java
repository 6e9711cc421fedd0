package com.quarevan.webapp.thin.audit;

import com.quarevan.shared.data.QueryResult;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.xml.ParserUtils;
import com.quarevan.webapp.common.WebAppUtils;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * Writes the user-defined documents (BAS_UDD objects) made for the objects of one business object,
 * which the form of a stored object offers.
 */
public class UdpFormDataEncoder {

  /**
   * Writes {@code <document name type/>} for each BAS_UDD whose UDD_ObjName is the business
   * object, by name; nothing when the business space has no BAS_UDD.
   */
  public static void encodeFormData( String entityName, StringBuffer xml, IDomainVersion dv, HttpSession session, ServletContext context )
      throws Exception {
    if( dv.getEntityDefinition( "BAS_UDD" ) == null )
      return;
    Query query = Query.createFromRuleLanguageString( "FIND BAS_UDD WHERE BAS_UDD.UDD_ObjName='" + entityName
        + "' ORDER BY BAS_UDD.UDD_Name" );
    QueryResult result = ( QueryResult )WebAppUtils.sendMessageToExecutionEngine( context, session, "executeQuery",
        new Object[]{ query, null, null, null, null }, 3600000 );
    IEntity[] documents = result.getEntities();
    for( int i = 0; documents != null && i < documents.length; i++ ) {
      xml.append( "<document name=\"" ).append( ParserUtils.toXMLString( ( String )documents[ i ].getAttributeValue( "UDD_Name" ) ) );
      xml.append( "\" type=\"" ).append( ParserUtils.toXMLString( ( String )documents[ i ].getAttributeValue( "UDD_Type" ) ) );
      xml.append( "\"/> \r\n" );
    }
  }
}
