/*
 * Names the template types of the standard document engines and tests membership without regard to
 * case.
 */
package com.quarevan.shared.data;

public class CommonConstants {

  /** Template types of the standard document-engine set. */
  public static final String[] STANDARD_DOC_ENGINES = { "HTML", "TEXT" };

  /**
   * "html" matches "HTML"; null matches nothing, since equalsIgnoreCase returns false for null.
   */
  public static boolean isStandardDocEngine( String templateType ) {
    for( int i = 0; i < STANDARD_DOC_ENGINES.length; i++ )
      if( STANDARD_DOC_ENGINES[ i ].equalsIgnoreCase( templateType ) )
        return true;
    return false;
  }
}
