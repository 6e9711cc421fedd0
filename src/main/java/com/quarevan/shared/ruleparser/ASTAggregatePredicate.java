package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.FunctionAggregateFactPattern;

import java.util.HashSet;

/**
 * EXISTS x (condition): some member x of a list satisfies the condition. The condition names
 * the list with x IN Obj.listAttr. Its value is the one of its aggregate fact, which the
 * evaluating side computes; false when there is none.
 */
public class ASTAggregatePredicate extends AbstractPredicateNode {

  private String m_function;
  private ASTId m_variable;
  private IPredicateNode m_condition;

  public ASTAggregatePredicate( int id, String function, ASTId variable, IPredicateNode condition ) {
    m_function = function;
    m_variable = variable;
    m_condition = condition;
  }

  protected INode[] getChildren() {
    return new INode[]{ m_condition };
  }

  /** The FunctionAggregateFactPattern; empty when the condition names no list. */
  public HashSet getRequiredFactPatterns( INodeHelper helper ) {
    HashSet result = new HashSet();
    FunctionAggregateFactPattern pattern = getPattern( helper );
    if( pattern != null )
      result.add( pattern );
    return result;
  }

  private FunctionAggregateFactPattern getPattern( INodeHelper helper ) {
    AttributeFactPattern listPattern = findListPattern( m_condition );
    return listPattern == null ? null : new FunctionAggregateFactPattern( listPattern, m_condition, m_function, helper );
  }

  /** The pattern of the list in the first "variable IN list" of the condition, or null. */
  private AttributeFactPattern findListPattern( INode node ) {
    if( node instanceof ASTInAggregate ) {
      ASTInAggregate in = ( ASTInAggregate )node;
      if( in.m_element.getAttributePath().equals( m_variable.getName() ) )
        return in.m_collection.getAttributeFactPattern();
    }
    INode[] children = node instanceof AbstractNode ? ( ( AbstractNode )node ).getChildren() : new INode[ 0 ];
    for( int i = 0; i < children.length; i++ ) {
      AttributeFactPattern pattern = findListPattern( children[ i ] );
      if( pattern != null )
        return pattern;
    }
    return null;
  }

  protected boolean test( FactsTuple facts, StringBuffer trace, INodeHelper helper ) {
    return isTrue( readValue( getPattern( helper ), facts, helper ) );
  }

  protected String getText() {
    return m_function + " " + m_variable.getName() + " (" + m_condition.toFullForm() + ")";
  }
}
