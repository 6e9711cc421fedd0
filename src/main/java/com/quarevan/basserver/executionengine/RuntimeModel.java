package com.quarevan.basserver.executionengine;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

/**
 * The runtime model of one business space version.
 */
public class RuntimeModel {

  public IDomainVersion domainVersion;

  public RuntimeModel( IDomainVersion domainVersion ) {
    this.domainVersion = domainVersion;
  }
}
