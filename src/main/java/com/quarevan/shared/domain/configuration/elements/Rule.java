package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationElement;
import com.quarevan.shared.ruleparser.ASTRule;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.ruleparser.RuleParser;

/**
 * A rule in rule-language text: a full rule ("if ... then ...") or a bare action. The text is
 * parsed on first use; RuleUtils gives the parts.
 */
public class Rule extends ConfigurationElement {

  private String m_ruleString;
  private transient ASTRule m_parsedRule;

  public Rule( String ruleText ) {
    m_ruleString = ruleText;
  }

  public String getRuleString() {
    return m_ruleString;
  }

  /** The parsed text; throws when it is not a rule. */
  public ASTRule getParsedRule() throws ParseException {
    if( m_parsedRule == null )
      m_parsedRule = RuleParser.parseRule( m_ruleString );
    return m_parsedRule;
  }
}
