package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.UndefinedValue;

/**
 * Path IS DEFINED, or Path IS NOT DEFINED. A missing value, an UndefinedValue and "" are
 * undefined.
 */
public class ASTIsDefinedExpr extends AbstractPredicateNode {

  private ASTAttributeIdentifier m_attribute;
  private boolean m_isUndefined;

  /** @param isUndefined true for IS NOT DEFINED */
  public ASTIsDefinedExpr( int id, ASTAttributeIdentifier attr, boolean isUndefined ) {
    m_attribute = attr;
    m_isUndefined = isUndefined;
  }

  protected INode[] getChildren() {
    return new INode[]{ m_attribute };
  }

  protected boolean test( FactsTuple facts, StringBuffer trace, INodeHelper helper ) {
    Object value = m_attribute.calculate( facts, trace, helper );
    boolean defined = UndefinedValue.isUndefined( value ) == null && !"".equals( value );
    return defined != m_isUndefined;
  }

  protected String getText() {
    return m_attribute.toFullForm() + ( m_isUndefined ? " IS NOT DEFINED" : " IS DEFINED" );
  }
}
