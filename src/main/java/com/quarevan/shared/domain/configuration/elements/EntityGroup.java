package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceContainer;

import java.util.Collection;
import java.util.Vector;

/**
 * A named group of business object types.
 */
public class EntityGroup extends ConfigurationElement implements IResourceContainer {

  /** The names (String) of the member business objects. */
  Vector m_members = new Vector();

  public Collection getMembers() {
    return m_members;
  }

  public boolean hasMember( String entityName ) {
    return m_members.contains( entityName );
  }
}
