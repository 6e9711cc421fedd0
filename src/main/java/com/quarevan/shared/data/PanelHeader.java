/*
 * Header settings of a panel (caption, custom header text and a no-caption flag), written out as
 * one panel_header XML element.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;

/**
 * The header of a form or query panel. The caption is raw text; toXML escapes it.
 */
public class PanelHeader implements Serializable {

  private String caption;
  private String customHeader;
  private boolean noCaption;

  public PanelHeader() {
  }

  public PanelHeader( String caption, String customHeader, boolean noCaption ) {
    this.caption = caption;
    this.customHeader = customHeader;
    this.noCaption = noCaption;
  }

  public String getCaption() {
    return caption;
  }

  public void setCaption( String caption ) {
    this.caption = caption;
  }

  public String getCustomHeader() {
    return customHeader;
  }

  public boolean noCaption() {
    return noCaption;
  }

  /**
   * no_caption is always written; the caption and custom_header child elements appear only when
   * set, and each is escaped by ParserUtils.toXMLString.
   */
  public String toXML( int indent, IXMLHelper helper ) {
    StringBuffer buffer = new StringBuffer();
    for( int i = 0; i < indent; i++ )
      buffer.append( ' ' );
    // With indent 2, caption Orders, no custom header and noCaption false, the result is two
    // spaces, then <panel_header no_caption="false"><caption>Orders</caption></panel_header> and a
    // line break.
    buffer.append( "<panel_header no_caption=\"" ).append( noCaption ).append( "\">" );
    if( caption != null )
      buffer.append( "<caption>" ).append( ParserUtils.toXMLString( caption ) ).append( "</caption>" );
    if( customHeader != null )
      buffer.append( "<custom_header>" ).append( ParserUtils.toXMLString( customHeader ) ).append( "</custom_header>" );
    // The closing tag ends with CRLF, so consecutive headers land on separate lines.
    buffer.append( "</panel_header>\r\n" );
    return buffer.toString();
  }
}
