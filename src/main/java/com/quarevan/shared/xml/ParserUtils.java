/*
 * Turns text into XML-safe text by replacing each of the five markup characters with its entity
 * reference and copying every other character as it is.
 */
package com.quarevan.shared.xml;

public class ParserUtils {

  /**
   * Escapes text for XML element content and double-quoted attribute values; null gives "".
   */
  public static String toXMLString( String s ) {
    if( s == null )
      return "";
    // The 16 spare characters leave room for a few escapes before the buffer grows; each escape
    // adds three to five characters.
    StringBuffer buffer = new StringBuffer( s.length() + 16 );
    for( int i = 0; i < s.length(); i++ ) {
      char c = s.charAt( i );
      switch( c ) {
        case '&': buffer.append( "&amp;" ); break;
        case '<': buffer.append( "&lt;" ); break;
        case '>': buffer.append( "&gt;" ); break;
        case '"': buffer.append( "&quot;" ); break;
        case '\'': buffer.append( "&apos;" ); break;
        default: buffer.append( c );
      }
    }
    return buffer.toString();
  }
}
