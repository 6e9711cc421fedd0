/*
 * Tests two calculated values as text. Each side is first unwrapped with UndefinedValue.getValue,
 * then turned into a string with toString. The strings are compared by the operator, which is
 * stored upper-cased. Any operator other than CONTAINS, STARTSWITH and ENDSWITH falls through to
 * case-sensitive equality. Negation and the trace are handled around test by
 * AbstractPredicateNode.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.UndefinedValue;

/**
 * A text test left op right, op being CONTAINS, STARTSWITH, ENDSWITH or = (case-sensitive). It
 * is false when a side is undefined.
 */
public class ASTStringExprNode extends AbstractPredicateNode {

  private IArithmeticNode m_left;
  private IArithmeticNode m_right;
  private String m_op;

  public ASTStringExprNode( int id, IArithmeticNode left, IArithmeticNode right, String op ) {
    m_left = left;
    m_right = right;
    // Upper-casing lets the parser pass the keyword in any case, since test compares with
    // upper-case names only.
    m_op = op.toUpperCase();
  }

  protected INode[] getChildren() {
    return new INode[]{ m_left, m_right };
  }

  protected boolean test( FactsTuple facts, StringBuffer trace, INodeHelper helper ) throws ParseException {
    Object left = UndefinedValue.getValue( m_left.calculate( facts, trace, helper ) );
    Object right = UndefinedValue.getValue( m_right.calculate( facts, trace, helper ) );
    // With a null side the raw result is false, so a negated test such as NOT (x CONTAINS 'a')
    // comes out true.
    if( left == null || right == null )
      return false;
    String text = left.toString();
    String part = right.toString();
    if( m_op.equals( "CONTAINS" ) )
      return text.contains( part );
    if( m_op.equals( "STARTSWITH" ) )
      return text.startsWith( part );
    if( m_op.equals( "ENDSWITH" ) )
      return text.endsWith( part );
    return text.equals( part );
  }

  protected String getText() {
    return m_left.toFullForm() + " " + m_op + " " + m_right.toFullForm();
  }
}
