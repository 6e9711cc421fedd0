package com.quarevan.basserver.bsmanager;

import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.domain.operation.EntityIdentifier;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * The open sessions of the server, by session id.
 */
public class SessionManager {

  /** Replaced by a fresh one at each server start. */
  static SessionManager instance = new SessionManager();

  private Hashtable sessions = new Hashtable();

  public static SessionManager getInstance() {
    return instance;
  }

  public void addSession( IInteractionSession session ) {
    sessions.put( session.getSessionId(), session );
  }

  public void removeSession( String sessionId ) {
    sessions.remove( sessionId );
  }

  /** The session, or null when there is none with that id. */
  public IInteractionSession getSession( String sessionId ) {
    return sessionId == null ? null : ( IInteractionSession )sessions.get( sessionId );
  }

  /** The logged-in user of the session, or null when the session is unknown. */
  public EntityIdentifier getRequestor( String sessionId ) throws Exception {
    IInteractionSession session = getSession( sessionId );
    return session == null ? null : session.getEntity();
  }

  /** How many sessions of the business space have that user object logged in. */
  public int numberOfSessions( String domain, String entityName, long entityId ) {
    int count = 0;
    synchronized( sessions ) {
      for( Iterator it = sessions.values().iterator(); it.hasNext(); ) {
        IInteractionSession session = ( IInteractionSession )it.next();
        EntityIdentifier user = session.getEntity();
        if( user != null && user.getId() == entityId && user.getName().equals( entityName )
            && session.getDomainVersion().getDomainName().equals( domain ) )
          count++;
      }
    }
    return count;
  }
}
