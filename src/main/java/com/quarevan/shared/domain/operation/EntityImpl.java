package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.utils.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * A business object: its values by attribute name and its references by reference attribute.
 * A complex value (a document or picture) is held as a DataObject[] of one element, and its
 * parts are reached with dotted paths such as "Doc.DOCTYPE" and "Doc.DOCDATA".
 */
public class EntityImpl implements IEntity, Serializable {

  private String m_name;
  private long m_id;
  private int m_versionNo;
  private Collection m_attributes;
  private HashMap m_values = new HashMap();
  private HashMap m_references = new HashMap();
  private HashSet m_notAvailable = new HashSet();
  private HashSet m_protected = new HashSet();

  /**
   * @param attributes the DOAttributes of the entity type (the definition's EntityAttributes);
   *   null means that names are not checked and types are not known
   */
  public EntityImpl( String name, long id, int versionNo, Collection attributes ) {
    m_name = name;
    m_id = id;
    m_versionNo = versionNo;
    m_attributes = attributes;
  }

  public String getName() {
    return m_name;
  }

  public long getId() {
    return m_id;
  }

  public int getVersionNo() {
    return m_versionNo;
  }

  public Collection getAvailableAttributes() {
    return m_attributes;
  }

  public Object getAttributeValue( String nameOrPath ) throws InvalidParameterException {
    int dot = nameOrPath.indexOf( '.' );
    String name = dot < 0 ? nameOrPath : nameOrPath.substring( 0, dot );
    findAttribute( name );
    Object value = m_values.get( name );
    if( dot < 0 || value == null )
      return value;
    DataObject dataObject = Utils.getDataObjectResult( value );
    if( dataObject == null )
      throw new InvalidParameterException( "Attribute " + name + " of " + m_name + " has no parts" );
    return dataObject.getAttributeValue( nameOrPath.substring( dot + 1 ) );
  }

  /** A dotted path creates the complex value from the attribute's type when it is not set. */
  public void setAttributeValue( String nameOrPath, Object value ) throws InvalidParameterException {
    int dot = nameOrPath.indexOf( '.' );
    if( dot < 0 ) {
      findAttribute( nameOrPath );
      m_values.put( nameOrPath, value );
      return;
    }
    String name = nameOrPath.substring( 0, dot );
    DataObject dataObject = Utils.getDataObjectResult( m_values.get( name ) );
    if( dataObject == null ) {
      DOType type = getTypeForPath( name );
      if( type == null || type.isPrimitive() )
        throw new InvalidParameterException( "Attribute " + name + " of " + m_name + " has no parts" );
      dataObject = new SimpleDataObject( type );
      m_values.put( name, new DataObject[]{ dataObject } );
    }
    dataObject.setAttributeValue( nameOrPath.substring( dot + 1 ), value );
  }

  public DOType getTypeForPath( String attributePath ) throws InvalidParameterException {
    String[] names = attributePath.split( "\\." );
    DOAttribute attribute = findAttribute( names[ 0 ] );
    DOType type = attribute == null ? null : attribute.getType();
    for( int i = 1; i < names.length && type != null; i++ )
      type = findAttribute( type.getAttributes(), names[ i ], attributePath ).getType();
    return type;
  }

  public ObjectReference[] getReferences( String attribute ) throws InvalidParameterException {
    findAttribute( attribute );
    return ( ObjectReference[] )m_references.get( attribute );
  }

  public void setReferences( String attribute, ObjectReference[] refs ) throws InvalidParameterException {
    findAttribute( attribute );
    m_references.put( attribute, refs );
  }

  public boolean isNotAvailable( String attribute ) {
    return m_notAvailable.contains( attribute );
  }

  public boolean isProtected( String attribute ) {
    return m_protected.contains( attribute );
  }

  /** Hides the attribute on this instance, or shows it again. */
  public void setNotAvailable( String attribute, boolean notAvailable ) {
    if( notAvailable )
      m_notAvailable.add( attribute );
    else
      m_notAvailable.remove( attribute );
  }

  /** Makes the attribute read-only on this instance, or modifiable again. */
  public void setProtected( String attribute, boolean isProtected ) {
    if( isProtected )
      m_protected.add( attribute );
    else
      m_protected.remove( attribute );
  }

  /** The attribute of the type with that name; null when the types are not known. */
  private DOAttribute findAttribute( String name ) throws InvalidParameterException {
    if( m_attributes == null )
      return null;
    return findAttribute( ( DOAttribute[] )m_attributes.toArray( new DOAttribute[ m_attributes.size() ] ), name, name );
  }

  private DOAttribute findAttribute( DOAttribute[] attributes, String name, String path ) throws InvalidParameterException {
    if( attributes != null ) {
      for( int i = 0; i < attributes.length; i++ ) {
        if( attributes[ i ].getName().equals( name ) )
          return attributes[ i ];
      }
    }
    throw new InvalidParameterException( "Unknown attribute " + path + " in " + m_name );
  }
}
