package com.quarevan.shared.domain.configuration.elements.attrpres;

import java.util.Vector;

/**
 * The presentation of a plain attribute: label, description and presentation rules.
 */
public class GeneralPresentationInfoHandler extends AbstractPresentationInfoHandler {

  /** PresentationRule elements; may be null. */
  public Vector m_presRules;
  public String m_label;
  /** An icon or image spec (IconInfo); may be null. */
  public String m_labelImage;
  public String m_descr;
  /** Where the description goes: 1 under the field, 2 right of it, otherwise a popup. */
  public int m_descrLocation;
}
