package com.quarevan.shared.domain.configuration.elements;

import java.util.Collection;

/**
 * A business object type (implemented by EntityDefinitionImpl).
 */
public interface IEntityDefinition {

  String getName();

  /** EntityAttribute elements; may be null. */
  Collection getAttributes();

  /** EntityForm elements. */
  Collection getForms();

  /** True for an object type that has exactly one instance. */
  boolean isSingleton();
}
