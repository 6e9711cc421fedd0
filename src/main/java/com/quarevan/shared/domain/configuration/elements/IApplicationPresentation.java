package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.xml.IResourceProvider;
import com.quarevan.shared.xml.IXMLHelper;

/**
 * A visual perspective (implemented by ApplicationPresentationImpl).
 */
public interface IApplicationPresentation {

  /** @param reload true drops files fetched before, so that fetchResources fetches them again */
  void setResourceProvider( IResourceProvider provider, boolean reload );

  /** Fetches, through the provider, the files of the presentation that are not loaded. */
  void fetchResources() throws Exception;

  String toXML( int indent, IXMLHelper helper );
}
