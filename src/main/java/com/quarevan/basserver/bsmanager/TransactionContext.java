package com.quarevan.basserver.bsmanager;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

/**
 * The persistence state of a request, passed unchanged to the PersistenceManager and the
 * ResourcesPersister: the business-space version whose tables the calls use.
 */
public class TransactionContext {

  public IDomainVersion domainVersion;

  public TransactionContext( IDomainVersion domainVersion ) {
    this.domainVersion = domainVersion;
  }
}
