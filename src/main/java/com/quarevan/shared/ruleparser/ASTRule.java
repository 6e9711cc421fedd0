package com.quarevan.shared.ruleparser;

import com.quarevan.shared.ruleengine.ModifyActionStatement;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

/**
 * IF condition THEN action AND action ..., or the actions alone. An action is Obj.Attr = expression
 * (ModifyActionStatement) or WAIT.
 */
public class ASTRule implements Serializable {

  private IPredicateNode m_condition;
  private Vector m_actions;

  public ASTRule( IPredicateNode condition, Vector actions ) {
    m_condition = condition;
    m_actions = actions;
  }

  /** Null for a rule that is only actions. */
  public IPredicateNode getCondition() {
    return m_condition;
  }

  /** The IActionStatements, in order. */
  public Vector getActions() {
    return m_actions;
  }

  public String toFullForm() {
    StringBuffer text = new StringBuffer();
    if( m_condition != null )
      text.append( "IF " ).append( m_condition.toFullForm() ).append( " THEN " );
    for( Iterator it = m_actions.iterator(); it.hasNext(); ) {
      Object action = it.next();
      text.append( action instanceof ModifyActionStatement ? ( ( ModifyActionStatement )action ).toFullForm() : action.toString() );
      if( it.hasNext() )
        text.append( " AND " );
    }
    return text.toString();
  }
}
