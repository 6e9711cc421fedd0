package com.quarevan.shared.ruleengine;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.IArithmeticNode;

import java.util.Collection;
import java.util.Vector;

/**
 * The action "Object.Attribute = expression": sets the target attribute to the expression's value.
 */
public class ModifyActionStatement implements IActionStatement {

  private ASTAttributeIdentifier m_target;
  private IArithmeticNode m_expression;

  public ModifyActionStatement( ASTAttributeIdentifier target, IArithmeticNode expression ) {
    m_target = target;
    m_expression = expression;
  }

  public String toFullForm() {
    return m_target.getAttributePath() + " = " + m_expression.toFullForm();
  }

  /** The target's identifier first, then the expression's. */
  public Collection getAttributeIdentifiers() {
    Vector identifiers = new Vector();
    identifiers.add( m_target );
    Collection expressionIdentifiers = m_expression.getAttributeIdentifiers();
    if( expressionIdentifiers != null )
      identifiers.addAll( expressionIdentifiers );
    return identifiers;
  }

  public IArithmeticNode getModifyExpression() {
    return m_expression;
  }

  /** The target attribute, once SemanticRuleAnalysis has resolved the identifiers; otherwise null. */
  public EntityAttribute getAttribute() {
    return m_target.getEntityAttribute();
  }
}
