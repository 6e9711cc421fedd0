// Stands in for the outside data-object library, which no package registry serves.
package org.openadaptor.dataobjects;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A DataObject holding one value per attribute of its type.
 */
public class SimpleDataObject implements DataObject, Serializable {

  private DOType m_type;
  private HashMap m_values = new HashMap();

  public SimpleDataObject( DOType type ) {
    m_type = type;
  }

  public DOType getType() {
    return m_type;
  }

  public Object getAttributeValue( String path ) throws InvalidParameterException {
    int dot = path.indexOf( '.' );
    if( dot < 0 ) {
      findAttribute( path );
      return m_values.get( path );
    }
    DataObject nested = getNested( path.substring( 0, dot ), false );
    return nested == null ? null : nested.getAttributeValue( path.substring( dot + 1 ) );
  }

  /** A missing nested object on a dotted path is created from the attribute's type. */
  public void setAttributeValue( String path, Object value ) throws InvalidParameterException {
    int dot = path.indexOf( '.' );
    if( dot < 0 ) {
      findAttribute( path );
      m_values.put( path, value );
      return;
    }
    getNested( path.substring( 0, dot ), true ).setAttributeValue( path.substring( dot + 1 ), value );
  }

  private DataObject getNested( String name, boolean create ) throws InvalidParameterException {
    DOType type = findAttribute( name ).getType();
    if( type.isPrimitive() )
      throw new InvalidParameterException( "Attribute " + name + " of " + m_type.getName() + " is not complex" );
    Object value = m_values.get( name );
    if( value instanceof DataObject )
      return ( DataObject )value;
    if( value instanceof DataObject[] && ( ( DataObject[] )value ).length > 0 )
      return ( ( DataObject[] )value )[ 0 ];
    if( !create )
      return null;
    DataObject nested = new SimpleDataObject( type );
    m_values.put( name, nested );
    return nested;
  }

  private DOAttribute findAttribute( String name ) throws InvalidParameterException {
    DOAttribute[] attributes = m_type.getAttributes();
    if( attributes != null ) {
      for( int i = 0; i < attributes.length; i++ ) {
        if( attributes[ i ].getName().equals( name ) )
          return attributes[ i ];
      }
    }
    throw new InvalidParameterException( "Unknown attribute " + name + " in " + m_type.getName() );
  }
}
