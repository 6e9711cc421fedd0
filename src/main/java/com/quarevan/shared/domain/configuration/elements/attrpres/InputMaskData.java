package com.quarevan.shared.domain.configuration.elements.attrpres;

import java.io.Serializable;

/**
 * An input mask of a text field.
 */
public class InputMaskData implements Serializable {

  public String m_inputMask;
  public boolean m_storeUnmasked;
  /** The character shown for an empty mask position; may be null. */
  public String m_promptChar;

  public InputMaskData( String inputMask, boolean storeUnmasked, String promptChar ) {
    m_inputMask = inputMask;
    m_storeUnmasked = storeUnmasked;
    m_promptChar = promptChar;
  }
}
