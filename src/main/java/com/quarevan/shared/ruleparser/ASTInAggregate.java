/*
 * A condition testing whether an element belongs to a reference list, answered by reading one
 * InAggregateFactPattern built from both identifiers' patterns.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.rete.InAggregateFactPattern;

import java.util.HashSet;

/**
 * element IN Obj.listAttr. Its value is the one of the aggregate fact of its
 * InAggregateFactPattern; false when there is none.
 */
public class ASTInAggregate extends AbstractPredicateNode {

  /**
   * Package-visible so that ASTAggregatePredicate can compare the element's path with its variable
   * and take the collection's pattern.
   */
  ASTAttributeIdentifier m_element;
  ASTAttributeIdentifier m_collection;

  public ASTInAggregate( int id, ASTAttributeIdentifier element, ASTAttributeIdentifier collection ) {
    m_element = element;
    m_collection = collection;
  }

  protected INode[] getChildren() {
    return new INode[]{ m_element, m_collection };
  }

  /**
   * A new pattern is built on each call, from the element's and collection's current bindings.
   */
  private InAggregateFactPattern getPattern() {
    return new InAggregateFactPattern( m_element.getAttributeFactPattern(), m_collection.getAttributeFactPattern() );
  }

  public HashSet getRequiredFactPatterns( INodeHelper helper ) {
    HashSet result = new HashSet();
    result.add( getPattern() );
    return result;
  }

  protected boolean test( FactsTuple facts, StringBuffer trace, INodeHelper helper ) {
    return isTrue( readValue( getPattern(), facts, helper ) );
  }

  protected String getText() {
    return m_element.toFullForm() + " IN " + m_collection.toFullForm();
  }
}
