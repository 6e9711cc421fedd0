package com.quarevan.shared.domain.operation;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;

/**
 * A value the user is prompted for before a query runs.
 */
public class PromptedAttribute {

  /** The configured attribute of the prompt, or null when it has none. */
  public EntityAttribute m_attr;
  /** The prompt name, which gives the label. */
  public String m_name;
  /** The entity that owns the attribute. */
  public String m_ownerName;
}
