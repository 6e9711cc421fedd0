package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.ConfigurationElement;

/**
 * A document template: its name, its document-engine type and its main file.
 */
public class DataPresentationTemplate extends ConfigurationElement {

  private String m_type;
  private BinaryResource m_loadedTemplate;
  private boolean m_userDefined;

  /**
   * @param type the key of the document engine (IDocEngineClient.getTemplateType())
   * @param template the main template file, or null when it is not loaded
   */
  public DataPresentationTemplate( String name, String type, BinaryResource template ) {
    m_name = name;
    m_type = type;
    m_loadedTemplate = template;
  }

  /** The main template file, or null. */
  public BinaryResource getLoadedTemplate() {
    return m_loadedTemplate;
  }

  public String getType() {
    return m_type;
  }

  /** True for a template made by a user at run time (a "Dynamic" template). */
  public boolean isUserDefined() {
    return m_userDefined;
  }

  public void setUserDefined( boolean userDefined ) {
    m_userDefined = userDefined;
  }
}
