package com.quarevan.shared.rete;

import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

/**
 * An aggregate function, such as EXISTS, over the members of a list path that satisfy a condition.
 * Patterns are equal when their function, list pattern and condition text are.
 */
public class FunctionAggregateFactPattern extends AbstractAggregateFactPattern {

  private AttributeFactPattern m_listPattern;
  private IPredicateNode m_condition;
  private String m_function;

  /**
   * @param condition the test of a member, naming the member by its bare object name, as in
   *        "Customer IN Order.Recipients AND Customer.City = 'Paris'"
   * @param helper may be null
   */
  public FunctionAggregateFactPattern( AttributeFactPattern listPattern, IPredicateNode condition, String function, INodeHelper helper ) {
    m_listPattern = listPattern;
    m_condition = condition;
    m_function = function;
  }

  public AttributeFactPattern getListPattern() {
    return m_listPattern;
  }

  public IPredicateNode getCondition() {
    return m_condition;
  }

  public String getFunction() {
    return m_function;
  }

  /**
   * The aggregate as rule text that parses back to it, as
   * "EXISTS Customer (Customer IN Order.Recipients AND Customer.City = 'Paris')": the function, the
   * variable (the bare object name in the condition) and the condition.
   * @throws Exception when the condition names no bare object
   */
  public String toRuleString() throws Exception {
    return m_function + " " + getVariable() + " (" + m_condition.toFullForm() + ")";
  }

  public String toDebugString() {
    return m_function + " over " + m_listPattern.getAttributePath() + " where " + getConditionText();
  }

  public boolean equals( Object o ) {
    if( !( o instanceof FunctionAggregateFactPattern ) )
      return false;
    FunctionAggregateFactPattern other = ( FunctionAggregateFactPattern )o;
    return Objects.equals( m_function, other.m_function ) && Objects.equals( m_listPattern, other.m_listPattern )
        && Objects.equals( getConditionText(), other.getConditionText() );
  }

  public int hashCode() {
    return Objects.hash( m_function, m_listPattern );
  }

  private String getConditionText() {
    return m_condition == null ? null : m_condition.toFullForm();
  }

  private String getVariable() throws Exception {
    Collection identifiers = m_condition.getAttributeIdentifiers();
    if( identifiers != null )
      for( Iterator it = identifiers.iterator(); it.hasNext(); ) {
        String path = ( ( ASTAttributeIdentifier )it.next() ).getAttributePath();
        if( path.indexOf( '.' ) < 0 )
          return path;
      }
    throw new Exception( "The condition of " + toDebugString() + " names no list member" );
  }
}
