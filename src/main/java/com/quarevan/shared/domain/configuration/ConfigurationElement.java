package com.quarevan.shared.domain.configuration;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

/**
 * The common supertype of the configuration elements: an id, a name and a parent element. The
 * resource containers among them (IResourceContainer) also have resource groups.
 */
public class ConfigurationElement implements Serializable {

  protected long m_id;
  protected String m_name;
  protected ConfigurationElement m_parent;
  /** The keys (ElementKey) of the resource groups of a container; null when there are none. */
  protected Vector m_groupKeys;
  /** The groups (IResourceContainer.ResourceGroup) whose files are held in memory; may be null. */
  protected Vector m_loadedResources;

  public long getId() {
    return m_id;
  }

  public void setId( long id ) {
    m_id = id;
  }

  public String getName() {
    return m_name;
  }

  public void setName( String name ) {
    m_name = name;
  }

  public ConfigurationElement getParent() {
    return m_parent;
  }

  public void setParent( ConfigurationElement parent ) {
    m_parent = parent;
  }

  public Collection getLoadedResources() {
    return m_loadedResources;
  }

  public void nullLoadedResources() {
    m_loadedResources = null;
  }

  public Collection getAvailableResourceGroups() {
    return m_groupKeys;
  }
}
