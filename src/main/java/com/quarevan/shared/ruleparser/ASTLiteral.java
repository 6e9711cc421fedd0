package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.TypeUtils;

import java.util.Date;

/**
 * A literal: 'text' (quotes doubled inside), an integer, a decimal number, or a date written
 * #yyyy-MM-dd# or #yyyy-MM-dd HH:mm:ss#.
 */
public class ASTLiteral extends AbstractNode implements IArithmeticNode {

  public static final int INTEGER_LITERAL = 224;
  public static final int DECIMAL_LITERAL = 225;
  public static final int DATE_LITERAL = 226;
  public static final int STRING_LITERAL = 227;

  private String m_text;
  private int m_kind;

  /** @param value the literal's text, without quotes or # */
  public ASTLiteral( int id, String value, int literalKind ) {
    m_text = value;
    m_kind = literalKind;
  }

  /** A string literal. */
  public ASTLiteral( int id, String value ) {
    this( id, value, STRING_LITERAL );
  }

  public boolean isStringLiteral() {
    return m_kind == STRING_LITERAL;
  }

  /**
   * A String for a string literal; a Long, Double or Date for the others, or their text when it
   * does not read as one.
   */
  public Object getValue() {
    if( m_kind == STRING_LITERAL )
      return m_text;
    Class type = m_kind == INTEGER_LITERAL ? Long.class : m_kind == DECIMAL_LITERAL ? Double.class : Date.class;
    Object value = TypeUtils.convertValue( m_text, type, null );
    return value == null ? m_text : value;
  }

  public Object calculate( FactsTuple facts, StringBuffer trace, INodeHelper helper ) {
    return getValue();
  }

  public String toFullForm() {
    if( m_kind == STRING_LITERAL || m_text.trim().length() == 0 )
      return "'" + m_text.replace( "'", "''" ) + "'";
    if( m_kind == DATE_LITERAL )
      return "#" + m_text + "#";
    return m_text;
  }

  /** The literal's text, without quotes. */
  public String toString() {
    return m_text;
  }
}
