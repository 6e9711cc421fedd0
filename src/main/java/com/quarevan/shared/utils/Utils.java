package com.quarevan.shared.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;

/**
 * String, path and tag helpers.
 */
public class Utils {

  private static final String TAG_OPEN = "<<";
  private static final String TAG_CLOSE = ">>";

  private static final HashMap CONTENT_TYPES = new HashMap();

  static {
    CONTENT_TYPES.put( "pdf", "application/pdf" );
    CONTENT_TYPES.put( "html", "text/html" );
    CONTENT_TYPES.put( "htm", "text/html" );
    CONTENT_TYPES.put( "txt", "text/plain" );
    CONTENT_TYPES.put( "xml", "text/xml" );
    CONTENT_TYPES.put( "doc", "application/msword" );
    CONTENT_TYPES.put( "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" );
    CONTENT_TYPES.put( "xls", "application/vnd.ms-excel" );
    CONTENT_TYPES.put( "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" );
    CONTENT_TYPES.put( "png", "image/png" );
    CONTENT_TYPES.put( "jpg", "image/jpeg" );
    CONTENT_TYPES.put( "jpeg", "image/jpeg" );
    CONTENT_TYPES.put( "gif", "image/gif" );
    CONTENT_TYPES.put( "csv", "text/csv" );
    CONTENT_TYPES.put( "zip", "application/zip" );
  }

  /** The text after the last dot ("a.b.c" gives "c"), or the path itself when it has no dot. */
  public static String getAttributeName( String path ) {
    return path.substring( path.lastIndexOf( '.' ) + 1 );
  }

  /** The text before the first dot ("a.b.c" gives "a"), or the path itself when it has no dot. */
  public static String getObjectName( String path ) {
    int dot = path.indexOf( '.' );
    return dot < 0 ? path : path.substring( 0, dot );
  }

  /** Replaces every occurrence of find literally (not as a regular expression). */
  public static String replaceString( String source, String find, String replacement ) {
    if( source == null || find == null || find.length() == 0 )
      return source;
    return source.replace( find, replacement );
  }

  /** The MIME type for a file extension (without the dot, any case), or null when unknown. */
  public static String getContentType( String extension ) {
    return extension == null ? null : ( String )CONTENT_TYPES.get( extension.toLowerCase() );
  }

  /**
   * Puts a space before each capital that starts a word: "OrderItem" gives "Order Item".
   * With keepAcronyms a run of capitals stays together ("HTMLPage" gives "HTML Page").
   */
  public static String insertSpacesBeforeCapitals( String name, boolean keepAcronyms ) {
    StringBuffer result = new StringBuffer();
    for( int i = 0; i < name.length(); i++ ) {
      char c = name.charAt( i );
      if( i > 0 && Character.isUpperCase( c ) && name.charAt( i - 1 ) != ' ' ) {
        boolean afterCapital = Character.isUpperCase( name.charAt( i - 1 ) );
        boolean beforeLower = i + 1 < name.length() && Character.isLowerCase( name.charAt( i + 1 ) );
        if( !keepAcronyms || !afterCapital || beforeLower )
          result.append( ' ' );
      }
      result.append( c );
    }
    return result.toString();
  }

  /** The texts between "<<" and ">>", in order; an empty Vector when there are none. */
  public static Vector extractParameters( String text ) {
    return extractParameters( text, TAG_OPEN, TAG_CLOSE );
  }

  /** The texts between the open and close delimiters, in order; an empty Vector when there are none. */
  public static Vector extractParameters( String text, String open, String close ) {
    Vector tags = new Vector();
    int start = text == null ? -1 : text.indexOf( open );
    while( start >= 0 ) {
      int end = text.indexOf( close, start + open.length() );
      if( end < 0 )
        break;
      tags.add( text.substring( start + open.length(), end ) );
      start = text.indexOf( open, end + close.length() );
    }
    return tags;
  }

  /** Replaces the i-th "<<...>>" tag, delimiters included, with values.get( i ). */
  public static String replaceParameters( String text, Vector values ) {
    return replaceParameters( text, values, TAG_OPEN, TAG_CLOSE );
  }

  /** Replaces the i-th tag, delimiters included, with values.get( i ); tags beyond the values stay. */
  public static String replaceParameters( String text, Vector values, String open, String close ) {
    if( text == null )
      return null;
    StringBuffer result = new StringBuffer();
    int position = 0;
    int index = 0;
    int start = text.indexOf( open );
    while( start >= 0 && index < values.size() ) {
      int end = text.indexOf( close, start + open.length() );
      if( end < 0 )
        break;
      Object value = values.get( index++ );
      result.append( text, position, start );
      result.append( value == null ? "" : value.toString() );
      position = end + close.length();
      start = text.indexOf( open, position );
    }
    result.append( text.substring( position ) );
    return result.toString();
  }

  /** The DataObject held in a value (itself, or the first element of a DataObject[]), or null. */
  public static DataObject getDataObjectResult( Object value ) {
    if( value instanceof DataObject )
      return ( DataObject )value;
    if( value instanceof DataObject[] && ( ( DataObject[] )value ).length > 0 )
      return ( ( DataObject[] )value )[ 0 ];
    return null;
  }

  /** The text of a value for an evaluation trace; the second argument is not used. */
  public static String logValue( Object value, Object ignored ) {
    if( value == null )
      return "null";
    if( value instanceof UndefinedValue )
      return "undefined";
    if( value instanceof Object[] )
      return Arrays.asList( ( Object[] )value ).toString();
    return value.toString();
  }
}
