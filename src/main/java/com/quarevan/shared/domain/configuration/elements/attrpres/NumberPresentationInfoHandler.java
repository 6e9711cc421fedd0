package com.quarevan.shared.domain.configuration.elements.attrpres;

/**
 * The presentation of a number attribute.
 */
public class NumberPresentationInfoHandler extends GeneralPresentationInfoHandler {

  /** True when the user may type a value besides picking one of the choices. */
  public boolean m_choicesEditable;
}
