package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;

/**
 * left AND right, or left OR right; the right side is evaluated only when needed.
 */
public class ASTLOPNode extends AbstractPredicateNode {

  private boolean m_isAnd;
  private IPredicateNode m_left;
  private IPredicateNode m_right;

  public ASTLOPNode( int id, boolean isAnd, IPredicateNode left, IPredicateNode right ) {
    m_isAnd = isAnd;
    m_left = left;
    m_right = right;
  }

  protected INode[] getChildren() {
    return new INode[]{ m_left, m_right };
  }

  protected boolean test( FactsTuple facts, StringBuffer trace, INodeHelper helper ) throws ParseException {
    boolean left = m_left.evaluate( facts, trace, helper );
    if( left != m_isAnd )
      return left;
    return m_right.evaluate( facts, trace, helper );
  }

  /** AND binds before OR; an OR under an AND, and a right operand of the same kind, keep parentheses. */
  protected String getText() {
    return operand( m_left, false ) + ( m_isAnd ? " AND " : " OR " ) + operand( m_right, true );
  }

  private String operand( IPredicateNode node, boolean isRight ) {
    boolean isAnd = node instanceof ASTLOPNode && ( ( ASTLOPNode )node ).m_isAnd;
    boolean nested = node instanceof ASTLOPNode && ( m_isAnd && !isAnd || isRight && isAnd == m_isAnd );
    return nested ? "(" + node.toFullForm() + ")" : node.toFullForm();
  }
}
