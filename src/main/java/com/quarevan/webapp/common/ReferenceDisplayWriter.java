package com.quarevan.webapp.common;

/**
 * Writes the key by which the client names a referenced object in a reference's display text.
 */
public class ReferenceDisplayWriter {

  /**
   * Appends "&lt;object name&gt;:&lt;id&gt;", such as "Customer:12" or, for a template of the
   * session, "Customer:-3": the form in which the client sends object lists back. The key holds
   * no "@" or "|", which separate it from the display values and multiple values.
   */
  public static void appendObjectKey( String entityName, long id, StringBuffer out ) {
    out.append( entityName ).append( ':' ).append( id );
  }
}
