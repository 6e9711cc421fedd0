package com.quarevan.shared.rete;

/**
 * Whether the list named by the last path name of a composite key changed; the fact value is a
 * Boolean. The type (0 to 3) selects the list-change context bits the tracked members must carry:
 * 0 for 16 or 32, 1 for 16, 2 for 32, 3 for 64.
 */
public class ReferenceListChangePattern extends AbstractAttributeFactPattern {

  private int m_type;

  public ReferenceListChangePattern( ObjectFactParamKey key, int type ) {
    super( key );
    m_type = type;
  }

  public int getType() {
    return m_type;
  }

  public String getAttributePath() {
    return getKeyPath();
  }

  public boolean equals( Object o ) {
    if( !( o instanceof ReferenceListChangePattern ) )
      return false;
    ReferenceListChangePattern other = ( ReferenceListChangePattern )o;
    return m_type == other.m_type && m_key.equals( other.m_key );
  }

  public int hashCode() {
    return m_key.hashCode() * 31 + m_type;
  }
}
