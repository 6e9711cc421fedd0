package com.quarevan.shared.domain.operation;

import java.io.Serializable;

/**
 * The id and entity name of a logged-in user or of a requestor; id -1 means none.
 */
public class EntityIdentifier implements Serializable {

  private long m_id;
  private String m_name;

  public EntityIdentifier( long id, String name ) {
    m_id = id;
    m_name = name;
  }

  public long getId() {
    return m_id;
  }

  public String getName() {
    return m_name;
  }
}
