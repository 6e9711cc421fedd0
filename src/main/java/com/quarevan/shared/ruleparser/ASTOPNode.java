package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.TypeUtils;

/**
 * A comparison left op right, op being = &lt;&gt; &lt; &lt;= &gt; or &gt;=. Without a right side
 * (a bare function call or reserved word used as a condition) it is true when the left value is
 * true.
 */
public class ASTOPNode extends AbstractPredicateNode {

  private IArithmeticNode m_left;
  private IArithmeticNode m_right;
  private String m_op;

  public ASTOPNode( int id, IArithmeticNode left, IArithmeticNode right, String op ) {
    m_left = left;
    m_right = right;
    m_op = op;
  }

  protected INode[] getChildren() {
    return m_right == null ? new INode[]{ m_left } : new INode[]{ m_left, m_right };
  }

  protected boolean test( FactsTuple facts, StringBuffer trace, INodeHelper helper ) throws ParseException {
    Object left = m_left.calculate( facts, trace, helper );
    if( m_right == null )
      return isTrue( left );
    Object right = m_right.calculate( facts, trace, helper );
    return TypeUtils.compare( coerce( left, right ), coerce( right, left ), m_op );
  }

  protected String getText() {
    return m_right == null ? m_left.toFullForm() : m_left.toFullForm() + " " + m_op + " " + m_right.toFullForm();
  }
}
