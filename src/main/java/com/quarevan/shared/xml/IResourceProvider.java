package com.quarevan.shared.xml;

import com.quarevan.shared.data.BinaryResource;

/**
 * Supplies files of the business space version that the configuration model does not hold
 * itself, such as a locale's string table "&lt;locale name&gt;.lcl" or a presentation's images.
 */
public interface IResourceProvider {

  /** The file with that name, or null when there is none. */
  BinaryResource getResource( String name ) throws Exception;
}
