package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;

import java.io.Serializable;

/**
 * An unsaved object being edited, or an existing entity wrapped as a template. The values are
 * held by an EntityImpl: the wrapped entity itself, or a fresh one without id.
 */
public class EntityTemplateImpl implements IEntityTemplate, Serializable {

  private EntityImpl m_data;
  private EntityImpl m_entity;

  /** Wraps an existing entity; getEntity() then returns it. */
  public EntityTemplateImpl( EntityImpl entity ) {
    m_data = entity;
    m_entity = entity;
  }

  /** A fresh template of the definition, with no values and no entity behind it. */
  public EntityTemplateImpl( IEntityDefinition def ) {
    m_data = new EntityImpl( def.getName(), -1, 0, def.getAttributes() );
  }

  /** The entity behind the template, or null for a fresh template. */
  public IEntity getEntity() {
    return m_entity;
  }

  public String getName() {
    return m_data.getName();
  }

  public Object getAttributeValue( String nameOrPath ) throws Exception {
    return m_data.getAttributeValue( nameOrPath );
  }

  public void setAttributeValue( String nameOrPath, Object value ) throws Exception {
    m_data.setAttributeValue( nameOrPath, value );
  }

  public ObjectReference[] getReferences( String attribute ) throws Exception {
    return m_data.getReferences( attribute );
  }

  public void setReferences( String attribute, ObjectReference[] refs ) throws Exception {
    m_data.setReferences( attribute, refs );
  }

  public boolean isNotAvailable( String attribute ) {
    return m_data.isNotAvailable( attribute );
  }

  public boolean isProtected( String attribute ) {
    return m_data.isProtected( attribute );
  }
}
