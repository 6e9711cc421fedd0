package com.quarevan.shared.domain.configuration;

import java.util.Collection;
import java.util.Iterator;

/**
 * Lookups over configuration elements, and the combined resource key
 * "&lt;containers key&gt;/&lt;container id&gt;/&lt;group key&gt;", e.g. "DocTemplates/12/Invoice".
 */
public class ConfigurationModelUtils {

  private static final String SEPARATOR = "/";

  /** The element with exactly that name, or null. */
  public static Object findElementByName( Collection elements, String name ) {
    if( elements == null || name == null )
      return null;
    for( Iterator it = elements.iterator(); it.hasNext(); ) {
      ConfigurationElement element = ( ConfigurationElement )it.next();
      if( name.equals( element.getName() ) )
        return element;
    }
    return null;
  }

  /** The element whose getId() is id, or null. */
  public static Object findElementById( Collection elements, long id ) {
    if( elements == null )
      return null;
    for( Iterator it = elements.iterator(); it.hasNext(); ) {
      ConfigurationElement element = ( ConfigurationElement )it.next();
      if( element.getId() == id )
        return element;
    }
    return null;
  }

  public static String createCombinedResourceKey( String containersKey, long containerId, ElementKey groupKey ) {
    return containersKey + SEPARATOR + containerId + SEPARATOR + groupKey.toDelimitedString();
  }

  /** The containers folder of a combined key, or null when the key does not parse. */
  public static String getContainersKey( String combinedKey ) {
    return getContainerId( combinedKey ) == -1 ? null : split( combinedKey )[ 0 ];
  }

  /** The container id of a combined key, or -1 when the key does not parse. */
  public static long getContainerId( String combinedKey ) {
    String[] parts = split( combinedKey );
    if( parts == null )
      return -1;
    try {
      return Long.parseLong( parts[ 1 ] );
    }
    catch( NumberFormatException e ) {
      return -1;
    }
  }

  /** The group key of a combined key, or null when the key does not parse. */
  public static ElementKey getResourceGroupKey( String combinedKey ) {
    return getContainerId( combinedKey ) == -1 ? null : new ElementKey( split( combinedKey )[ 2 ] );
  }

  /** The first ancestor of the element (following getParent()) that is an instance of type, or null. */
  public static Object getParentByClass( Object element, Class type ) {
    ConfigurationElement parent = ( ( ConfigurationElement )element ).getParent();
    while( parent != null && !type.isInstance( parent ) )
      parent = parent.getParent();
    return parent;
  }

  private static String[] split( String combinedKey ) {
    if( combinedKey == null )
      return null;
    String[] parts = combinedKey.split( SEPARATOR, 3 );
    return parts.length == 3 && parts[ 0 ].length() > 0 && parts[ 2 ].length() > 0 ? parts : null;
  }
}
