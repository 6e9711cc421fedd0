package com.quarevan.shared.utils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.openadaptor.util.DateTimeHolder;

/**
 * Conversion and comparison of attribute values.
 */
public class TypeUtils {

  private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
  private static final String DEFAULT_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /** The SimpleDateFormat pattern for timestamps. */
  public static String getDefaultDateTimeFormatString() {
    return DEFAULT_DATE_TIME_FORMAT;
  }

  /** The SimpleDateFormat pattern for dates; the argument is not used. */
  public static String getDefaultDateFormatString( Object ignored ) {
    return DEFAULT_DATE_FORMAT;
  }

  /**
   * Compares two values with "=", "<>", "<", "<=", ">" or ">=". An UndefinedValue counts as
   * null; numbers compare numerically, dates and DateTimeHolders by time. An ordering with a
   * null side is false.
   */
  public static boolean compare( Object a, Object b, String op ) {
    a = UndefinedValue.getValue( a );
    b = UndefinedValue.getValue( b );
    if( op.equals( "=" ) )
      return areEqual( a, b );
    if( op.equals( "<>" ) )
      return !areEqual( a, b );
    if( a == null || b == null )
      return false;
    int result = compareValues( a, b );
    if( op.equals( "<" ) )
      return result < 0;
    if( op.equals( "<=" ) )
      return result <= 0;
    if( op.equals( ">" ) )
      return result > 0;
    if( op.equals( ">=" ) )
      return result >= 0;
    throw new IllegalArgumentException( "Unknown comparison operator " + op );
  }

  private static boolean areEqual( Object a, Object b ) {
    if( a == null || b == null )
      return a == b;
    if( isOrdered( a, b ) )
      return compareValues( a, b ) == 0;
    return Objects.deepEquals( a, b );
  }

  private static boolean isOrdered( Object a, Object b ) {
    return ( a instanceof Number && b instanceof Number ) || ( getTime( a ) != null && getTime( b ) != null )
        || ( a instanceof Comparable && a.getClass() == b.getClass() );
  }

  private static int compareValues( Object a, Object b ) {
    if( a instanceof Number && b instanceof Number )
      return Double.compare( ( ( Number )a ).doubleValue(), ( ( Number )b ).doubleValue() );
    Long timeA = getTime( a );
    Long timeB = getTime( b );
    if( timeA != null && timeB != null )
      return timeA.compareTo( timeB );
    if( a instanceof Comparable && a.getClass() == b.getClass() )
      return ( ( Comparable )a ).compareTo( b );
    return a.toString().compareTo( b.toString() );
  }

  private static Long getTime( Object value ) {
    if( value instanceof DateTimeHolder )
      value = ( ( DateTimeHolder )value ).getDate();
    return value instanceof Date ? Long.valueOf( ( ( Date )value ).getTime() ) : null;
  }

  /**
   * Converts a value to the target class: String (with an optional SimpleDateFormat pattern
   * for dates or DecimalFormat pattern for numbers), Integer, Long, Double, Float, Boolean,
   * Date or DateTimeHolder. Null and UndefinedValue pass through unchanged; a value that
   * cannot be converted gives null; other target classes return the value unchanged.
   */
  public static Object convertValue( Object value, Class targetClass, String format ) {
    if( value == null || value instanceof UndefinedValue || targetClass == null )
      return value;
    if( targetClass == String.class )
      return toText( value, format );
    if( targetClass.isInstance( value ) )
      return value;
    if( targetClass == Boolean.class )
      return toBoolean( value );
    if( targetClass == Date.class )
      return toDate( value, format );
    if( targetClass == DateTimeHolder.class ) {
      Date date = toDate( value, format );
      return date == null ? null : new DateTimeHolder( date );
    }
    Number number = toNumber( value );
    if( targetClass == Integer.class )
      return number == null ? null : Integer.valueOf( number.intValue() );
    if( targetClass == Long.class )
      return number == null ? null : Long.valueOf( number.longValue() );
    if( targetClass == Double.class )
      return number == null ? null : Double.valueOf( number.doubleValue() );
    if( targetClass == Float.class )
      return number == null ? null : Float.valueOf( number.floatValue() );
    return value;
  }

  /** Converts a Number or numeric text to Integer; null when it cannot. */
  public static Integer convertToInt( Object value ) {
    Number number = toNumber( value );
    return number == null ? null : Integer.valueOf( number.intValue() );
  }

  /**
   * Reads the wall-clock time of a value entered in the user's time zone and returns the same
   * moment in the server's time zone. A null or blank zone returns the value unchanged.
   */
  public static DateTimeHolder convertTimeToCurrent( DateTimeHolder value, String timezone ) {
    if( value == null || timezone == null || timezone.trim().length() == 0 )
      return value;
    LocalDateTime wallClock = LocalDateTime.ofInstant( value.getDate().toInstant(), ZoneId.systemDefault() );
    ZoneId userZone = TimeZone.getTimeZone( timezone.trim() ).toZoneId();
    return new DateTimeHolder( Date.from( wallClock.atZone( userZone ).toInstant() ) );
  }

  private static String toText( Object value, String format ) {
    Long time = getTime( value );
    try {
      if( time != null )
        return new SimpleDateFormat( format == null ? DEFAULT_DATE_TIME_FORMAT : format ).format( new Date( time.longValue() ) );
      if( value instanceof Number && format != null )
        return new DecimalFormat( format ).format( value );
    }
    catch( IllegalArgumentException e ) {
      // a format that does not fit the value: plain text below
    }
    return value.toString();
  }

  private static Number toNumber( Object value ) {
    if( value instanceof Number )
      return ( Number )value;
    if( !( value instanceof String ) )
      return null;
    String text = ( ( String )value ).trim();
    try {
      return Long.valueOf( text );
    }
    catch( NumberFormatException e ) {
      try {
        return Double.valueOf( text );
      }
      catch( NumberFormatException e2 ) {
        return null;
      }
    }
  }

  private static Boolean toBoolean( Object value ) {
    String text = value.toString().trim();
    if( text.equalsIgnoreCase( "true" ) || text.equalsIgnoreCase( "yes" ) )
      return Boolean.TRUE;
    if( text.equalsIgnoreCase( "false" ) || text.equalsIgnoreCase( "no" ) )
      return Boolean.FALSE;
    Number number = toNumber( value );
    return number == null ? null : Boolean.valueOf( number.doubleValue() != 0 );
  }

  private static Date toDate( Object value, String format ) {
    Long time = getTime( value );
    if( time != null )
      return new Date( time.longValue() );
    if( value instanceof Number )
      return new Date( ( ( Number )value ).longValue() );
    String[] patterns = format != null ? new String[]{ format } : new String[]{ DEFAULT_DATE_TIME_FORMAT, DEFAULT_DATE_FORMAT };
    for( int i = 0; i < patterns.length; i++ ) {
      try {
        return new SimpleDateFormat( patterns[ i ] ).parse( value.toString().trim() );
      }
      catch( ParseException | IllegalArgumentException e ) {
        // try the next pattern
      }
    }
    return null;
  }
}
