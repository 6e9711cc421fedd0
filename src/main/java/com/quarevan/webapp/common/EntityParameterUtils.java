package com.quarevan.webapp.common;

import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.openadaptor.dataobjects.DOAttribute;

/**
 * Objects passed as request parameters, such as those posted to a URL channel.
 */
public class EntityParameterUtils {

  /**
   * Puts the set values of the entities' attributes as "&lt;object&gt;.&lt;attribute&gt;" → their
   * text; documents, pictures and other values made of parts are left out.
   */
  public static void putEntityParameters( IEntity[] entities, Hashtable params ) throws Exception {
    for( int i = 0; i < entities.length; i++ ) {
      Collection attributes = entities[ i ].getAvailableAttributes();
      if( attributes == null )
        continue;
      for( Iterator it = attributes.iterator(); it.hasNext(); ) {
        String name = ( ( DOAttribute )it.next() ).getName();
        Object value = entities[ i ].getAttributeValue( name );
        if( value != null && !( value instanceof Object[] ) && !( value instanceof byte[] ) )
          params.put( entities[ i ].getName() + "." + name, TypeUtils.convertValue( value, String.class, null ) );
      }
    }
  }
}
