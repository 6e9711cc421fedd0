package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceContainer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * A business object type: its attributes and forms.
 */
public class EntityDefinitionImpl extends ConfigurationElement implements IEntityDefinition, IResourceContainer {

  /** EntityAttribute elements, in file order. */
  Vector m_attributes = new Vector();
  /** EntityForm elements, in file order. */
  Vector m_forms = new Vector();
  boolean m_singleton;

  public Collection getAttributes() {
    return m_attributes;
  }

  public Collection getForms() {
    return m_forms;
  }

  public boolean isSingleton() {
    return m_singleton;
  }

  /** True when an attribute has a shortcut path. */
  public boolean hasShortcuts() {
    for( Iterator it = m_attributes.iterator(); it.hasNext(); ) {
      if( ( ( EntityAttribute )it.next() ).getShortcutPath() != null )
        return true;
    }
    return false;
  }
}
