/*
 * Logs a user into a business space of the in-process server and registers the new session. login
 * resolves the domain version by name and looks up the RegularUser by LoginName through the
 * engine's executeQuery message. It then compares the SHA-256 hex digest of the given password
 * with the stored Password attribute, builds an InteractionSession and adds it to SessionManager.
 * encryptPassword gives the stored form of a password.
 */
package com.quarevan.connectionserver.server;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.basserver.bsmanager.SessionManager;
import com.quarevan.basserver.executionengine.ExecutionContext;
import com.quarevan.basserver.executionengine.ExecutionEngine;
import com.quarevan.shared.data.QueryResult;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.operation.EntityIdentifier;
import com.quarevan.shared.domain.operation.IEntity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Opens sessions on the server of this process (ServerManager).
 */
public class ConnectionFactory {

  private static final String REFUSED = "Invalid user name or password";

  public ConnectionFactory() {
  }

  /**
   * Logs a RegularUser of the business space in; a wrong password and an unknown user are
   * refused alike.
   */
  public IInteractionSession login( String userName, String password, String businessSpace ) throws Exception {
    ServerManager server = ServerManager.getInstance();
    IDomainVersion dv = server.getDomainVersion( businessSpace );
    if( dv == null )
      throw new AccessDeniedException( "Unknown business space: " + businessSpace );
    IEntity user = findUser( server.getExecutionEngine(), dv, userName );
    // The null check on password comes before the digest because encryptPassword calls getBytes on
    // it.
    if( user == null || password == null || !encryptPassword( password ).equals( user.getAttributeValue( "Password" ) ) )
      throw new AccessDeniedException( REFUSED );
    // When getAccessLevel gives null for the user's AccessLevel name, the session gets
    // GUEST_ACCESS_LEVEL.
    AccessLevel accessLevel = dv.getAccessLevel( ( String )user.getAttributeValue( "AccessLevel" ) );
    IInteractionSession session = new InteractionSession( dv, new EntityIdentifier( user.getId(), user.getName() ),
        userName, accessLevel == null ? AccessLevel.GUEST_ACCESS_LEVEL : accessLevel, ( String )user.getAttributeValue( "Locale" ),
        ( String )user.getAttributeValue( "TimeZone" ) );
    // Registration makes the session known to SessionManager; InteractionSession.logout removes it
    // again by session id.
    SessionManager.getInstance().addSession( session );
    return session;
  }

  /** The one-way digest (SHA-256, hex) under which passwords are stored. */
  public static String encryptPassword( String password ) throws Exception {
    // The SHA-256 digest is 32 bytes, so formatHex below yields 64 lowercase hex characters.
    byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( password.getBytes( StandardCharsets.UTF_8 ) );
    return HexFormat.of().formatHex( digest );
  }

  /** The RegularUser with that LoginName, or null. */
  private static IEntity findUser( ExecutionEngine engine, IDomainVersion dv, String userName ) throws Exception {
    if( userName == null )
      return null;
    // Single quotes in the name are doubled so the value stays one rule-language string literal:
    // a'b is written as 'a''b'.
    Query query = Query.createFromRuleLanguageString(
        "FIND RegularUser WHERE RegularUser.LoginName = '" + userName.replace( "'", "''" ) + "'" );
    // This context has no session; domainVersion is set directly so the query runs against the
    // requested business space.
    ExecutionContext ctx = new ExecutionContext( null, null, engine );
    ctx.domainVersion = dv;
    IEntity[] users = ( ( QueryResult )engine.handleMessage( ctx, "executeQuery", new Object[]{ query, null, null, null, null } ) ).getEntities();
    // If several users share the LoginName, the first one returned is used.
    return users == null || users.length == 0 ? null : users[ 0 ];
  }
}
