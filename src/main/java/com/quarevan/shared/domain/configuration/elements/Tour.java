package com.quarevan.shared.domain.configuration.elements;

import java.io.Serializable;

/**
 * A guided tour of a form or section, kept as the XML the client reads.
 */
public class Tour implements Serializable {

  String m_applicabilityCondition;
  String m_xml;

  /** Rule-language condition text; null means the tour always applies. */
  public String getApplicabilityCondition() {
    return m_applicabilityCondition;
  }

  /** The tour's XML, each line led by indent spaces. */
  public String toXML( int indent ) {
    String lead = " ".repeat( indent );
    return lead + m_xml.replace( "\n", "\n" + lead );
  }
}
