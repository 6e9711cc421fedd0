package com.quarevan.basserver.executionengine;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;

/**
 * A process the server runs: a rule run, or a process of the business space.
 */
public interface IProcess {

  /** The name reported in the process status. */
  String getName();

  /** The business space version the process works in. */
  IDomainVersion getDomainVersion();
}
