package com.quarevan.shared.domain.configuration.elements.attrpres;

import java.io.Serializable;

/**
 * A presentation element of an attribute that applies under a condition. Element types: 0 style
 * (the data is a StyleString), 2 format (a String), 3 input mask (an InputMaskData).
 */
public class PresentationRule implements Serializable {

  private int m_elementType;
  private Object m_elementData;
  private String m_applicabilityCondition;

  /** @param condition rule-language condition text; null means the rule always applies */
  public PresentationRule( int elementType, Object elementData, String condition ) {
    m_elementType = elementType;
    m_elementData = elementData;
    m_applicabilityCondition = condition;
  }

  public int getElementType() {
    return m_elementType;
  }

  public Object getElementData() {
    return m_elementData;
  }

  public String getApplicabilityCondition() {
    return m_applicabilityCondition;
  }
}
