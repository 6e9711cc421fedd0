package com.quarevan.webapp.common;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.connectionserver.server.ConnectionException;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.data.QueryResult;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.operation.EntityIdentifier;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.functions.IFunctionLibrary;

import java.io.File;
import java.io.Serializable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * The web side's gateway to the session, the server and the web application folder. The server
 * runs in the same process, so engine messages go straight through the session's
 * IInteractionSession.
 */
public class WebAppUtils {

  /** The HttpSession attribute holding the IInteractionSession of the logged-in user. */
  private static final String SERVER_SESSION = "ServerSession";

  /**
   * The web application folder of this process, noted by getServerSession, which every request
   * working with a server session passes; ApplicationResourceProvider reads its files there.
   */

  /** A logged-in user held in the session; a null user is cached too. */
  public static class CachedUserHolder implements Serializable {

    public IEntity user;

    public CachedUserHolder( IEntity user ) {
      this.user = user;
    }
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

  private static IInteractionSession getLoggedInSession( HttpSession session, ServletContext context ) throws Exception {
    IInteractionSession serverSession = getServerSession( session, context );
    if( serverSession == null )
      throw new ConnectionException( "Not logged in" );
    return serverSession;
  }
}
