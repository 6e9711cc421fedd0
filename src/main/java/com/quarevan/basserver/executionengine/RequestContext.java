package com.quarevan.basserver.executionengine;

import com.quarevan.basserver.bsmanager.TransactionContext;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

import org.apache.log4j.Logger;

/**
 * The state of one request that rules and system functions read.
 */
public class RequestContext extends ExecutionContext {

  /** Null when no business-space process runs. */
  public IProcessContext processContext;
  /** A RuleEvaluationContext while rules are evaluated. */
  public Object context;
  /** The business space name. */
  public String domain;
  public IDomainVersion businessSpaceVersion;
  /** May be null. */
  public Logger logger;
  public boolean detailedLogging;
  private TransactionContext m_persistenceContext;

  public RequestContext( IInteractionSession session, IProcess process, ExecutionEngine engine ) {
    super( session, process, engine );
    businessSpaceVersion = domainVersion;
    domain = domainVersion == null ? null : domainVersion.getDomainName();
  }

  public String getSessionId() {
    return sessionId;
  }

  /** The persistence state of the request, made on first use. */
  public TransactionContext getPersistenceContext() {
    if( m_persistenceContext == null )
      m_persistenceContext = new TransactionContext( businessSpaceVersion );
    return m_persistenceContext;
  }
}
