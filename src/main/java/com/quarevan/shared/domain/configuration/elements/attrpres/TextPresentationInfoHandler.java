package com.quarevan.shared.domain.configuration.elements.attrpres;

/**
 * The presentation of a text attribute.
 */
public class TextPresentationInfoHandler extends GeneralPresentationInfoHandler {

  /** True when the user may type a value besides picking one of the choices. */
  public boolean m_choicesEditable;
}
