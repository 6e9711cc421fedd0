package com.quarevan.shared.rete;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;

import java.util.Objects;
import java.util.Vector;

/**
 * An attribute of the object at the end of the key's path, or with no attribute name the object
 * itself (its facts hold an EntityIdAndName); the attribute "ID" reads the object id. Patterns are
 * equal when their class, key and attribute name are.
 */
public class AttributeFactPattern extends AbstractAttributeFactPattern {

  private String m_attributeName;
  private IFactPattern m_relatedPattern;
  private EntityAttribute m_entityAttribute;

  /**
   * @param attributeName null for the object itself
   * @param relatedPattern for a list-context pattern, the ReferenceListChangePattern of the referring
   *        list; may be null
   */
  public AttributeFactPattern( ObjectFactParamKey key, String attributeName, IFactPattern relatedPattern ) {
    super( key );
    m_attributeName = attributeName;
    m_relatedPattern = relatedPattern;
  }

  public String getAttributeName() {
    return m_attributeName;
  }

  public IFactPattern getRelatedPattern() {
    return m_relatedPattern;
  }

  /** The attribute the path was resolved to, or null. */
  public EntityAttribute getEntityAttribute() {
    return m_entityAttribute;
  }

  public void setEntityAttribute( EntityAttribute attribute ) {
    m_entityAttribute = attribute;
  }

  public String getAttributePath() {
    return m_attributeName == null ? getKeyPath() : getKeyPath() + "." + m_attributeName;
  }

  /**
   * The key of the list this pattern reads, as list patterns key it: the attribute, when there is
   * one, becomes the last path name (Order.Recipients gives the path [Order, Recipients]).
   */
  ObjectFactParamKey getListKey() {
    if( m_attributeName == null )
      return m_key;
    Vector pathNames = new Vector( m_key.getPathNames() );
    pathNames.add( m_attributeName );
    Vector objectNames = new Vector( m_key.getObjectNames() );
    objectNames.add( m_entityAttribute != null ? m_entityAttribute.getReferredName() : m_attributeName );
    return new ObjectFactParamKey( pathNames, objectNames, getContextInfo() );
  }

  public boolean equals( Object o ) {
    if( o == null || o.getClass() != getClass() )
      return false;
    AttributeFactPattern other = ( AttributeFactPattern )o;
    return m_key.equals( other.m_key ) && Objects.equals( m_attributeName, other.m_attributeName );
  }

  public int hashCode() {
    return m_key.hashCode() * 31 + Objects.hashCode( m_attributeName );
  }
}
