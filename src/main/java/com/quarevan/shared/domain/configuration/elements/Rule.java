package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationElement;

/**
 * A rule in rule-language text: a full rule ("if ... then ...") or a bare action. The parsed
 * parts come from RuleUtils.
 */
public class Rule extends ConfigurationElement {

  private String m_ruleString;

  public Rule( String ruleText ) {
    m_ruleString = ruleText;
  }

  public String getRuleString() {
    return m_ruleString;
  }
}
