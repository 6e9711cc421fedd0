package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;

/**
 * A bare word the evaluator answers by name, such as DOMAIN or TESTING_MODE.
 */
public class ASTReservedWord extends AbstractNode implements IArithmeticNode {

  private String m_word;

  public ASTReservedWord( int id, String word ) {
    m_word = word;
  }

  public String getReservedWord() {
    return m_word;
  }

  public Object calculate( FactsTuple facts, StringBuffer trace, INodeHelper helper ) throws ParseException {
    return helper.calculate( this, facts, trace );
  }

  public String toFullForm() {
    return m_word;
  }
}
