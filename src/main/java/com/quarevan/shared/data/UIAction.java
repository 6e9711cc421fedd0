package com.quarevan.shared.data;

import java.io.Serializable;

/**
 * A UI action of a process: the step the web side shows to the user (a form, a grid, a document,
 * a message, ...), with its parameters in the layout ProcessReplyWriter reads for its name.
 */
public class UIAction implements Serializable {

  private String m_serviceName;
  private Object[] m_parameters;
  private boolean m_replyExpected;

  /**
   * @param serviceName the action name, e.g. "DISPLAY MESSAGE" or "HandleAccessToken"
   * @param replyExpected true when the process waits for the user's answer
   */
  public UIAction( String serviceName, Object[] parameters, boolean replyExpected ) {
    m_serviceName = serviceName;
    m_parameters = parameters;
    m_replyExpected = replyExpected;
  }

  public boolean isReplyExpected() {
    return m_replyExpected;
  }

  /** The name lower-cased with spaces as underscores, e.g. display_message. */
  public String toXMLActionName() {
    return m_serviceName.toLowerCase().replace( ' ', '_' );
  }

  public String getServiceName() {
    return m_serviceName;
  }

  public Object[] getServiceParameters() {
    return m_parameters;
  }
}
