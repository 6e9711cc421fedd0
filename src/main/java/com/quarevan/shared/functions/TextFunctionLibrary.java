/*
 * Implements the text functions, with every argument read through toText. Unlike the other
 * libraries there is no undefined check, so an undefined argument simply becomes empty text.
 * CONCAT joins all its arguments in order; the other functions read only the first.
 */
package com.quarevan.shared.functions;

import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;

/**
 * Text functions of the rule language. Other values are read as their text; an undefined
 * argument counts as empty text.
 */
public class TextFunctionLibrary extends AbstractFunctionLibrary {

  public TextFunctionLibrary() {
    super( "TextFunctions" );
    addFunction( "UPPER", 1, "Parameters: a text\nReturn:    the text in upper case\nExample: UPPER (Customer.Code)" );
    addFunction( "LOWER", 1, "Parameters: a text\nReturn:    the text in lower case\nExample: LOWER (Customer.Code)" );
    addFunction( "LENGTH", 1, "Parameters: a text\nReturn:    number of characters in the text, 0 if it is undefined\nExample: LENGTH (Customer.Name)" );
    addFunction( "CONCAT", -2, "Parameters: two or more texts or values\n" +
        "Return:    the values joined in order, an undefined value counting as empty text\n" +
        "Example: CONCAT (Customer.Name, ' - ', Customer.City)" );
  }

  protected Object calculateFunction( String fnName, Object[] args ) {
    if( fnName.equals( "CONCAT" ) ) {
      StringBuffer result = new StringBuffer();
      // Each argument is appended as its text, so CONCAT('A', undefined, 'B') gives 'AB'.
      for( int i = 0; i < args.length; i++ )
        result.append( toText( args[ i ] ) );
      return result.toString();
    }
    String text = toText( args[ 0 ] );
    if( fnName.equals( "UPPER" ) )
      return text.toUpperCase();
    if( fnName.equals( "LOWER" ) )
      return text.toLowerCase();
    // Only LENGTH reaches this line, so an undefined argument gives 0.
    return Integer.valueOf( text.length() );
  }

  private static String toText( Object value ) {
    value = UndefinedValue.getValue( value );
    // The argument is unwrapped before the null test, so both null and an UndefinedValue holding
    // nothing become empty text.
    return value == null ? "" : ( String )TypeUtils.convertValue( value, String.class, null );
  }
}
