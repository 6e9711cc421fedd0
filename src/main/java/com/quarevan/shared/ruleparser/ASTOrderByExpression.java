package com.quarevan.shared.ruleparser;

import java.io.Serializable;

/**
 * One ORDER BY item: a path, and DESC for descending order.
 */
public class ASTOrderByExpression implements Serializable {

  private String m_path;
  private boolean m_descending;

  public ASTOrderByExpression( String path, boolean descending ) {
    m_path = path;
    m_descending = descending;
  }

  /** The dotted path, such as Client.Name; the sort key is its last name. */
  public String getAttributePath() {
    return m_path;
  }

  public boolean isDescending() {
    return m_descending;
  }

  public String toFullForm() {
    return m_descending ? m_path + " DESC" : m_path;
  }
}
