package com.quarevan.connectionserver.server;

import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.EntityIdentifier;

/**
 * The server session of a logged-in user.
 */
public interface IInteractionSession {

  /** The logged-in RegularUser's id and entity name, or null when there is none. */
  EntityIdentifier getEntity();

  boolean supportsRTL();

  /** A timezone id; null or blank for the server's. */
  String getTimezone();

  /** The name of the user's locale, such as "English"; null for the domain default. */
  String getLocale();

  boolean testingMode();

  String getLoginName();

  String getSessionId();

  IDomainVersion getDomainVersion();

  AccessLevel getAccessLevel();

  /** Sends a message to the ExecutionEngine in this session's context. */
  Object sendMessage( String name, Object[] args ) throws Exception;

  /** Ends the session. */
  void logout();
}
