package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IResourceContainer;

/**
 * A document template of the business space (implemented by DocTemplateDefinitionImpl).
 */
public interface IDocTemplateDefinition extends IResourceContainer {

  /** May be null. */
  DataPresentationTemplate getTemplate();
}
