package com.quarevan.shared.ruleparser;

/**
 * One template tag, the text between &lt;&lt; and &gt;&gt;: an expression with an optional
 * format written as a string literal after it (&lt;&lt;Order.OrderDate 'dd/MM/yyyy'&gt;&gt;),
 * optionally followed by CLOSE SHOW, which ends a section; or SHOW(condition), which starts a
 * section shown only when the condition holds.
 */
public class ASTTagStatement {

  private IArithmeticNode m_node;
  private String m_format;
  private IPredicateNode m_showCondition;
  private boolean m_sectionStart;
  private boolean m_sectionEnd;

  /** @param node null for a tag that is only CLOSE SHOW */
  public ASTTagStatement( IArithmeticNode node, String format, boolean sectionEnd ) {
    m_node = node;
    m_format = format;
    m_sectionEnd = sectionEnd;
  }

  /** A SHOW(condition) tag. */
  public ASTTagStatement( IPredicateNode showCondition ) {
    m_showCondition = showCondition;
    m_sectionStart = true;
  }

  /** Null for SHOW and CLOSE SHOW tags. */
  public IArithmeticNode getArithmeticNode() {
    return m_node;
  }

  /** A SimpleDateFormat or DecimalFormat pattern, or null. */
  public String getFormat() {
    return m_format;
  }

  /** The condition of a SHOW tag. */
  public IPredicateNode getShowCondition() {
    return m_showCondition;
  }

  public boolean isSectionStart() {
    return m_sectionStart;
  }

  public boolean isSectionEnd() {
    return m_sectionEnd;
  }
}
