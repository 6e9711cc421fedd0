package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationElement;

import java.util.Hashtable;

/**
 * A user role and its restrictions. A restriction level applies to a business object (and then
 * to each of its attributes) or to one attribute: 0 full access, 1 read only, 3 hidden attribute,
 * 5 no access to the business object.
 */
public class AccessLevel extends ConfigurationElement {

  public static final AccessLevel GUEST_ACCESS_LEVEL = new AccessLevel( "Guest" );
  public static final AccessLevel ADMIN_ACCESS_LEVEL = new AccessLevel( "Administrator" );

  /** Level (Integer) by "object" or "object.attribute". */
  Hashtable m_restrictions = new Hashtable();

  AccessLevel( String name ) {
    m_name = name;
  }

  /** The level of the attribute, or of the business object when attributeName is null. */
  public int getAttributeAccessLevel( String entityName, String attributeName ) {
    Integer level = attributeName == null ? null : ( Integer )m_restrictions.get( entityName + "." + attributeName );
    if( level == null )
      level = ( Integer )m_restrictions.get( entityName );
    return level == null ? 0 : level.intValue();
  }

  public boolean isAttributeAccessible( String entityName, String attributeName ) {
    int level = getAttributeAccessLevel( entityName, attributeName );
    return level != 3 && level != 5;
  }

  public boolean isAttributeModifiable( String entityName, String attributeName ) {
    return getAttributeAccessLevel( entityName, attributeName ) == 0;
  }

  public boolean isEntityAccessible( String entityName ) {
    return getAttributeAccessLevel( entityName, null ) != 5;
  }
}
