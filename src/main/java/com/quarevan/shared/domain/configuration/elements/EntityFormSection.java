package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationElement;

/**
 * A section of a form.
 */
public class EntityFormSection extends ConfigurationElement {

  String m_notPresentCondition;
  FormSectionLayout m_layout = new FormSectionLayout();
  String m_imageName;
  Tour m_tour;

  /** Rule-language condition text that hides the section when true; or null. */
  public String getNotPresentCondition() {
    return m_notPresentCondition;
  }

  public FormSectionLayout getLayout() {
    return m_layout;
  }

  /** May be null. */
  public String getImageName() {
    return m_imageName;
  }

  /** May be null. */
  public Tour getTour() {
    return m_tour;
  }
}
