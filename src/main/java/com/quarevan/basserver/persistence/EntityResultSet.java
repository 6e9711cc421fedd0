package com.quarevan.basserver.persistence;

import com.quarevan.shared.domain.operation.IEntity;

/**
 * An array of entities of one type as a result set.
 */
public class EntityResultSet implements IResultSet {

  private IEntity[] entities;

  public EntityResultSet( IEntity[] entities, String entityName ) {
    this.entities = entities;
  }

  public IEntity[] getEntities() {
    return entities;
  }
}
