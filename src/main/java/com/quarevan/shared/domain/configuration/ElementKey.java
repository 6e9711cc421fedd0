package com.quarevan.shared.domain.configuration;

import java.io.Serializable;

/**
 * Identifies one resource group inside a container; equal by value.
 */
public class ElementKey implements Serializable {

  private String m_key;

  /** @param key a name that is safe in file names (letters, digits, '-', '_', '.') */
  public ElementKey( String key ) {
    m_key = key;
  }

  /** The key as used in folder names and in combined resource keys. */
  public String toDelimitedString() {
    return m_key;
  }

  public boolean equals( Object other ) {
    return other instanceof ElementKey && m_key.equals( ( ( ElementKey )other ).m_key );
  }

  public int hashCode() {
    return m_key.hashCode();
  }
}
