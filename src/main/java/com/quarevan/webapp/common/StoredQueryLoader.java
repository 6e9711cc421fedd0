package com.quarevan.webapp.common;

import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.QueryResult;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.operation.IEntity;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * Loads queries that the business space version does not define: queries a user has saved among
 * their preferences (BAS_User_Prefs), the query name as PrefKey and its rule-language text
 * ("FIND ...") as PrefValue.
 */
public class StoredQueryLoader {

  /** The logged-in user's saved query of that name, or null when there is none. */
  public static Query loadQuery( String queryName, HttpSession session, ServletContext context ) throws Exception {
    IInteractionSession serverSession = WebAppUtils.getServerSession( session, context );
    if( serverSession == null || serverSession.getEntity() == null
        || serverSession.getDomainVersion().getEntityDefinition( "BAS_User_Prefs" ) == null )
      return null;
    Query userPreferences = Query.createFromRuleLanguageString(
        "FIND BAS_User_Prefs WHERE BAS_User_Prefs.UserID=" + serverSession.getEntity().getId() );
    QueryResult result = ( QueryResult )WebAppUtils.sendMessageToExecutionEngine( context, session, "executeQuery",
        new Object[]{ userPreferences, null, null, null, null }, 3600000 );
    IEntity[] preferences = result.getEntities();
    for( int i = 0; preferences != null && i < preferences.length; i++ ) {
      if( queryName.equals( preferences[ i ].getAttributeValue( "PrefKey" ) ) )
        return Query.createFromRuleLanguageString( ( String )preferences[ i ].getAttributeValue( "PrefValue" ) );
    }
    return null;
  }
}
