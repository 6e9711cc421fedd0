/*
 * Evaluates a binary arithmetic expression over the facts of a rule. calculate evaluates both
 * operands first and returns the first UndefinedValue found. Otherwise + with a text side joins
 * text, a date on the left with + or - goes to dateOperation, and every other case is coerced to
 * numbers for numberOperation. toFullForm rebuilds the expression's text, adding parentheses
 * around nested operations.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.UndefinedValue;

import java.util.Calendar;
import java.util.Date;

import org.openadaptor.util.DateTimeHolder;

/**
 * A binary operation + - * /. + joins text when a side is text; a date plus or minus a number
 * moves it by whole days; a date minus a date gives the days between them.
 */
public class ASTArithmeticNode extends AbstractNode implements IArithmeticNode {

  /**
   * Milliseconds in a day, kept as a double so that the difference of two dates divides into
   * fractional days before rounding.
   */
  private static final double DAY = 24 * 60 * 60 * 1000.0;

  private IArithmeticNode m_left;
  private String m_op;
  private IArithmeticNode m_right;

  public ASTArithmeticNode( int id, IArithmeticNode left, String op, IArithmeticNode right ) {
    m_left = left;
    m_op = op;
    m_right = right;
  }

  protected INode[] getChildren() {
    return new INode[]{ m_left, m_right };
  }

  /** An UndefinedValue when a side is undefined. */
  public Object calculate( FactsTuple facts, StringBuffer trace, INodeHelper helper ) throws ParseException {
    Object left = m_left.calculate( facts, trace, helper );
    Object right = m_right.calculate( facts, trace, helper );
    // The left side's UndefinedValue is checked first, so when both sides are undefined the left
    // one is returned.
    Object undefined = UndefinedValue.isUndefined( left );
    if( undefined == null )
      undefined = UndefinedValue.isUndefined( right );
    if( undefined != null )
      return undefined;
    // This check comes before the date check, so a date plus text joins their texts rather than
    // failing as date arithmetic.
    if( m_op.equals( "+" ) && ( left instanceof String || right instanceof String ) )
      return left.toString() + right.toString();
    Date date = toDate( left );
    // Only a date on the left takes this branch. With * or / a date falls through to the number
    // path instead.
    if( date != null && !m_op.equals( "*" ) && !m_op.equals( "/" ) )
      return dateOperation( date, left instanceof DateTimeHolder, right );
    left = coerce( left, right );
    // Right is coerced against left's already coerced value, so the order of these two lines
    // matters.
    right = coerce( right, left );
    if( !( left instanceof Number ) || !( right instanceof Number ) )
      throw new ParseException( "Invalid operands in " + toFullForm() );
    return numberOperation( ( Number )left, ( Number )right );
  }

  private Object dateOperation( Date date, boolean isTimestamp, Object right ) throws ParseException {
    Date other = toDate( right );
    if( other != null && m_op.equals( "-" ) )
      return Long.valueOf( Math.round( ( date.getTime() - other.getTime() ) / DAY ) );
    if( !( right instanceof Number ) )
      throw new ParseException( "Invalid operands in " + toFullForm() );
    Calendar calendar = Calendar.getInstance();
    calendar.setTime( date );
    // A fractional count of days is truncated, so date + 2.7 moves the date by 2 days.
    int days = ( ( Number )right ).intValue();
    calendar.add( Calendar.DAY_OF_MONTH, m_op.equals( "+" ) ? days : -days );
    // A DateTimeHolder on the left stays a DateTimeHolder, so a timestamp keeps its type.
    return isTimestamp ? new DateTimeHolder( calendar.getTime() ) : calendar.getTime();
  }

  private Object numberOperation( Number left, Number right ) throws ParseException {
    // Division always gives a Double, so 7 / 2 is 3.5, not 3.
    if( m_op.equals( "/" ) ) {
      if( right.doubleValue() == 0 )
        throw new ParseException( "Division by zero in " + toFullForm() );
      return Double.valueOf( left.doubleValue() / right.doubleValue() );
    }
    // Both sides must be integral to use long arithmetic, so 2 + 3 gives Long 5 but 2 + 3.0 gives
    // Double 5.0.
    if( isIntegral( left ) && isIntegral( right ) ) {
      long a = left.longValue();
      long b = right.longValue();
      return Long.valueOf( m_op.equals( "+" ) ? a + b : m_op.equals( "-" ) ? a - b : a * b );
    }
    double a = left.doubleValue();
    double b = right.doubleValue();
    return Double.valueOf( m_op.equals( "+" ) ? a + b : m_op.equals( "-" ) ? a - b : a * b );
  }

  private static boolean isIntegral( Number number ) {
    return number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte;
  }

  private static Date toDate( Object value ) {
    if( value instanceof DateTimeHolder )
      return ( ( DateTimeHolder )value ).getDate();
    return value instanceof Date ? ( Date )value : null;
  }

  /** Operands that are operations are put in parentheses. */
  public String toFullForm() {
    return operand( m_left ) + " " + m_op + " " + operand( m_right );
  }

  private static String operand( IArithmeticNode node ) {
    return node instanceof ASTArithmeticNode ? "(" + node.toFullForm() + ")" : node.toFullForm();
  }
}
