package com.quarevan.shared.domain.configuration.elements.attrpres;

import java.io.Serializable;

/**
 * CSS-like style text, and the part of the field it applies to.
 */
public class StyleString implements Serializable {

  public String m_styleStr;
  /** The part of the field styled, such as "label" or "value"; null means the whole field. */
  public String m_applicableTo;

  public StyleString( String styleStr, String applicableTo ) {
    m_styleStr = styleStr;
    m_applicableTo = applicableTo;
  }
}
