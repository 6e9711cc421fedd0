package com.quarevan.shared.rete;

/**
 * "Object IN list": the object pattern gives the candidate objects, the aggregate object pattern
 * the list path. The list is kept keyed as list patterns are, with the list attribute as the last
 * path name, so that DomainVersionHelper.getOwnerName of its key is the type of the members.
 */
public class InAggregateFactPattern extends AbstractAggregateFactPattern {

  private AttributeFactPattern m_objectPattern;
  private AttributeFactPattern m_aggregateObjectPattern;

  public InAggregateFactPattern( AttributeFactPattern objectPattern, AttributeFactPattern aggregateObjectPattern ) {
    m_objectPattern = objectPattern;
    m_aggregateObjectPattern = new AttributeFactPattern( aggregateObjectPattern.getListKey(), null, aggregateObjectPattern.getRelatedPattern() );
    m_aggregateObjectPattern.setEntityAttribute( aggregateObjectPattern.getEntityAttribute() );
  }

  public AttributeFactPattern getObjectPattern() {
    return m_objectPattern;
  }

  public AttributeFactPattern getAggregateObjectPattern() {
    return m_aggregateObjectPattern;
  }

  public String toDebugString() {
    return m_objectPattern.getAttributePath() + " IN " + m_aggregateObjectPattern.getAttributePath();
  }

  public boolean equals( Object o ) {
    if( !( o instanceof InAggregateFactPattern ) )
      return false;
    InAggregateFactPattern other = ( InAggregateFactPattern )o;
    return m_objectPattern.equals( other.m_objectPattern ) && m_aggregateObjectPattern.equals( other.m_aggregateObjectPattern );
  }

  public int hashCode() {
    return m_objectPattern.hashCode() * 31 + m_aggregateObjectPattern.hashCode();
  }
}
