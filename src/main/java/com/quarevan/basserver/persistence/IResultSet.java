package com.quarevan.basserver.persistence;

import com.quarevan.shared.domain.operation.IEntity;

/**
 * The entities of a query result.
 */
public interface IResultSet {

  /** The entities, or null. */
  IEntity[] getEntities();
}
