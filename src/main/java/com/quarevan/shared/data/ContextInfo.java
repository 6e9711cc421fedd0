package com.quarevan.shared.data;

import com.quarevan.shared.domain.operation.IEntityTemplate;

import java.io.Serializable;

/**
 * One command-context object: an unsaved template of the web session, or a stored object.
 * Exactly one of the two getters returns non-null.
 */
public class ContextInfo implements Serializable {

  private IEntityTemplate entityTemplate;
  private EntityIdAndName entityIdAndName;

  public ContextInfo( IEntityTemplate template ) {
    entityTemplate = template;
  }

  public ContextInfo( EntityIdAndName idAndName ) {
    entityIdAndName = idAndName;
  }

  public IEntityTemplate getEntityTemplate() {
    return entityTemplate;
  }

  public EntityIdAndName getEntityIdAndName() {
    return entityIdAndName;
  }

  /**
   * Joins the new entries (first) and the existing ones into one array.
   */
  public static ContextInfo[] addToContext( ContextInfo[] newInfos, ContextInfo[] existing ) {
    if( newInfos == null )
      return existing;
    if( existing == null )
      return newInfos;
    ContextInfo[] result = new ContextInfo[ newInfos.length + existing.length ];
    System.arraycopy( newInfos, 0, result, 0, newInfos.length );
    System.arraycopy( existing, 0, result, newInfos.length, existing.length );
    return result;
  }
}
