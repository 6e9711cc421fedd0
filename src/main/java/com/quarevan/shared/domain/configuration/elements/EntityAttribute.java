package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.ConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.DatePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.DynamicChoicesInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.NumberPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.TextPresentationInfoHandler;

import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.util.DateTimeHolder;

/**
 * An attribute of a business object. Its type is an SDOType, EntityAttributeType.DOCUMENT_TYPE
 * or PICTURE_TYPE, or, for a reference, SDOType.LONG (the id of the referred object).
 */
public class EntityAttribute extends ConfigurationElement implements DOAttribute {

  DOType m_type;
  /** The referred object or group; null for a plain attribute. */
  String m_referredName;
  boolean m_array;
  String m_format;
  String m_shortcutPath;
  boolean m_signature;
  String m_requiredErrorMsg;
  String m_invalidFormatErrorMsg;
  boolean m_pwdEncrypted;
  HashSet m_matchingAttributes;
  DynamicChoicesInfo m_dynamicChoices;
  /** The fixed values the attribute may take; null when any value goes. */
  Vector m_choices;
  private AbstractPresentationInfoHandler m_presentation;

  public EntityAttribute( String name, SDOType type ) {
    m_name = name;
    m_type = type;
  }

  public DOType getType() {
    return m_type;
  }

  /** The Java class of the attribute's values. */
  public Class classForType() {
    if( !m_type.isPrimitive() )
      return DataObject.class;
    String name = m_type.getName();
    if( name.equals( "STRING" ) )
      return String.class;
    if( name.equals( "INT" ) )
      return Integer.class;
    if( name.equals( "LONG" ) )
      return Long.class;
    if( name.equals( "DOUBLE" ) )
      return Double.class;
    if( name.equals( "FLOAT" ) )
      return Float.class;
    if( name.equals( "BOOLEAN" ) )
      return Boolean.class;
    if( name.equals( "DATE" ) )
      return Date.class;
    if( name.equals( "OPAQUE" ) )
      return byte[].class;
    return DateTimeHolder.class;
  }

  /** True for single and multiple references. */
  public boolean isReference() {
    return m_referredName != null;
  }

  /** True for a multiple reference. */
  public boolean isArray() {
    return m_array;
  }

  public String getReferredName() {
    return m_referredName;
  }

  /** Never null: without a configured presentation, the default one of the attribute's kind. */
  public AbstractPresentationInfoHandler getPresentationHandler() {
    if( m_presentation == null ) {
      String typeName = m_type == null ? "" : m_type.getName();
      if( isReference() )
        m_presentation = new ReferencePresentationInfoHandler();
      else if( typeName.equals( "STRING" ) )
        m_presentation = new TextPresentationInfoHandler();
      else if( typeName.equals( "INT" ) || typeName.equals( "LONG" ) || typeName.equals( "DOUBLE" ) || typeName.equals( "FLOAT" ) )
        m_presentation = new NumberPresentationInfoHandler();
      else if( typeName.equals( "DATE" ) || typeName.equals( "DATETIME" ) || typeName.equals( "TIME" ) )
        m_presentation = new DatePresentationInfoHandler();
      else
        m_presentation = new GeneralPresentationInfoHandler();
    }
    return m_presentation;
  }

  /** The fixed values the attribute may take (String); null when any value goes. */
  public Vector getChoices() {
    return m_choices;
  }

  public DynamicChoicesInfo getDynamicChoices() {
    return m_dynamicChoices;
  }

  /** A dotted path through references to the attribute shown in place of this one; or null. */
  public String getShortcutPath() {
    return m_shortcutPath;
  }

  public boolean isSignature() {
    return m_signature;
  }

  public String getFormat() {
    return m_format;
  }

  /** Null when the default message applies. */
  public String getRequiredErrorMsg() {
    return m_requiredErrorMsg;
  }

  /** Null when the default message applies. */
  public String getInvalidFormatErrorMsg() {
    return m_invalidFormatErrorMsg;
  }

  public boolean isPwdEncrypted() {
    return m_pwdEncrypted;
  }

  /** The attributes of the referred object that a typed value is matched against; may be null. */
  public HashSet getMatchingAttributes() {
    return m_matchingAttributes;
  }
}
