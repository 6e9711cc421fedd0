package com.quarevan.shared.rete;

import java.io.Serializable;
import java.util.Objects;

/**
 * The context an object is tracked in by the rule process: a bit set of flags (1 a plain or
 * referenced object, 8 the logged-in user or requestor, 16, 32 and 64 list changes: the object was
 * recorded as a member of a referrer's reference list), that referrer's name, id and list attribute,
 * and a sequence number, which nothing sets (-1).
 */
public class WSContextInfo implements Serializable {

  private static final int LIST_BITS = 16 | 32 | 64;

  private int m_type;
  private int m_sequenceNo = -1;
  private String m_referrerName;
  private long m_referrerId = -1;
  private String m_listAttribute;

  public WSContextInfo( int type ) {
    m_type = type;
  }

  /** A copy of base with another type. */
  public WSContextInfo( int type, WSContextInfo base ) {
    m_type = type;
    m_sequenceNo = base.m_sequenceNo;
    m_referrerName = base.m_referrerName;
    m_referrerId = base.m_referrerId;
    m_listAttribute = base.m_listAttribute;
  }

  public int getType() {
    return m_type;
  }

  /** -1 when none was set. */
  public int getSequenceNo() {
    return m_sequenceNo;
  }

  /** Records the list the object is a member of: the list attribute of the referrer object. */
  public void setReferrer( String referrerName, long referrerId, String listAttribute ) {
    m_referrerName = referrerName;
    m_referrerId = referrerId;
    m_listAttribute = listAttribute;
  }

  /** True when the flags hold a list-change bit (16, 32 or 64). */
  public static boolean isListInfo( int info ) {
    return ( info & LIST_BITS ) != 0;
  }

  public WSContextInfo deepCopy() {
    return new WSContextInfo( m_type, this );
  }

  /**
   * Folds another context into this one: its flags are added, and its referrer is taken when this
   * context has none.
   * @return true when this context changed
   */
  public boolean merge( WSContextInfo other ) {
    boolean changed = ( m_type | other.m_type ) != m_type;
    m_type |= other.m_type;
    if( m_referrerName == null && other.m_referrerName != null ) {
      setReferrer( other.m_referrerName, other.m_referrerId, other.m_listAttribute );
      changed = true;
    }
    return changed;
  }

  /**
   * True when this context shares a flag with type and, when a referrer name is given, the object was
   * recorded under that referrer's list attribute.
   * @param referrerName null to test the flags only
   */
  public boolean isCompatible( int type, String referrerName, long referrerId, String listAttribute ) {
    if( ( m_type & type ) == 0 )
      return false;
    return referrerName == null || referrerName.equals( m_referrerName ) && referrerId == m_referrerId
        && Objects.equals( listAttribute, m_listAttribute );
  }
}
