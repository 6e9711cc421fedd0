package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationElement;

import java.util.Vector;

/**
 * A process of the business space: a named list of actions, each a rule-language action or a UI
 * action (see DomainFactory for their syntax), which the execution engine runs in order.
 */
public class Process extends ConfigurationElement {

  /** The action texts (String), in file order. */
  Vector m_actions = new Vector();

  /** The action texts (String), in order. */
  public Vector getActions() {
    return m_actions;
  }
}
