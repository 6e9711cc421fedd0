package com.quarevan.shared.domain.configuration.elements;

import java.io.Serializable;

/**
 * The key of a rule collection; kind 5 holds the rules of a business object. Equal by value.
 */
public class BusinessRuleKey implements Serializable {

  private int m_kind;
  private String m_entityName;

  public BusinessRuleKey( int kind, String entityName ) {
    m_kind = kind;
    m_entityName = entityName;
  }

  public boolean equals( Object other ) {
    if( !( other instanceof BusinessRuleKey ) )
      return false;
    BusinessRuleKey key = ( BusinessRuleKey )other;
    return m_kind == key.m_kind && String.valueOf( m_entityName ).equals( String.valueOf( key.m_entityName ) );
  }

  public int hashCode() {
    return m_kind * 31 + String.valueOf( m_entityName ).hashCode();
  }
}
