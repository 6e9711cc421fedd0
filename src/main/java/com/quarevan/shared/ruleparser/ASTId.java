package com.quarevan.shared.ruleparser;

import java.io.Serializable;

/**
 * The variable an aggregate binds, such as x in EXISTS x (...).
 */
public class ASTId implements Serializable {

  private String m_name;

  public ASTId( int id, String name ) {
    m_name = name;
  }

  public String getName() {
    return m_name;
  }

  public String toString() {
    return m_name;
  }
}
