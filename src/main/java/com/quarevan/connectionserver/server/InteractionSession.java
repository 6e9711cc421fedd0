/*
 * Holds the identity, access level, locale and time zone of one logged-in user and forwards engine
 * messages in that user's context. Each instance gets a random UUID as its session id when it is
 * built. ConnectionFactory.login registers the session with SessionManager, and logout uses that
 * id to remove it. sendMessage wraps the session in a fresh ExecutionContext for every call.
 */
package com.quarevan.connectionserver.server;

import com.quarevan.basserver.bsmanager.ServerManager;
import com.quarevan.basserver.bsmanager.SessionManager;
import com.quarevan.basserver.executionengine.ExecutionContext;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceUtils;
import com.quarevan.shared.domain.operation.EntityIdentifier;

import java.awt.ComponentOrientation;
import java.util.Locale;
import java.util.UUID;

/**
 * The in-process server session of a logged-in RegularUser (made by ConnectionFactory.login).
 */
public class InteractionSession implements IInteractionSession {

  /**
   * A random UUID string, unique per instance; it is the key that logout passes to SessionManager.
   */
  private String sessionId = UUID.randomUUID().toString();
  private IDomainVersion domainVersion;
  private EntityIdentifier user;
  private String loginName;
  private AccessLevel accessLevel;
  private String locale;
  private String timezone;

  public InteractionSession( IDomainVersion domainVersion, EntityIdentifier user, String loginName, AccessLevel accessLevel,
      String locale, String timezone ) {
    this.domainVersion = domainVersion;
    this.user = user;
    this.loginName = loginName;
    this.accessLevel = accessLevel;
    this.locale = locale;
    this.timezone = timezone;
  }

  public EntityIdentifier getEntity() {
    return user;
  }

  /** True when the culture of the user's locale is written right to left. */
  public boolean supportsRTL() {
    // The locale name is resolved through the domain version; a null locale, or a BASLocale
    // without a culture, gives false.
    BASLocale basLocale = locale == null ? null : domainVersion.getLocale( locale );
    if( basLocale == null || basLocale.getCulture() == null )
      return false;
    // The culture is parsed as a language tag: "ar" gives a right-to-left orientation and so true,
    // while "en-US" gives false.
    return !ComponentOrientation.getOrientation( Locale.forLanguageTag( basLocale.getCulture() ) ).isLeftToRight();
  }

  /** The user's time zone id, or null when it has none: the server's then applies. */
  public String getTimezone() {
    return timezone;
  }

  public String getLocale() {
    return locale;
  }

  /** True in a testing copy of the business space. */
  public boolean testingMode() {
    // Decided from the domain name alone; the second argument is passed as null.
    return PersistenceUtils.isTestingDomain( domainVersion.getDomainName(), null );
  }

  public String getLoginName() {
    return loginName;
  }

  public String getSessionId() {
    return sessionId;
  }

  public IDomainVersion getDomainVersion() {
    return domainVersion;
  }

  public AccessLevel getAccessLevel() {
    return accessLevel;
  }

  public Object sendMessage( String name, Object[] args ) throws Exception {
    ServerManager server = ServerManager.getInstance();
    // Each call builds a new ExecutionContext with this session as its first argument, unlike the
    // sessionless context that ConnectionFactory.findUser builds.
    return server.getExecutionEngine().handleMessage( new ExecutionContext( this, null, server.getExecutionEngine() ), name, args );
  }

  public void logout() {
    // This only deregisters the session; the fields stay set, so a held reference still answers
    // its getters.
    SessionManager.getInstance().removeSession( sessionId );
  }
}
