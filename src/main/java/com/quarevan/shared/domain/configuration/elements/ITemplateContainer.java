package com.quarevan.shared.domain.configuration.elements;

/**
 * An element owning document templates, whose files it keeps in resource groups.
 */
public interface ITemplateContainer {

  /** The combined key (ConfigurationModelUtils) of the group holding the template's files, or null. */
  String getCombinedResourceKey( DataPresentationTemplate template );
}
