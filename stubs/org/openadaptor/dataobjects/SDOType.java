// Stands in for the outside data-object library, which no package registry serves.
package org.openadaptor.dataobjects;

/**
 * The simple (primitive) types. Each constant's name equals its getName().
 */
public class SDOType extends DOType {

  /** Binary data. */
  public static final SDOType OPAQUE = new SDOType( "OPAQUE" );
  public static final SDOType STRING = new SDOType( "STRING" );
  public static final SDOType INT = new SDOType( "INT" );
  public static final SDOType LONG = new SDOType( "LONG" );
  public static final SDOType DOUBLE = new SDOType( "DOUBLE" );
  public static final SDOType FLOAT = new SDOType( "FLOAT" );
  public static final SDOType BOOLEAN = new SDOType( "BOOLEAN" );
  public static final SDOType DATE = new SDOType( "DATE" );
  public static final SDOType DATETIME = new SDOType( "DATETIME" );
  public static final SDOType TIME = new SDOType( "TIME" );

  private SDOType( String name ) {
    super( name, null );
  }
}
