package com.quarevan.shared.ruleparser;

/**
 * The SHOW(condition) statement of a template.
 */
public class ASTShowActionStatement {

  /** A parsed SHOW tag: its statement and its condition (null means unconditional). */
  public static class ShowExpression {

    public ASTTagStatement m_expression;
    public IPredicateNode m_condition;
  }
}
