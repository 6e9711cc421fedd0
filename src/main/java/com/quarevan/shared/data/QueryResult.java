package com.quarevan.shared.data;

import com.quarevan.shared.domain.operation.IEntity;

import java.io.Serializable;

/**
 * The result of a query: the entities found and their count.
 */
public class QueryResult implements Serializable {

  private IEntity[] entities;
  private int count;

  /**
   * The flag and the last two arguments are not used by this result.
   */
  public QueryResult( IEntity[] entities, int count, boolean flag, Object p4, Object p5 ) {
    this.entities = entities;
    this.count = count;
  }

  public IEntity[] getEntities() {
    return entities;
  }

  public int getCount() {
    return count;
  }
}
