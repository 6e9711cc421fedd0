package com.quarevan.shared.rete;

/**
 * One value of a pattern for one binding of object ids.
 */
public class Fact {

  private IFactPattern m_pattern;
  private ObjectFactParamValue m_paramValue;
  private Object m_value;

  public Fact( IFactPattern pattern, ObjectFactParamValue paramValue, Object value ) {
    this( pattern, paramValue, value, -1 );
  }

  /**
   * @param sequenceNo the sequence number of the object's context (WSContextInfo.getSequenceNo());
   *        not kept, as nothing reads it
   */
  public Fact( IFactPattern pattern, ObjectFactParamValue paramValue, Object value, int sequenceNo ) {
    m_pattern = pattern;
    m_paramValue = paramValue;
    m_value = value;
  }

  public IFactPattern getPattern() {
    return m_pattern;
  }

  public ObjectFactParamValue getParamValue() {
    return m_paramValue;
  }

  public Object getValue() {
    return m_value;
  }
}
