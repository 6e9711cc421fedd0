package com.quarevan.shared.domain.configuration.elements;

import java.io.Serializable;
import java.util.Vector;

/**
 * The rules of one BusinessRuleKey.
 */
public class RuleCollection implements Serializable {

  /** Rule elements, in file order. */
  Vector m_rules = new Vector();
  /** True when a rule is to be re-evaluated on the form while the user changes values. */
  boolean m_hasDynamicRules;

  /** The Rule elements, in file order. */
  public Vector getRules() {
    return m_rules;
  }

  public boolean hasDynamicRules() {
    return m_hasDynamicRules;
  }
}
