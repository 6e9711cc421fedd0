package com.quarevan.shared.rete;

/**
 * A pattern read from objects: its key names the objects, and getAttributePath() is the dotted text
 * from the root object, as "Order.Customer.Name".
 */
public abstract class AbstractAttributeFactPattern implements IFactPattern {

  protected ObjectFactParamKey m_key;

  protected AbstractAttributeFactPattern( ObjectFactParamKey key ) {
    m_key = key;
  }

  public ObjectFactParamKey getParameterKey() {
    return m_key;
  }

  /** The WSContextInfo bits a matching object must share with its context; 8 is the logged-in user. */
  public int getContextInfo() {
    return m_key.getContextInfo();
  }

  public abstract String getAttributePath();

  /**
   * The path as generated rule text writes it after IN. Its root name already tells which object is
   * meant (RegularUser for the logged-in user), so it is the attribute path.
   */
  public String getAttributePathWithPrefix() {
    return getAttributePath();
  }

  public String toDebugString() {
    return getClass().getSimpleName() + " " + getAttributePath() + " (context " + getContextInfo() + ")";
  }

  /** The path names of the key joined by dots. */
  protected String getKeyPath() {
    return String.join( ".", m_key.getPathNames() );
  }
}
