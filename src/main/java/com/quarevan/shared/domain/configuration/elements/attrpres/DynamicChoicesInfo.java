package com.quarevan.shared.domain.configuration.elements.attrpres;

import java.io.Serializable;

/**
 * A choice list taken from a query.
 */
public class DynamicChoicesInfo implements Serializable {

  /** True: the choices are the existing values of the attribute itself. */
  public boolean m_existingValues;
  /** The attribute giving the values when m_existingValues is false. */
  public String m_attrName;
  /** A query name (String) or a Query. */
  public Object m_query;
}
