package com.quarevan.shared.data;

import java.io.Serializable;

/**
 * The help entry of a rule function.
 */
public class FunctionDescription implements Serializable {

  public String m_functionName;
  public String m_helpText;

  public FunctionDescription( String functionName, String helpText ) {
    m_functionName = functionName;
    m_helpText = helpText;
  }
}
