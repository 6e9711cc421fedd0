/*
 * Holds whether a form panel can be resized and its optional minimum width and height, and writes
 * them as one self-closing resizing XML element.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;

/**
 * How a form panel may be resized.
 */
public class ResizingOptions implements Serializable {

  private String minWidth;
  private String minHeight;
  private boolean resizable;

  public ResizingOptions( boolean resizable, String minWidth, String minHeight ) {
    this.resizable = resizable;
    this.minWidth = minWidth;
    this.minHeight = minHeight;
  }

  /**
   * A null minimum leaves out its attribute. For example, indent 2 gives two leading spaces, and
   * the element always ends with CRLF.
   */
  public String toXML( int indent ) {
    StringBuffer buffer = new StringBuffer();
    for( int i = 0; i < indent; i++ )
      buffer.append( ' ' );
    buffer.append( "<resizing resizable=\"" ).append( resizable ).append( "\"" );
    if( minWidth != null )
      buffer.append( " min_width=\"" ).append( ParserUtils.toXMLString( minWidth ) ).append( "\"" );
    if( minHeight != null )
      buffer.append( " min_height=\"" ).append( ParserUtils.toXMLString( minHeight ) ).append( "\"" );
    buffer.append( "/>\r\n" );
    return buffer.toString();
  }
}
