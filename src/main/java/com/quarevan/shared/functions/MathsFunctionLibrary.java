/*
 * Implements ROUND, ABS, MAX and MIN. The first argument is always converted to a double before
 * the function is chosen, which makes a non-numeric first argument a ParseException for every
 * function.
 */
package com.quarevan.shared.functions;

import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.utils.UndefinedValue;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Mathematical functions of the rule language. An undefined argument gives an undefined result.
 */
public class MathsFunctionLibrary extends AbstractFunctionLibrary {

  public MathsFunctionLibrary() {
    super( "MathsFunctions" );
    addFunction( "ROUND", 2, "Parameters:\n1) A number\n2) Number of decimal places\n\n" +
        "Return:    the number rounded half up to that many decimal places\nExample: ROUND (Order.Amount, 2)" );
    addFunction( "ABS", 1, "Parameters: a number\nReturn:    the number without its sign\nExample: ABS (Order.Amount)" );
    addFunction( "MAX", -2, "Parameters: two or more numbers\nReturn:    the largest of them\nExample: MAX (Order.Amount, 100)" );
    addFunction( "MIN", -2, "Parameters: two or more numbers\nReturn:    the smallest of them\nExample: MIN (Order.Discount, 50)" );
  }

  protected Object calculateFunction( String fnName, Object[] args ) throws ParseException {
    if( hasUndefined( args ) )
      return new UndefinedValue( null );
    double value = toDouble( fnName, args[ 0 ] );
    if( fnName.equals( "ROUND" ) ) {
      // The places count is truncated to an int. BigDecimal.valueOf works from the double's
      // shortest decimal text, so 2.675 rounds to 2.68. Negative places round left of the point:
      // 1250 with -2 gives 1300. HALF_UP moves ties away from zero, so -2.5 gives -3.
      BigDecimal rounded = BigDecimal.valueOf( value ).setScale( ( int )toDouble( fnName, args[ 1 ] ), RoundingMode.HALF_UP );
      return Double.valueOf( rounded.doubleValue() );
    }
    if( fnName.equals( "ABS" ) ) {
      // Long or Integer arguments stay whole numbers and come back as a Long. Any other number or
      // numeric text gives a Double.
      if( args[ 0 ] instanceof Long || args[ 0 ] instanceof Integer )
        return Long.valueOf( Math.abs( ( ( Number )args[ 0 ] ).longValue() ) );
      return Double.valueOf( Math.abs( value ) );
    }
    // MAX and MIN return the winning argument as it was passed, not its double. The comparison is
    // strict, so ties keep the earliest: MAX(3, '7', 7.0) returns the text '7'.
    Object result = args[ 0 ];
    for( int i = 1; i < args.length; i++ ) {
      double candidate = toDouble( fnName, args[ i ] );
      if( fnName.equals( "MAX" ) ? candidate > value : candidate < value ) {
        value = candidate;
        result = args[ i ];
      }
    }
    return result;
  }
}
