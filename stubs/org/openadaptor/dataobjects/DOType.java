// Stands in for the outside data-object library, which no package registry serves.
package org.openadaptor.dataobjects;

import java.io.Serializable;

/**
 * The data type of a value. A complex type has attributes and its values are DataObjects;
 * a primitive (simple) type has none, see SDOType.
 */
public class DOType implements Serializable {

  private String m_name;
  private DOAttribute[] m_attributes;

  /**
   * @param attributes the attributes of a complex type, or null for a primitive type
   */
  public DOType( String name, DOAttribute[] attributes ) {
    m_name = name;
    m_attributes = attributes;
  }

  public String getName() {
    return m_name;
  }

  public boolean isPrimitive() {
    return m_attributes == null;
  }

  /** The attributes of a complex type; null for a primitive type. */
  public DOAttribute[] getAttributes() {
    return m_attributes;
  }

  /** A plain attribute for building complex types, such as a document (DOCTYPE, DOCDATA). */
  public static class Attribute implements DOAttribute, Serializable {

    private String m_name;
    private DOType m_type;

    public Attribute( String name, DOType type ) {
      m_name = name;
      m_type = type;
    }

    public String getName() {
      return m_name;
    }

    public DOType getType() {
      return m_type;
    }
  }
}
