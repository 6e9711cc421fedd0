package com.quarevan.basserver.executionengine;

import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

/**
 * Who an engine call is made for and in which business space version.
 */
public class ExecutionContext {

  public IDomainVersion domainVersion;
  public IProcess process;
  /** Null means unrestricted. */
  public AccessLevel accessLevel;
  public boolean verboseLogging;
  public String loginName;
  /** Null when there is no request; the session's requestor is then used. */
  public IRequest request;
  public String sessionId;
  private IInteractionSession m_session;

  /**
   * @param session the user's session; null for system work, whose domain version is then the
   *   process's (or set by the caller)
   */
  public ExecutionContext( IInteractionSession session, IProcess process, ExecutionEngine engine ) {
    m_session = session;
    this.process = process;
    if( session != null ) {
      domainVersion = session.getDomainVersion();
      accessLevel = session.getAccessLevel();
      loginName = session.getLoginName();
      sessionId = session.getSessionId();
    }
    else if( process != null )
      domainVersion = process.getDomainVersion();
  }

  /** True for system (non-user) work. */
  public boolean isSystemContext() {
    return m_session == null;
  }

  /** The user's session; null for system work. */
  public IInteractionSession getSession() {
    return m_session;
  }
}
