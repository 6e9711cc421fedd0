package com.quarevan.shared.domain.configuration;

import com.quarevan.shared.data.BinaryResource;

import java.io.Serializable;
import java.util.Collection;

/**
 * A configuration element that owns files, in named resource groups.
 */
public interface IResourceContainer {

  /** The groups held in memory that are to be stored (ResourceGroup); may be null. */
  Collection getLoadedResources();

  long getId();

  /** Releases the groups held in memory after they were stored. */
  void nullLoadedResources();

  /** The keys (ElementKey) of every group the container declares; null means none. */
  Collection getAvailableResourceGroups();

  /** One group of files of a container. */
  public static class ResourceGroup implements Serializable {

    public ElementKey m_groupKey;
    public BinaryResource[] m_resources;

    public ResourceGroup( ElementKey groupKey, BinaryResource[] resources ) {
      m_groupKey = groupKey;
      m_resources = resources;
    }
  }
}
