package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;

/**
 * A condition that can be negated in place: its result is inverted and its text reads NOT (...).
 */
abstract class AbstractPredicateNode extends AbstractNode implements IPredicateNode {

  private boolean m_negated;

  public void negate() {
    m_negated = !m_negated;
  }

  public boolean evaluate( FactsTuple facts, StringBuffer trace, INodeHelper helper ) throws ParseException {
    boolean result = test( facts, trace, helper ) != m_negated;
    if( trace != null )
      trace.append( toFullForm() ).append( ":" ).append( result ).append( " " );
    return result;
  }

  public String toFullForm() {
    return m_negated ? "NOT (" + getText() + ")" : getText();
  }

  /** The result before negation. */
  protected abstract boolean test( FactsTuple facts, StringBuffer trace, INodeHelper helper ) throws ParseException;

  /** The text before negation. */
  protected abstract String getText();
}
