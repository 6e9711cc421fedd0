/*
 * Implements the rule language's date functions. The constructor registers four functions with
 * fixed argument counts. The inherited calculate checks the count and upper-cases the name before
 * calling calculateFunction. Each date argument goes through toDate and then becomes a
 * LocalDateTime in the server's default zone, so that day arithmetic and year or month fields
 * follow local calendar days.
 */
package com.quarevan.shared.functions;

import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.UndefinedValue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.openadaptor.util.DateTimeHolder;

/**
 * Date functions of the rule language. Dates are read in the server's time zone; an undefined
 * argument gives an undefined result.
 */
public class DateFunctionLibrary extends AbstractFunctionLibrary {

  public DateFunctionLibrary() {
    super( "DateFunctions" );
    addFunction( "ADD_DAYS", 2, "Parameters:\n1) A date\n2) Number of days to add (negative to subtract)\n\n" +
        "Return:    the date moved by that many days\nExample: ADD_DAYS (Order.OrderDate, 30)" );
    addFunction( "DAYS_BETWEEN", 2, "Parameters:\n1) The first date\n2) The second date\n\n" +
        "Return:    number of calendar days from the first date to the second, negative if the second is earlier\n" +
        "Example: DAYS_BETWEEN (Order.OrderDate, Order.DueDate)" );
    addFunction( "YEAR", 1, "Parameters: a date\nReturn:    the year of the date\nExample: YEAR (Order.OrderDate)" );
    addFunction( "MONTH", 1, "Parameters: a date\nReturn:    the month of the date, 1 to 12\nExample: MONTH (Order.OrderDate)" );
  }

  protected Object calculateFunction( String fnName, Object[] args ) throws ParseException {
    if( hasUndefined( args ) )
      return new UndefinedValue( null );
    LocalDateTime time = toTime( fnName, args[ 0 ] );
    if( fnName.equals( "ADD_DAYS" ) ) {
      // The day count is cast from double to long, which truncates toward zero: 2.9 adds 2 days
      // and -1.5 subtracts 1. plusDays keeps the local time of day.
      Date result = Date.from( time.plusDays( ( long )toDouble( fnName, args[ 1 ] ) ).atZone( ZoneId.systemDefault() ).toInstant() );
      // A DateTimeHolder argument gets a DateTimeHolder back, so the result keeps the kind of date
      // the caller passed.
      return args[ 0 ] instanceof DateTimeHolder ? new DateTimeHolder( result ) : result;
    }
    if( fnName.equals( "DAYS_BETWEEN" ) )
      return Integer.valueOf( ( int )ChronoUnit.DAYS.between( time.toLocalDate(), toTime( fnName, args[ 1 ] ).toLocalDate() ) );
    return Integer.valueOf( fnName.equals( "YEAR" ) ? time.getYear() : time.getMonthValue() );
  }

  private static LocalDateTime toTime( String fnName, Object value ) throws ParseException {
    return LocalDateTime.ofInstant( toDate( fnName, value ).toInstant(), ZoneId.systemDefault() );
  }
}
